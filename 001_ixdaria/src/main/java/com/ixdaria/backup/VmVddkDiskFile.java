/*
 * A backup entry for a whole disk, backed by a VddkDiskInfo. The entry saves only the disk
 * description: restore makes an empty local file and records that file's time. Serialization
 * appends the disk info after the base fields. createDelta turns this entry into a VmVddkDeltaFile
 * through its DiskInfo, giving the delta a base id, parent, change tag and matching remote and
 * local paths.
 */
package com.ixdaria.backup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.Wildcards;

public class VmVddkDiskFile extends VmDisk
{
    private final static FileType FILE_TYPE = FileType.FileVmVddkDisk;

    private VddkDiskInfo diskInfo;

    private VmVddkDiskFile(InventoryHelper helper, VddkDiskInfo diskInfo, ChangeCallback callback, String dataStoreDir, String remoteDir, BackupEntry diskEntry)
    {
        super(helper, (short) 0, 0, 0, "<INIT>", emptyBytes);

        this.diskInfo = diskInfo;
        vmFileKind = VmFileKind.VmVddkDiskFile;
        fileName = "";
        String fullPath2 = this.diskInfo.getPath();
        String fileName2 = FileOps.getFileName(fullPath2);
        fullPath = FileOps.getDirectory(fullPath2);
        // Same rule as for plain files: fullPath ends in the disk's file name, either because the
        // directory part already ends with it or because the name is appended.
        if (!fullPath.endsWith(fileName2))
            fullPath = fullPath + fileName2;

        folder = dataStoreDir;
        label = remoteDir;
        entry = diskEntry;
        setHost(this.diskInfo.getHostId());

        // Without a caller-supplied callback, a fresh one is made with the disk name from the info
        // as its source.
        if (callback == null)
        {
            callback = ChangeCallback.create();
            callback.setSource(this.diskInfo.getVddkDisk());
        }
        setCallback(callback);
    }

    VmVddkDiskFile(InventoryHelper helper, short version, int minor, int major, String format, byte[] input)
    {
        super(helper, version, minor, major, format, input);
    }

    public static VmVddkDiskFile create(InventoryHelper helper, VddkDiskInfo diskInfo, ChangeCallback callback, String dataStoreDir, String remoteDir, BackupEntry diskEntry)
    {
        if ((helper == null) || (diskInfo == null) || (dataStoreDir == null) || (remoteDir == null))
            return null;

        return new VmVddkDiskFile(helper, diskInfo, callback, dataStoreDir, remoteDir, diskEntry);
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
        super.writeTo(output);
        diskInfo.writeTo(output);
    }

    @Override
    public void readFrom(DataInput input)
    {
        super.readFrom(input);
        // Builds an empty disk info and fills it from the stream, right after the base fields,
        // matching writeTo.
        diskInfo = new VddkDiskInfo(getHelper(), null, null, -1, 0L, null, null);
        diskInfo.readFrom(input);
    }
    
    @Override
    public void applyTime(long clientTime)
    {
        // Always takes the client time, unlike file entries, which only take it when created
        // empty.
        setLastModified(clientTime);
    }

    @Override
    public boolean restore() throws IOException
    {
        // Restoring writes no disk data: any old file is deleted, the folders are made and an
        // empty file is created, and its own time becomes the entry's time.
        File file = new File(localPath);
        if (file.exists())
            file.delete();
        File dir = new File(FileOps.getDirectory(localPath));
        if (!dir.exists())
            dir.mkdirs();

        file.createNewFile();
        setLastModified(file.lastModified());
        return true;
    }

    public VmVddkDeltaFile createDelta(String disk, String parent, String timestamp, String ids)
    {
        VmVddkDeltaFile deltaFile = null;
        // A delta can only be made when this entry is a DiskInfo; otherwise, or when
        // createVddkSpec gives null, the result is null.
        if (entry instanceof DiskInfo)
        {
            // The base id is the field for this disk taken from ids by Wildcards.fieldOrEmpty.
            String baseId = Wildcards.fieldOrEmpty(disk, ids);

            deltaFile = ((DiskInfo)entry).createVddkSpec(disk, parent, baseId);
            if (deltaFile != null) 
            {
                deltaFile.setBaseId(baseId);
                deltaFile.setParentPath(parent);
                deltaFile.setChangeTag(timestamp);
                String baseName = deltaFile.getBaseName();
                String remotePrefix = "", localPrefix = "";
                // Each prefix is the directory of its setting plus a slash, or empty when the
                // setting is null or empty, so the delta's remote and local paths share its base
                // name.
                if (remoteDir != null && !"".equals(remoteDir))
                    remotePrefix = FileOps.getDirectory(remoteDir) + "/";
                if (datastoreDir != null && !"".equals(datastoreDir))
                    localPrefix = FileOps.getDirectory(datastoreDir) + "/";

                deltaFile.setFullPath(remotePrefix + baseName);
                deltaFile.setEntryPath(localPrefix + baseName);
                deltaFile.setLocation(FileOps.getDirectory(localPath), baseName);
                // Applies the passed parent and the computed base id again after the location is
                // set. These are the values the delta keeps.
                deltaFile.setParentPath(parent);
                deltaFile.setBaseId(baseId);
            }
        }
        return deltaFile;
    }

    public boolean isPrepared() throws VddkException
    {
        // Only a DiskInfo entry can be prepared; for other entries the result is false, and
        // verifyVddkSupport may throw VddkException.
        return  this.entry instanceof DiskInfo ? ((DiskInfo)this.entry).verifyVddkSupport() : false;
    }

    public String getDiskName()
    {
        return diskInfo.getDiskName();
    }

    public void addFiles(String diskName, ArrayList witnessList, ArrayList tracker)
    {
        diskInfo.addFiles(diskName, witnessList, tracker);
    }
    
    public boolean isValid()
    {
        return diskInfo.isValid();
    }

    public boolean contains(DiskChangeInfo changeInfo)
    {
        // A change belongs to this disk when the disk info holds a file with the change's name.
        return diskInfo.containsFile(changeInfo.getName());
    }
}
