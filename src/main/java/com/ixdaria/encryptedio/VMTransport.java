package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the entries a Hyper-V backup collected (host node, VMs, VM files, cluster resources, VSS
 * xml) instead of a directory: the children of a folder are the entries stored under its full
 * path, the root's under "".
 */
public class VMTransport extends DirectoryFileSource
{
    private HashMap entries = new HashMap();

    public VMTransport(ObcRes obcRes,
            BackupSet backupSet,
            BackupSetEvent event,
            long sinceTime,
            boolean recursive) throws IOException
    {
        super(obcRes, backupSet, event, sinceTime, recursive);
    }

    /**
     * Maps a parent path to an ArrayList of its BackupFile children.
     */
    public void setEntries(HashMap entries)
    {
        this.entries = entries;
    }

    protected void loadRoot(SourceFileSelector restoreSelector,
            BackupFileBdb currentEntries)
    {
        loadLocalFiles(restoreSelector, "", "", currentEntries);
    }

    protected void loadLocalFiles(SourceFileSelector restoreSelector, String root, String curPath,
            BackupFileBdb currentEntries)
    {
        ArrayList children = (ArrayList)entries.get(curPath);
        if (children == null)
            return;

        for (int i = 0; i < children.size(); i++)
        {
            if ((++entryCounter & 0xFFF) == 0)
                currentEntries.checkpoint();

            BackupFile file = (BackupFile)children.get(i);
            currentEntries.put(new BackupFileKey("Current", file), file);
        }
    }
}
