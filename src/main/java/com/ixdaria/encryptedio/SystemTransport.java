package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;

/**
 * Lists the image a Windows system backup tool wrote for one run: the matcher's working folder,
 * in place of the base directory a stored directory is listed from.
 */
public class SystemTransport extends DirectoryFileSource
{
    public SystemTransport(ObcRes obcRes,
            BackupSet backupSet,
            BackupSetEvent event,
            long sinceTime,
            boolean recursive,
            BackupSetMatcher backupSetMatcher) throws IOException
    {
        super(obcRes, backupSet, event, sinceTime, recursive);
        this.baseDir = new File(backupSetMatcher.getWorkingPath()).getCanonicalFile();
        this.basePath = this.baseDir.getAbsolutePath();
    }
}
