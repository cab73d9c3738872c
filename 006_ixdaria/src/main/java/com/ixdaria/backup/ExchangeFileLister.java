/*
 * Lists the session folder exactly as DirectoryBackupLister does. The difference is that every
 * converted entry gets the Exchange version fs type, whatever the backup set's type is. All other
 * fields match the inherited conversion: folder flag "T" or "F", source type 0 or 2, link flag 1
 * and empty link targets.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BackupSet;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;

public class ExchangeFileLister extends DirectoryBackupLister
{
    public ExchangeFileLister(ObcRes resources, BackupSet backupSet , BackupSetEvent event, long limit, boolean fullMode) throws IOException
    {
        super(resources, backupSet, event, limit, fullMode);
    }

    /**
     * Receives pathName already made root-relative and rewritten by the inherited loadLocalFiles.
     */
    protected BackupFileLocal convertFileToBackupFile(File file, String pathName)
    {
        String sType = null;
        sType = file.isDirectory() ? "T" : "F";
        AppLog.log("convertFileToBackupFile sType ", sType);
        long lastModTime = file.lastModified();
        long length = file.length();
        String attr = "";
        long actualSize = file.length();
        String fs_type = "";
        int sourceType = 0;
        if (!file.isDirectory()) sourceType = 2;
        String realPath = "";
        String unixRealPath = "";
        int linkType = 1;

        BackupFileLocal target_bf = new BackupFileLocal(sType, "", pathName,
                                                        Long.toString(lastModTime), -1,
                                                        "", false, "", length, length, "",
                                                        -1, -1, "", "", "", "", "",
                                                        "", "", attr, fs_type, Long.toString(actualSize),
                                                        "", file.getAbsolutePath());

        target_bf.setSourceType((byte) sourceType);
        target_bf.setLinkTarget(realPath);
        target_bf.setResolvedLinkTarget(unixRealPath);
        target_bf.setLinkFlag((byte) linkType);

        // Always applied: "2007" when ExchangeInfo.is2007 is set, otherwise the empty string,
        // replacing the empty fs_type given to the constructor.
        target_bf.setFsType(ExchangeInfo.is2007 ? "2007" : "");

        AppLog.log("convertFileToBackupFile ", target_bf.toString());
        return target_bf;
    }
}
