/*
 * Runs a seed load of one backup set into an output directory. main checks the home and optional
 * settings directories, builds an AppContext and calls seedBackupSet. seedBackupSet refreshes the
 * profile, loads the set, enables the backup privilege and runs the one task class mapped to the
 * set's application type. The listener is a single static instance, added to each event and
 * removed in a finally block.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt.SQLServerNotInstalled;
import com.ixdaria.afc.microsoft.SQLServerExpt.UnableToLoadLibrary;
import com.ixdaria.afc.microsoft.SystemStateExpt.SystemStateNotAvailable;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.CipherException;
import com.ixdaria.backup.DatabaseBackupTask;
import com.ixdaria.backup.DefaultBackupTask;
import com.ixdaria.backup.ExchangeBackupTask;
import com.ixdaria.backup.ExchangeMessageTask;
import com.ixdaria.backup.FileBackupTask;
import com.ixdaria.backup.FileRestoreTask;
import com.ixdaria.backup.InvalidPIDException;
import com.ixdaria.backup.InvalidPropertiesException;
import com.ixdaria.backup.MailboxBackupTask;
import com.ixdaria.backup.NoSuchUserException;
import com.ixdaria.backup.ObcCmdException;
import com.ixdaria.backup.ProfileFileNotFoundException;
import com.ixdaria.backup.ProfileLoadException;
import com.ixdaria.backup.ProfileReadException;
import com.ixdaria.backup.ProfileWriteException;
import com.ixdaria.backup.ShadowProtectSeedTask;
import com.ixdaria.backup.SqlServerBackupTask;
import com.ixdaria.backup.SystemStateBackupTask;
import com.ixdaria.backup.TransportClientNotAvailable;
import com.ixdaria.backup.WindowsServerBackupException;
import com.ixdaria.backup.WindowsSystemSeedTask;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.BackupRequestTask;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.EventListener;

public class SeedLoad extends ToolBase 
{
    /**
     * One static listener is shared by every call in the process and is attached only for the
     * duration of seedBackupSet.
     */
    private static EventListener eventListener = new SeedLoadListener();

    public static void main(String[] args)
    {
        try
        {
            // OBM home, set name and output directory are required. With fewer, the usage is
            // printed and the process exits with status -1.
            if (args.length < 3)
            {
                System.err.println("Usage: java SeedLoad [OBM-HOME] [BACKUP-SET-NAME] [OUTPUT-DIR] [BACKUPTYPE] [SETTING_HOME]");
                System.exit(-1);
                return;
            }

            // retrieve obm home
            String obmHome = args[0];

            // retrieve backup_set
            String label = args[1];

            // retrieve output_dir
            String outDir = args[2];

            // The backup type is optional, defaults to "", and is passed on without validation.
            String backupType = args.length > 3 ? args[3] : "";

            File f = new File(obmHome);
            if (!f.exists() || !f.isDirectory())
            {
            	String errMsg = "OBM_HOME '" + f.getAbsolutePath() + "' does not exist.";
                throw new Exception(errMsg);
            }

            // setting_home
            String settingHome = (args.length > 4 && !"".equals(args[4])) ? args[4] : null;

            if (settingHome != null)
            {
                f  = new File(settingHome);
            	if (!f.exists() || !f.isDirectory())
	            {
	                String errMsg = "[SeedLoad.main] SETTING_HOME '" + f.getAbsolutePath() + "' does not exist.";
	                throw new Exception(errMsg);
	            }
            }

            // run backup set
            AppContext appCtx = new AppContext(obmHome, settingHome); 
            seedBackupSet(appCtx, label, outDir, backupType);
        }
        catch (Throwable t)
        {
            // Any failure logs the arguments, then prints the stack trace to standard output.
            logArgs("[SeedLoad.main]", args);
            t.printStackTrace(System.out);
        }

        // This exit with status 0 runs after both a normal finish and a caught failure.
        System.exit(0);
    }

    private static void seedBackupSet(AppContext appCtx, String label, String outDir, String backupType)
    throws LotusExpt,
		MSExchangeExpt,
		SQLServerNotInstalled, 
		UnableToLoadLibrary,
		SystemStateNotAvailable,
		MSVMExpt,		
		ObcCmdException,
		WindowsServerBackupException,
		ProfileFileNotFoundException,
		ProfileReadException,
		ProfileWriteException,
		ProfileLoadException,
		InvalidPIDException,
		CipherException,
		NoSuchUserException,
		TransportClientNotAvailable,
		InvalidPropertiesException,
		IOException,
		SQLException
    {
    	refreshProfile(appCtx);

        // load BackupSet at client side
        BackupSet backupSet = loadBackupSet(appCtx, label);

        // The event is created after the set loads, so a failed load leaves no listener attached.
        BackupSetEvent event = new BackupSetEvent();
        event.addListener(eventListener);
        
        try
        {
            BackupRequestTask.enableBackupPrivilege2(backupSet, event);
        	
            String workDir = newBackupJob();
            // Each application type maps to one task class, and every mapped class receives the
            // backupType and output directory. An unmatched type uses DefaultBackupTask, which
            // gets no backupType.
            if ("Microsoft SQL Server".equals(backupSet.getBackupType()))
            {
                new SqlServerBackupTask(appCtx, backupSet.getSessionId(), workDir, backupType, outDir, event).run();
            }
        	else if ("Microsoft Exchange Server".equals(backupSet.getBackupType()))
            {
        	    new ExchangeBackupTask(appCtx, backupSet.getSessionId(), workDir, backupType, outDir, event).run();
            }
        	else if ("Oracle Database Server".equals(backupSet.getBackupType()))
        	{
        		new DatabaseBackupTask(appCtx, backupSet.getSessionId(), workDir, backupType, outDir, event).run();
        	}
        	else if ("Lotus Notes".equals(backupSet.getBackupType()))
        	{
        	    new FileRestoreTask(appCtx, backupSet.getSessionId(), workDir, backupType, outDir, event).run();
        	}
        	else if ("Lotus Domino".equals(backupSet.getBackupType()))
        	{
        	    new FileBackupTask(appCtx, backupSet.getSessionId(), workDir, backupType, outDir, event).run();
        	}
        	else if ("MySQL".equals(backupSet.getBackupType()))
        	{
        	    new MailboxBackupTask(appCtx, backupSet.getSessionId(), workDir, backupType, outDir, event).run();
        	}
        	else if ("System State".equals(backupSet.getBackupType()))
        	{
        		new SystemStateBackupTask(appCtx, backupSet.getSessionId(), workDir, backupType, outDir, event).run();
        	}
            else if ("Microsoft Exchange Mail (MAPI)".equals(backupSet.getBackupType()))
            {
                new ExchangeMessageTask(appCtx, backupSet.getSessionId(), workDir, backupType, outDir, event).run();
            }
           	else if ("Microsoft Windows System Backup".equals(backupSet.getBackupType()))
        	{
        		new WindowsSystemSeedTask(appCtx, backupSet.getSessionId(), workDir, backupType, outDir, event).run(); 
        	}        	        
			else if ("ShadowProtect Bare Metal".equals(backupSet.getBackupType()))
			{
				new ShadowProtectSeedTask(appCtx, backupSet.getSessionId(), workDir, backupType, outDir, event).run(); 
			}
			else
			{
                new DefaultBackupTask(appCtx, backupSet.getSessionId(), workDir, outDir, event).run();
			}
        }
    	finally
    	{
    	    // Removes the shared listener even when the task throws, so the next call does not
    	    // attach it twice.
    	    event.removeListener(eventListener);
    	}
    }
}
