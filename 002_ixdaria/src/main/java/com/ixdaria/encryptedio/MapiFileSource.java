/*
 * Replaces the directory scan of DirectoryFileSource with listBDB calls on a
 * MAPIExMessageBackupManager, which fills the entry table for a path. The listing is filtered by a
 * MapiRelationFilter bound to this source. Entries come back as FileEntry values and are wrapped
 * into BackupFile objects. Keys use the source path rather than the full path.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager$BackupSetting;
import com.ixdaria.obc.core.ObcRes;

import java.io.IOException;

public class MapiFileSource extends DirectoryFileSource
{
    MAPIExMessageBackupManager mapiManager;

    public MapiFileSource(ObcRes obcRes,
            BackupSet backupSet,
            BackupSetEvent event,
            long sinceTime,
            boolean recursive,
            MAPIExMessageBackupManager mapiManager) throws IOException
    {
        super(obcRes, backupSet, event, sinceTime, recursive);
        this.mapiManager = mapiManager;
    }

    protected void loadRoot(SourceFileSelector restoreSelector,
            BackupFileBdb currentEntries)
    {
        // An empty path asks the manager to list from the top. The root argument is not used by
        // loadLocalFiles here.
        loadLocalFiles(restoreSelector, "", "", currentEntries);
    }

    protected void loadLocalFiles(SourceFileSelector restoreSelector, String root, String curPath,
            BackupFileBdb currentEntries)
    {
        // list the messages under the path into the current entries

        MAPIExMessageBackupManager$BackupSetting folderOption = new MapiRelationFilter(this);

        mapiManager.listBDB(curPath, currentEntries, folderOption);
    }

    public Object nextEntry(EntryCursor cursor)
    {
        DirectoryCursor dc = (DirectoryCursor)cursor;
        if (dc.iterator.hasNext())
        {
            // The table built by createFileList stores FileEntry values, so each one is converted
            // before it is returned. The inherited version returns the raw value.
            FileEntry fe = (FileEntry)dc.iterator.next();
            return new BackupFile(fe);
        }
        return null;
    }

    public String getKey(BackupFile source)
    {
        return source.getSourcePath();
    }

    public String getFullPath(BackupFile source)
    {
        return source.getFullPath();
    }

    public BackupFileBdb createFileList(String table)
    {
        // Same table settings as the parent, except the value class is FileEntry, which matches
        // what nextEntry casts to.
        BackupFileBdb entryList = new BackupFileBdb(
            null,
            getRootFolder(),
            table,
            BackupFileKey.class,
            FileEntry.class,
            true,
            true,
            "rw",
            268435584,
            512,
            (short)128,
            320,
            (byte)9,
            12,
            12,
            50000,
            25000
        );
        return entryList;
    }
}
