/*
 * Base for backup set runners that build at most two tasks and run them in sequence on the calling
 * thread. runBackup asks the subclass factories for a primary task and a secondary task, passes
 * the stored password to each task that exists, and runs the primary before the secondary. The
 * factories return null by default, and a subclass overrides one or both to choose the concrete
 * tasks. run() is the entry point that swallows any failure.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.microsoft.MSClusterExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.obc.core.BackupContext;

import java.io.IOException;
import java.sql.SQLException;

public class ObcBackupSet extends BackupCommandBase
{
    protected String backupSetId;
    protected String backupTime;
    protected String jobName;

    protected String password;

    protected BackupTask primaryTask = null;
    protected RollForwardBackupTask secondaryTask = null;

    public ObcBackupSet(BackupContext context, String id, String timestamp, String jobName, String password, BackupSetEvent event)
    {
        super(context, event);
        backupSetId = id;
        backupTime = timestamp;
        this.jobName = jobName;
        this.password = password;
    }
    
        /**
         * Both tasks are created before either runs, so a secondary factory that throws stops the
         * primary from running as well. The primary gets the password as a decryption key and the
         * secondary through setPassword.
         */
        public void runBackup() throws LotusExpt, MSClusterExpt, MSExchangeExpt,
            MSVMExpt, SQLServerExpt.SQLServerNotInstalled,
            SQLServerExpt.UnableToLoadLibrary,
            SystemStateExpt.SystemStateNotAvailable, BackupException2,
            ShadowProtectNotAvailableException, IOException, SQLException
    {

        primaryTask = createPrimaryTask(context, backupSetId, backupTime, jobName, event);
        secondaryTask = createSecondaryTask(context, backupSetId, backupTime, jobName, event);
        if (primaryTask != null)
        {
            primaryTask.setDecryptionKey(password);
        }
        if (secondaryTask != null)
        {
            secondaryTask.setPassword(password);
        }
        runTasks(primaryTask, secondaryTask);
    }

    /**
     * Any exception from building or running the tasks is printed and swallowed, so callers of
     * run() cannot tell that it failed.
     */
    public void run()
    {
        try
        {
            runBackup();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * A null return means there is no primary task; the throws clause lists what subclass
     * factories may raise.
     */
    protected BackupTask createPrimaryTask(BackupContext context, String backupSetId, String timestamp, String jobName, BackupSetEvent event)
            throws LotusExpt, MSExchangeExpt,
            SQLServerExpt.SQLServerNotInstalled,
            SQLServerExpt.UnableToLoadLibrary,
            SystemStateExpt.SystemStateNotAvailable, SQLException
    {
        return null;
    }

    protected RollForwardBackupTask createSecondaryTask(BackupContext context, String backupSetId, String timestamp, String jobName, BackupSetEvent event)
            throws MSClusterExpt, MSExchangeExpt, MSVMExpt,
            SQLServerExpt.SQLServerNotInstalled,
            SQLServerExpt.UnableToLoadLibrary,
            SystemStateExpt.SystemStateNotAvailable, BackupException2,
            ShadowProtectNotAvailableException, IOException, SQLException
    {
        return null;
    }

    /**
     * Each non-null task runs synchronously here, primary first; a task that reports its own
     * errors and returns does not stop the next one.
     */
    private void runTasks(BackupCommandBase primary, BackupCommandBase secondary)
    {
        if (primary != null)
        {
            primary.run();
        }
        if (secondary != null)
        {
            secondary.run();
        }
    }
}
