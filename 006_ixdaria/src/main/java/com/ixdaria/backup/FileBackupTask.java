/*
 * Backup set task for the "FILE" source. It keeps the base class's primary job and supplies a
 * ShadowProtectBackupJob as its secondary job. The constructor only passes its arguments and
 * declared exceptions through to BackupSetTask.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.obc.core.AppContext;

import java.io.IOException;
import java.sql.SQLException;

/**
 * Backup set task whose secondary task is created for the "FILE" source.
 */
public class FileBackupTask extends BackupSetTask
{
    public FileBackupTask(AppContext context, String set, String destination, String mode, String tmp, BackupSetEvent event)
        throws LotusExpt,
            MSExchangeExpt,
            SQLServerExpt.SQLServerNotInstalled,
            SQLServerExpt.UnableToLoadLibrary,
            SystemStateExpt.SystemStateNotAvailable,
            MSVMExpt,
            WindowsServerBackupException,
            IOException,
            SQLException
    {
        super(context, set, destination, mode, tmp, event);
    }

    protected UploadBackupTask createSecondary(AppContext context, String set, String destination, String mode, BackupSetEvent event)
        throws IOException
    {
        // The secondary job is always built with "FILE" as its last argument, whatever mode is
        // passed in.
        ShadowProtectBackupJob task = new ShadowProtectBackupJob(context, set, destination, mode, event, "FILE");
        return task;
    }
}
