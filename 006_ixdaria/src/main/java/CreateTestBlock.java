/*
 * Command-line tool that builds a backup block from one backup set, which is either named on the
 * command line or picked in a modal Swing dialog. main uses the argument count to choose the mode
 * and checks the home directories, then calls createBlock or runBlockWithDialog. Each of these
 * loads the profile through initProfile before it builds or gets a BackupBlockCreator. Both paths
 * run the creator either on the calling thread or on a named worker thread that is joined, so main
 * exits only after the block work has ended. Every failure reaches main's catch, which logs the
 * arguments and exits with -1.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.backup.AppConfig;
import com.ixdaria.backup.BackupBlockCreator;
import com.ixdaria.backup.ObcCmdException;
import com.ixdaria.backup.ProfileAccessException;
import com.ixdaria.backup.ProfileCorruptedException;
import com.ixdaria.backup.ProfileEncryptionException;
import com.ixdaria.backup.ProfileLoadException;
import com.ixdaria.backup.ProfileLockedException;
import com.ixdaria.backup.ProfileNotFoundException;
import com.ixdaria.backup.ProfileParseException;
import com.ixdaria.backup.ProfileSaveException;
import com.ixdaria.backup.ProfileVersionException;
import com.ixdaria.obc.core.BackupContext;

import java.io.File;
import java.io.IOException;

public class CreateTestBlock extends ToolBase
{
	/**
	 * Non-interactive path: loads the profile, then builds and runs a block creator for bsetId
	 * that writes into destBlk, and returns only once that run has ended.
	 */
	private static void createBlock(BackupContext settings, String bsetId, String destBlk) throws ObcCmdException,
			ProfileNotFoundException, ProfileLoadException, ProfileParseException, ProfileVersionException,
			ProfileLockedException, ProfileAccessException, ProfileCorruptedException, ProfileEncryptionException,
			ProfileSaveException, IOException, InterruptedException
	{
		initProfile(settings);
		
		BackupBlockCreator block = new BackupBlockCreator(settings, bsetId, new File(destBlk));
		if (block == null)
		{
			return;
		}
		
		// The thread name is the fixed prefix plus the current time in milliseconds, so each run
		// gets its own name.
		String threadName = "OBM_CREATEBLOCK_" + Long.toString(System.currentTimeMillis());
		
		// In this mode the work runs inline and the current thread takes the new name, so any
		// exception from run propagates straight to the caller.
		if (AppConfig.RUN_IN_CURRENT_THREAD)
		{
			Thread.currentThread().setName(threadName);
			
			block.run();
		}
		else
		{
			Thread thread = new Thread(block, threadName);
			// One-element array because the handler lambda can only capture effectively final
			// locals; it holds whatever the worker throws uncaught.
			final Throwable[] failure = new Throwable[1];
			thread.setUncaughtExceptionHandler((t, e) -> failure[0] = e);
			thread.start();
			
			// join keeps the method from returning before the block is done and makes the
			// handler's write to failure visible here; a worker failure is rethrown wrapped, so
			// main's catch still sees it.
			thread.join();
			if (failure[0] != null)
				throw new RuntimeException(failure[0]);
		}
	}
	
	/**
	 * Interactive path: the modal dialog blocks in setVisible(true) until it is hidden, and
	 * getBlock then returns the creator built there, or null if none was built.
	 */
	private static void runBlockWithDialog(BackupContext settings)
			throws ObcCmdException, ProfileNotFoundException, ProfileLoadException, ProfileParseException,
			ProfileVersionException, ProfileLockedException, ProfileAccessException, ProfileCorruptedException,
			ProfileEncryptionException, ProfileSaveException, IOException, InterruptedException
	{
		new BackupSetEvent().addListener(new CreateBlockBackupSetListener());
		initProfile(settings);
		JSelectBsetToBlockDialog dlg = new JSelectBsetToBlockDialog(settings);
		dlg.setVisible(true);
		
		// Lowers the calling thread's priority once the dialog has closed; in current-thread mode
		// the block then runs at that priority.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		
		BackupBlockCreator block = dlg.getBlock();
		// When the dialog built no creator this returns quietly, and main still exits with 0.
		if (block == null)
		{
			return;
		}
		
		String threadName = "OBM_CREATEBLOCK_" + Long.toString(System.currentTimeMillis());
		
		if (AppConfig.RUN_IN_CURRENT_THREAD)
		{
			Thread.currentThread().setName(threadName);
			
			block.run();
		}
		else
		{
			Thread thread = new Thread(block, threadName);
			final Throwable[] failure = new Throwable[1];
			thread.setUncaughtExceptionHandler((t, e) -> failure[0] = e);
			thread.start();
			
			thread.join();
			if (failure[0] != null)
				throw new RuntimeException(failure[0]);
		}
		
		// Only the dialog path prints a completion line; createBlock prints nothing.
		System.out.println("[" + block.getBackupSetId() + "] CreateBlock Finished");
	}
	
	public static void main(String[] args)
	{
		try
		{
			// The argument count picks the mode: one argument opens the dialog, two are rejected
			// with the usage text, and three or four run createBlock with an optional
			// SETTING_HOME.
			if (args.length < 1)
			{
				System.err.println("Usage: java CreateTestBlock [OBM_HOME] [BACKUP-SET] [TO-DIR] [SETTING_HOME]");
				
				System.exit(-1);
			}
			
			String home = args[0];
			File appHome = new File(home);
			// Exceptions thrown here land in main's own catch, which logs the arguments and exits
			// with -1.
			if (!appHome.exists() || !appHome.isDirectory())
			{
				String errmsg = "[CreateTestBlock.main] OBM_HOME '" + appHome.getAbsolutePath() + "' does not exist.";
				throw new Exception(errmsg);
			}
			
			if (args.length < 2)
			{
				String configDir = (args.length > 1) ? args[1] : null;
				
				runBlockWithDialog(new BackupContext(home, configDir));
				System.exit(0);
			}
			
			if (args.length < 3)
			{
				System.err.println("Usage: java CreateTestBlock [OBM_HOME] [BACKUP-SET] [TO-DIR] [SETTING_HOME]");
				
				System.exit(-1);
			}
			
			String bsetID = args[1];
			String toDir = args[2];
			String configDir = (args.length > 3) ? args[3] : null;
			
			File configHome = configDir != null ? new File(configDir) : null;
			// SETTING_HOME is checked only when it is given; otherwise null is passed on to
			// BackupContext.
			if (configHome != null && (!configHome.exists() || !configHome.isDirectory()))
			{
				String errmsg = "[CreateTestBlock.main] SETTING_HOME '" + configHome.getAbsolutePath()
						+ "' does not exist.";
				throw new Exception(errmsg);
			}
			
			createBlock(new BackupContext(home, configDir), bsetID, toDir);
			System.exit(0);
		}
		catch (Throwable t_Th)
		{
			// Catches Throwable, so a worker failure rewrapped as RuntimeException also ends with
			// status -1.
			String ignore = "[CreateTestBlock.main]";
			logArguments(ignore, args);
			t_Th.printStackTrace(System.err);
			System.exit(-1);
		}
	}
}
