/*
 * A backup entry for a changed-block delta of one disk, backed by a VddkDisk. Serialization
 * appends the VddkDisk after the base fields, and reading must follow that same order. restore
 * streams the delta from a VddkInputStream into the file at getPath and reports each new
 * percentage to the connection. prepare goes the other way, reading a local file into a
 * VddkOutputStream. load rebuilds a VddkDisk from stored config content. The base id, parent path
 * and change tag are filled in by VmVddkDiskFile.createDelta.
 */
package com.ixdaria.backup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.vmware.vddk.HeaderCodec;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.VddkInputStream;
import com.ixdaria.afc.vmware.vddk.VddkOutputStream;

public class VmVddkDeltaFile extends VmDisk
{
    private final static FileType FILE_TYPE = FileType.FileVmVddkDelta;

    private VddkDisk vddk;

    /**
     * baseId, parentPath and changeTag start empty. writeTo here adds only the VddkDisk to the
     * base fields, so these three values are not part of the output written by this class.
     */
    private String baseId = "";

    private String parentPath = "";
    private String changeTag = "";
    private boolean written = false;
    private long modTime = 0;

    private VmVddkDeltaFile(InventoryHelper helper, VddkDisk vddk, ChangeCallback callback, String dataStoreDir, String remoteDir, BackupEntry diskInfo)
    {
        super(helper, (short) 0, 0, 0, "<INIT>", emptyBytes);

        this.vddk = vddk;
        vmFileKind = VmFileKind.VmVddkDeltaFile;
        fileName = "";
        fullPath = "";

        folder = dataStoreDir;
        label = remoteDir;
        entry = diskInfo;
        setHost(this.vddk.getVmId());

        // Without a caller-supplied callback, a fresh one is made with the disk's display name as
        // its source.
        if (callback == null)
        {
            callback = ChangeCallback.create();
            callback.setSource(this.vddk.getDisplayName());
        }
        setCallback(callback);
    }

    VmVddkDeltaFile(InventoryHelper helper, short version, int minor, int major, String format, byte[] input)
    {
        super(helper, version, minor, major, format, input);
    }

    public static VmVddkDeltaFile create(InventoryHelper helper, VddkDisk vddk, ChangeCallback callback, String dataStoreDir, String remoteDir, BackupEntry diskInfo)
    {
        if ((helper == null) || (vddk == null) || (dataStoreDir == null) || (remoteDir == null))
            return null;

        return new VmVddkDeltaFile(helper, vddk, callback, dataStoreDir, remoteDir, diskInfo);
    }

    @Override
    public FileType getType()
    {
        return FILE_TYPE;
    }

    @Override
    public String getFileKind()
    {
        return ObjectType.VddkFile.toString();
    }

    @Override
    public void writeTo(DataOutput output)
    {
        // Base fields first, then the VddkDisk; readFrom relies on this order.
        super.writeTo(output);
        vddk.writeTo(output);
    }

    @Override
    public void readFrom(DataInput input)
    {
        super.readFrom(input);
        // Builds an empty VddkDisk and fills it from the stream, right after the base fields,
        // matching writeTo.
        vddk = new VddkDisk(getHelper(), null, null, null, null, null);
        vddk.readFrom(input);
    }

    public VddkDisk getVddk()
    {
        return vddk;
    }

    public boolean isValid()
    {
        return vddk.isUsable();
    }

    public String getDiskId()
    {
        return vddk.getUuid();
    }
    
    public int getDiskSize()
    {
        return vddk.getDiskNumber();
    }
    
    public String getBaseId()
    {
        return baseId;
    }

    public void setBaseId(String id)
    {
        baseId = id;
    }

    public String getParentPath()
    {
        return parentPath;
    }

    public void setParentPath(String parent)
    {
        parentPath = parent;
    }

    public String getChangeTag()
    {
        return changeTag;
    }

    public void setChangeTag(String tag)
    {
        changeTag = tag;
    }

    public void setModTime(long modTime)
    {
        this.modTime = modTime;
    }

    @Override
    public long getCurrentTime()
    {
        return Calendar.getInstance().getTimeInMillis();
    }

    @Override
    public long getModTime()
    {
        return modTime;
    }

    @Override
    public boolean isLocal()
    {
        // Reports whether restore has started writing the local file, not whether the file exists
        // now.
        return written;
    }

