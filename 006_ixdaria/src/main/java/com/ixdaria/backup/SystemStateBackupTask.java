/*
 * Backup set task for system state that supplies both of its jobs. The primary job is a
 * SystemStateBackupTask2, and the secondary is a SystemStateBackupJob built with "FILE" as its
 * last argument. The constructor only passes its arguments through to BackupSetTask. Both
 * factories can throw SystemStateNotAvailable, and the secondary can also throw IOException.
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

public class SystemStateBackupTask extends BackupSetTask
{
    public SystemStateBackupTask(AppContext context, String set, String destination, String mode, String tmp, BackupSetEvent event)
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

    @Override
    protected BackupJob createPrimary(AppContext context, String set, String destination, String mode, BackupSetEvent event)
        throws SystemStateExpt.SystemStateNotAvailable
    {
        SystemStateBackupTask2 task = new SystemStateBackupTask2(context, set, destination, mode, event);
        return task;
    }

    @Override
    protected UploadBackupTask createSecondary(AppContext context, String set, String destination, String mode, BackupSetEvent event)
        throws SystemStateExpt.SystemStateNotAvailable,
            IOException
    {
        // "FILE" is passed regardless of mode, as in FileBackupTask's secondary.
        SystemStateBackupJob task = new SystemStateBackupJob(context, set, destination, mode, event, "FILE");
        return task;
    }
}
