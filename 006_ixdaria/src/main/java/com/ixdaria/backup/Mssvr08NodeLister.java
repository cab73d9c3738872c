/*
 * Presents one machine node, named by the computer name, that holds one file supplied by a
 * SysStateSupport source. loadRoot adds the machine folder. Every loadLocalFiles call adds the
 * same file entry, whatever path is requested. The file's size is read through BufferedFileStream,
 * and its modification time is set to the time of listing.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;

public class Mssvr08NodeLister extends DirectoryBackupLister
{
    private String rootName = Platform.getComputerName();
    private SysStateSupport nodeSource;

    public Mssvr08NodeLister(ObcRes resources, BackupSet backupSet , BackupSetEvent event, long limit, boolean fullMode, SysStateSupport nodeSource) throws IOException
    {
        super(resources, backupSet, event, limit, fullMode);
        this.nodeSource = nodeSource;
    }

    protected void loadRoot(SelectionEvaluator evaluator, TempStore list)
    {
        // The File built from the bare computer name only supplies conversion defaults; the entry
        // is then marked as the machine folder with source type 0.
        BackupFileLocal target_bf = convertFileToBackupFile(new File(rootName), rootName);
        target_bf.setFsType("MSSVR08_NODE_MACHINE");
        target_bf.setFolderFlag("T");
        target_bf.setSourceType((byte)0);
        list.add(new BackupFileKey("Current", target_bf), target_bf);
    }

    protected void loadLocalFiles(SelectionEvaluator evaluator, String pathToList, String currentShadowPath, TempStore list)
    {
        // The stored path is the computer name, a separator and the node file name.
        BackupFileLocal target_bf = convertFileToBackupFile(new File(nodeSource.getFolder(), nodeSource.getFileName()), Platform.getComputerName() + File.separator + nodeSource.getFileName());
        long fSize = 0;
        try {
            // If opening or reading the length throws IOException, the stack trace is printed and
            // the size stays 0.
            BufferedFileStream bfsTmp = new BufferedFileStream(new File(nodeSource.getFolder(), nodeSource.getFileName()), 8192);
            fSize = bfsTmp.getLength();
            bfsTmp.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        target_bf.setFolderFlag("F");
        // Uses the time of listing, not the file's own modification time.
        target_bf.setLastModified(Long.toString(System.currentTimeMillis()));
        target_bf.setSize(fSize);
        target_bf.setOriginalSize(fSize);
        target_bf.setActualSize(Long.toString(fSize));
        target_bf.setAttributes(nodeSource.getAttributes());
        target_bf.setFsType("MSSVR08_NODE_TAR_FILE");
        target_bf.setSourceType((byte)2);
        list.add(new BackupFileKey("Current", target_bf), target_bf);
    }
}
