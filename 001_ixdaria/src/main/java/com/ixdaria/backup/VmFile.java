/*
 * A backup entry for one file of a virtual machine, described by a FileInfo. The constructor takes
 * its kind from the file extension and its names and path from the FileInfo. For a local entry,
 * restore either moves the host file to localPath or creates an empty file, then copies the host
 * file's modification time. Remote entries report success from restore without any work, and their
 * path comes from the FileInfo.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.util.FileOps;

import java.io.File;
import java.io.IOException;

public class VmFile extends VmDisk
{
    private final static FileType FILE_TYPE = FileType.FileVm;

    private FileInfo fileInfo;

    private boolean local = false;

    private boolean createEmpty = false;

    private VmFile(InventoryHelper helper, FileInfo fileInfo, ChangeCallback callback, String dataStoreDir, String remoteDir, BackupEntry diskInfo, boolean local)
    {
        // Starts from the empty-content constructor, then fills in the fields from the FileInfo.
        this(helper, (short) 0, 0, 0, "<INIT>", emptyBytes);

        this.fileInfo = fileInfo;
        vmFileKind = getFileType(this.fileInfo.getFileName());
        fileName = this.fileInfo.getName();

        // Keeps fullPath ending in the file name: the directory part is kept as is if it already
        // ends with the name, otherwise the name is appended.
        String fullPath2 = this.fileInfo.getFullPath();
        String fileName2 = FileOps.getFileName(fullPath2);
        fullPath = FileOps.getDirectory(fullPath2);
        if (!fullPath.endsWith(fileName2))
            fullPath = fullPath + fileName2;

        folder = dataStoreDir;
        label = remoteDir;
        entry = diskInfo;
        this.local = local;
        setHost(this.fileInfo.getFileName());

        setCallback(callback);
    }

    VmFile(InventoryHelper helper, short version, int minor, int major, String format, byte[] input)
    {
        super(helper, version, minor, major, format, input);
    }

    public static VmFile create(InventoryHelper helper, FileInfo fileInfo, ChangeCallback callback, String dataStoreDir, String remoteDir, BackupEntry diskInfo, boolean local)
    {
        if ((helper == null) || (fileInfo == null) || (dataStoreDir == null) || (remoteDir == null))
            return null;

        return new VmFile(helper, fileInfo, callback, dataStoreDir, remoteDir, diskInfo, local);
    }

    @Override
    public FileType getType()
    {
        return FILE_TYPE;
    }

    @Override
    public Object getHost()
    {
        return fileInfo;
    }

    @Override
    public String getPath()
    {
        // Local entries use the path kept by the base class; remote ones use the path held in the
        // FileInfo.
        return local ? super.getPath() : fileInfo.getPath();
    }

    @Override
    public boolean isLocal()
    {
        return local;
    }

    @Override
    public void applyTime(long datastoresTime)
    {
        // Only files created empty take the datastore time; moved files keep the time that restore
        // read from the host.
        if (createEmpty)
            setLastModified(datastoresTime);
    }

    @Override
    public boolean restore() throws IOException
    {
        // Remote entries need no work and report success.
        if (!isLocal())
            return true;

        File file = new File(localPath);
        if (file.exists())
            file.delete();
        File dir = new File(FileOps.getDirectory(localPath));
        if (!dir.exists())
            dir.mkdirs();

        VCenterConnection connection = getHelper().getConnection();
        // setCreateEmpty must be called before restore to take effect; then an empty file is made
        // and nothing is moved. In both cases the modification time is read from the host path
        // afterwards.
        if (createEmpty)
            file.createNewFile();
        else
            connection.moveFile(fileInfo.getPath(), localPath);
        setLastModified(connection.getLastModified(fileInfo.getPath()));
        return true;
    }

    public void setCreateEmpty(boolean createEmpty)
    {
        this.createEmpty = createEmpty;
    }

    private VmFileKind getFileType(String name)
    {
        // The match is by exact, case-sensitive ending: "a.flp" is a floppy and "a.vmdk" a hard
        // disk, but "A.VMDK" and any other name count as config files.
        return name.endsWith(".flp") ? VmFileKind.VmFloppyFile : (name.endsWith(".vmdk") ? VmFileKind.VmHardDiskFile : VmFileKind.VmConfigFile);
    }
}
