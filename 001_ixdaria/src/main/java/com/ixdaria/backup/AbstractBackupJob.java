/*
 * Runs one backup job as up to two stages. execute asks the overridable createPrimaryTask and
 * createSecondaryTask factories for one task each, gives every non-null task the job label, and
 * then runs the primary task to completion before the secondary one. Both factories return null
 * here, so a subclass decides which stages exist by overriding one or both. With neither
 * overridden, execute does nothing. The constructor only stores its arguments, which execute later
 * hands to the factories.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.obc.core.JobContext;

import java.io.IOException;
import java.sql.SQLException;

/**
 *      This class performs a backup when it is run.
 */
public class AbstractBackupJob extends BackupTask
{
    protected BackupSetInfo backupSet;
    protected String bsetName;
    protected String sourcePath;
    protected String jobLabel;
    /**
     * Filled by execute from the factories. They stay null before the first execute and whenever
     * the matching factory returns null.
     */
    protected PrimaryBackupTask primaryTask = null;
    protected SecondaryBackupTask secondaryTask = null;

    /**
     * Public constructor.
     * @param context job context.
     * @param backupSet settings of this backup set.
     * @param bsetName name of this backup set.
     * @param sourcePath source path.
     * @param jobLabel label passed to the backup tasks.
     * @param e event listener handler.
     */
    public AbstractBackupJob(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, String jobLabel, BackupSetEvent e)
    {
        super(context, e);
        this.backupSet = backupSet;
        this.bsetName = bsetName;
        this.sourcePath = sourcePath;
        this.jobLabel = jobLabel;
    }

    /**
     * Starts the backup operation.
     */
    public void execute() throws LotusExpt, MSExchangeExpt, MSVMExpt.FailLoadNativeDll, MSVMExpt.hyperVNotInstalled,
                          SQLServerExpt.UnableToLoadLibrary, BackupSetLoadException, BackupConfigException, BackupStorageException, IOException, SQLException
    {
        // Both tasks are built before either one runs, so an exception from either factory leaves
        // execute before any backup work starts.
        primaryTask = createPrimaryTask(jobContext, backupSet, bsetName, sourcePath, eventHandler);
        secondaryTask = createSecondaryTask(jobContext, backupSet, bsetName, sourcePath, eventHandler);
        if (primaryTask != null)
        {
            primaryTask.setJobLabel(jobLabel);
        }

        if (secondaryTask != null)
        {
            secondaryTask.setJobLabel(jobLabel);
        }
        runTasks(primaryTask, secondaryTask);
    }

    /**
     * Any Exception from execute is printed to standard error and not rethrown, so run returns
     * normally to its caller in that case.
     */
    public void run()
    {
        try 
        {
            execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected PrimaryBackupTask createPrimaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
            throws LotusExpt, MSExchangeExpt.UnableToLoadLibrary, SQLServerExpt.UnableToLoadLibrary, SQLException
    {
        return null;
    }

    protected SecondaryBackupTask createSecondaryTask(JobContext context, BackupSetInfo backupSet, String bsetName, String sourcePath, BackupSetEvent event)
            throws MSExchangeExpt, MSVMExpt.FailLoadNativeDll, MSVMExpt.hyperVNotInstalled,
                   SQLServerExpt.UnableToLoadLibrary, BackupSetLoadException,
                   BackupConfigException, BackupStorageException, IOException, SQLException
    {
        return null;
    }

    /**
     * Calls run directly on the current thread, so the secondary task starts only after the
     * primary one returns. A null argument skips that stage.
     */
    private void runTasks(BackupTask prim, BackupTask sec)
    {
        if (prim != null)
        {
            prim.run();
        }
        if (sec != null)
        {
            sec.run();
        }
        return ;
    }
}
