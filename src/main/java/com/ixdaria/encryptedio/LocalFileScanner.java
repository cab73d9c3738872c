package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;

/**
 * Lists the folder a ShadowProtect run spooled its images to, in place of the base directory a
 * stored directory is listed from.
 */
public class LocalFileScanner extends DirectoryFileSource
{
    public LocalFileScanner(ObcRes obcRes,
            BackupSet backupSet,
            BackupSetEvent event,
            long sinceTime,
            boolean recursive,
            File spoolDir) throws IOException
    {
        super(obcRes, backupSet, event, sinceTime, recursive);
        this.baseDir = spoolDir.getCanonicalFile();
        this.basePath = this.baseDir.getAbsolutePath();
    }
}
