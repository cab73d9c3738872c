/*
 * Purges one backup set, chosen by ID or by name, or all sets when neither is given, retrying on
 * failure. main parses six arguments into a PurgeBackupSetCmd. purgeBackupSet runs a fresh
 * PurgeBackupSetTask on each attempt and reports progress and errors through a BackupSetEvent
 * whose listener is attached in the constructor. After ten failed attempts a RuntimeException
 * reaches main, which logs the arguments and exits with -1.
 */
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.backup.PurgeBackupSetTask;
import com.ixdaria.obc.core.AppContext;

import java.util.EventListener;

public class PurgeBackupSetCmd extends ToolBase
{
	/**
	 * Attached to event in the constructor, so it receives every info and error message fired
	 * during the purge.
	 */
	private EventListener listener = new BackupSetEventListener(this);
	private Sleeper sleeper = new Sleeper();
	private BackupSetEvent event = null;

	private String loginName = "";
	private String password = "";
	private String backupSetId = "";
	private String backupSetName = "";
	private String protocol= "";
	private String host= "";
	private AppContext appHome = null;

	/**
	 * Constructor.
	 */
	public PurgeBackupSetCmd(String loginName, String password, String backupSetId,
			String backupSetName, String protocol, String host, AppContext appHome)
	{
		this.loginName = loginName;
		this.password = password;
		this.backupSetId = backupSetId;
		this.backupSetName = backupSetName;
		this.protocol= protocol;
		this.host= host;
		this.appHome = appHome;
		this.event = new BackupSetEvent();
		this.event.addListener(listener);
	}

	private void purgeBackupSet()
	{
		String bid = "";
		// Picks the label for log messages: an ID wins over a name, and with both empty the label
		// is 'All BackupSets'.
		if ("".equals(this.backupSetId) && "".equals(this.backupSetName))
		{
			bid = "All BackupSets";
		}
		else if ("".equals(this.backupSetId))
		{
			bid = this.backupSetName;
		}
		else
		{
			bid = this.backupSetId;
		}
		this.event.fireLogInfoEvent("[" + bid + "] Purging BackupSet '" + bid + "' ...");
		// Retry up to 10 times, waiting a minute after each failure
		for (int i = 0; i < 10; i++)
		{
			try
			{
				PurgeBackupSetTask cmd = new PurgeBackupSetTask(
						this.loginName, this.password, this.backupSetId, this.backupSetName,
						this.protocol, this.host, this.appHome);
				cmd.execute(this.event);
				this.event.fireLogInfoEvent("[" + bid + "] Purged BackupSet '" + bid + "'.");
				return;
			}
			catch (Exception e)
			{
				new StringBuffer().append("[BackupSetCmd.purgeBackupSet]: Error logging end to server. Exception = '")
						.append(e.getMessage()).append("'").toString();
				this.event.fireLogErrorEvent(e.getMessage());
				// Waits 60 seconds after each failure, so ten failures take about ten minutes
				// before giving up.
				sleeper.sleep(60000L);
			}
		}
		throw new RuntimeException("[BackupSetCmd.purgeBackupSet]: Failed to purge BackupSet '" + bid + "'");
	}

	public static void main(String[] args)
	{
		try
		{
			if (args.length < 6)
			{
				System.err.println("Usage: java PurgeBackupSet [LoginName] [Password] [Protocol] [Host] [-ID=BackupSetID]/[-NAME=BackupSetName] [AppHome]");
				System.exit(-1);
				return;
			}

			String backupSetId = "";
			String backupSetName = "";
			if (args.length == 6)
			{
				// Parses '-ID=value' or '-NAME=value'. Any key other than -ID is taken as a name,
				// so '-NAME=Daily' sets the name to Daily. Without '=' after the first character
				// both values stay empty, which purgeBackupSet labels 'All BackupSets'.
				int index = args[4].indexOf("=");
				if (index > 0)
				{
					String s = args[4].substring(0, index);
					String s1 = args[4].substring(index + 1);
					if ("-ID".equals(s))
					{
						backupSetId = s1;
					}
					else
					{
						backupSetName = s1;
					}
				}
			}
			if (args.length > 6)
			{
				System.err.println("Too many parameter ");
				System.err.println("Usage: java PurgeBackupSet [LoginName] [Password] [Protocol] [Host] [-ID=BackupSetID]/[-NAME=BackupSetName] [AppHome]");
				System.exit(-1);
				return;
			}
			// The sixth argument is the application home; the set selector is the fifth.
			AppContext appHome = new AppContext(args[5]);
			PurgeBackupSetCmd cmd = new PurgeBackupSetCmd(
					args[0], // LoginName
					args[1], // Password
					backupSetId, backupSetName, args[2], // Protocol
					args[3], // Host
					appHome);
			cmd.purgeBackupSet();
		}
		catch (Throwable e)
		{
			PurgeBackupSetCmd.logArguments("[PurgeBackupSetCmd.main]", args);
			e.printStackTrace(System.err);
			System.exit(-1);
		}
	}
}
