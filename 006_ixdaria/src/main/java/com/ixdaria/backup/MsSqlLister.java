/*
 * Lists the SQL Server dump folder beneath a single root entry named "Microsoft SQL Server". Every
 * file path is prefixed with that name. When fullMode is off, only files whose name contains
 * "master" are accepted, and each rejected file logs a warning.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;

public class MsSqlLister extends DirectoryBackupLister
{
    public MsSqlLister(ObcRes resources, BackupSet backupSet , BackupSetEvent event, long limit, boolean fullMode) throws IOException
    {
        super(resources, backupSet, event, limit, fullMode);
    }

    protected void loadRoot(SelectionEvaluator evaluator, TempStore list)
    {
        // The root entry is the session folder itself, renamed and forced to folder flag "T".
        BackupFileLocal target_bf = convertFileToBackupFile(new File(rootPath), "Microsoft SQL Server");
        target_bf.setFolderFlag("T");
        list.add(new BackupFileKey("Current", target_bf), target_bf);
    }

    protected String toRelativePath(String volume)
    {
        // Example: rootPath "/out/S1" and "/out/S1/db.bak" give "Microsoft SQL Server/db.bak" on
        // Unix.
        return "Microsoft SQL Server" + File.separator + volume.substring(rootPath.length() + 1);
    }

    protected boolean acceptFile(File file)
    {
        if ( ! this.fullMode && file.getName().indexOf("master") == -1 ){
            event.fireLogWarnEvent(this.resources.getMessage("BS_MSSQL_NOT_ENABLED", file.getAbsolutePath())) ;
            return false;
        }
        return true;
    }
}