    @Override
    public boolean restore() throws VddkException, IOException
    {
        VddkInputStream input = new VddkInputStream(getVddk(), "1.0", getContent().getBytes(), getPath());
        BufferedOutputStream output = null;
        byte[] bytes = new byte[500];
        int length, prevPercent = -1;

        try
        {
            File target = new File(getPath());
            if (target.exists())
                target.delete();

            File dir = new File(FileOps.getDirectory(target.getAbsolutePath()));
            if (!dir.exists())
                dir.mkdirs();

            // Set before the output file opens, so isLocal reports true even if the copy then
            // fails.
            written = true;
            output = new BufferedOutputStream(new FileOutputStream(target.getAbsolutePath()));
            while (true)
            {
                // On each pass, the loop stops with a VddkException when the connection reports
                // isSessionActive as true.
                if (getHelper().getConnection().isSessionActive())
                    throw new VddkException("Interrupted (VDDK)");
                if ((length = input.read(bytes)) < 0)
                    break;
                // A zero-byte read writes nothing but still updates the progress.
                if (length > 0)
                {
                    output.write(bytes, 0, length);
                    output.flush();
                }
                // Percent of the input consumed, with integer division: position 250 of length
                // 1000 gives 25. The connection is called only when the value changes.
                int percent = (int) (input.getPosition() * 100L / input.getLength());
                if (prevPercent != percent)
                {
                    prevPercent = percent;
                    getHelper().getConnection().setSessionTimeout(getVddk().getSnapshotId(), prevPercent);
                }
            }
        }
        finally
        {
            // Runs on success and on failure: output is flushed and closed, input is closed, and
            // 100 percent is reported for the snapshot either way.
            if (output != null)
            {
                output.flush();
                output.close();
            }
            input.close();
            getHelper().getConnection().setSessionTimeout(getVddk().getSnapshotId(), 100);
        }
        
        return true;
    }

    public String getFormatVersion()
    {
        return "1.0";
    }

    public byte[] getContentBytes()
    {
        return getContent().getBytes();
    }

    public long getTotalSize()
    {
        // Header plus stored content plus changed bytes: with a 512-byte header, 200 content bytes
        // and 4096 changed bytes, the total is 4808.
        return (long) HeaderCodec.getHeaderLength() + getContentBytes().length + getVddk().getChangedBytes();
    }

    public static VddkDisk load(String formatVersion, byte[] content, VCenterConnection vm, DiskInfo diskInfo)
    {
        VddkDisk vddk = null;
        // Only format "1.0" is understood; any other version, or content that the connection
        // cannot turn into an instance, gives null.
        if (formatVersion.equals("1.0"))
        {
            VmVddkDeltaFile fromFile = (VmVddkDeltaFile)vm.getConfigInstance(new String(content), "");
            if (fromFile != null) 
            {
                vddk = new VddkDisk(fromFile.getHelper(), null, null, diskInfo, null, null);
                vddk.setKey(fromFile.getVddk().getChangeInfo());
            }
        }
        
        return vddk;
    }

    public static void prepare(VCenterConnection vm, DiskInfo diskInfo, String path) throws VddkException, IOException
    {
        // Only a server connection and a non-null path and disk info are accepted; anything else
        // fails before any stream is opened.
        if ((vm == null) || !vm.isServer())
            throw new VddkException("VDDK not support (OS)");
        if ((path == null) || (diskInfo == null))
            throw new VddkException("Fail to prepare delta file (VDDK)");
        
        VddkOutputStream output = new VddkOutputStream(vm, diskInfo, path);
        byte[] bytes = new byte[500];
        int length, prevPercent = -1;
        BufferedInputStream input = null;

        try
        {
            input = new BufferedInputStream(new FileInputStream(path));
            while ((length = input.read(bytes, 0, bytes.length)) >= 0)
            {
                output.write(bytes, 0, length);
                // Percent of the total size written so far: 3000 of 12000 bytes gives 25. It is
                // reported against the disk id only when it changes.
                int percent = (int) (output.getWritten() * 100L / output.getTotalSize());
                if (prevPercent != percent)
                {
                    prevPercent = percent;
                    vm.setSessionTimeout(diskInfo.getDiskId(), prevPercent);
                }
            }
        }
        finally
        {
            if (input != null)
                input.close();
            output.close();
            // Closes both streams and reports 100 percent even when copying fails.
            vm.setSessionTimeout(diskInfo.getDiskId(), 100);
        }
    }
}
