/*
 * Command-line tool that prints the backup job times of one backup set. main works out the install
 * and settings directories from the arguments and builds an AppContext. The constructor loads the
 * profile, and listBackupSetContents then fetches it through ProfileManager, looks up the set by
 * name and walks its backup dates, printing every job time under each date. Errors end in main's
 * catch, which logs the arguments and exits with -1.
 */
import com.ixdaria.backup.BackupDateList;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.BackupTimeList;
import com.ixdaria.backup.NodeEntry;
import com.ixdaria.backup.NodeValue;
import com.ixdaria.backup.ObcCmdException;
import com.ixdaria.backup.ProfileAccessException;
import com.ixdaria.backup.ProfileCorruptedException;
import com.ixdaria.backup.ProfileEncryptionException;
import com.ixdaria.backup.ProfileLoadException;
import com.ixdaria.backup.ProfileLockedException;
import com.ixdaria.backup.ProfileManager;
import com.ixdaria.backup.ProfileNotFoundException;
import com.ixdaria.backup.ProfileParseException;
import com.ixdaria.backup.ProfileSaveException;
import com.ixdaria.backup.ProfileVersionException;
import com.ixdaria.backup.RestoreListCmd;
import com.ixdaria.obc.core.AppContext;

import java.io.File;
import java.io.IOException;

public class ListBackupJob extends ToolBase
{
	private AppContext settings;
	private String backupSetName = "";

	public ListBackupJob(AppContext settings, String backupSetName)
	{
		this.settings = settings;
		this.backupSetName = backupSetName;
		loadProfile();
	}

	/**
	 * A failure here is only printed, so construction still succeeds, and listBackupSetContents
	 * does its own fetch afterwards.
	 */
	public void loadProfile()
	{
		try
		{
			initProfile(this.settings);
		}
		catch (Exception e)
		{
			System.out.println("Unable to get Profile, Reason =" + e.getMessage());
		}
	}
	
	public void listBackupSetContents() throws ObcCmdException, ProfileNotFoundException,
			ProfileLoadException, ProfileParseException, ProfileVersionException, ProfileLockedException,
			ProfileAccessException, ProfileCorruptedException, ProfileEncryptionException, ProfileSaveException,
			IOException
	{
		// Errors from this fetch propagate to main directly; those inside the try below are wrapped.
		new ProfileManager(this.settings).fetchProfile();
		BackupSet bset = findBackupSet(this.settings, backupSetName);

		try
		{
			// A missing set prints a message and returns normally, so main still exits with 0.
			if (bset == null)
			{
				System.out.println("BackupSet not found!");
				return;
			}
			
			System.out.println(bset.getLabel() + " [" + bset.getSessionId() + "]");
			// Two levels: first the dates for the set's session ID, then the job times for each
			// date by its node name; only the time values are printed, below the label line.
			BackupDateList backupDateList = RestoreListCmd.listBackupDates(this.settings, bset.getSessionId());
			for (int i=0; i<backupDateList.size(); i++)
			{
				NodeEntry n = (NodeEntry) backupDateList.get(i);
				BackupTimeList timeList = RestoreListCmd.listBackupJobTimes(this.settings, bset.getSessionId(), n.getName());
				for (int j=0; j<timeList.size(); j++)
				{
					NodeValue nv = (NodeValue)timeList.get(j);
					System.out.println(nv.getValue());
				}
			}

		}
		catch (Exception e)
		{
			// Failures inside the listing are rethrown as IOException with the original kept as
			// the cause.
			throw new IOException("Unable to list backup jobs, Reason =" + e.getMessage(), e);
		}
	}

	public static void main(String[] args)
	{
		try
		{
			String bsetID = "";
			String apphome = "";
			if (args.length<1)
			{
				System.err.println("Usage: java ListBackupJob [BACKUPSET-ID] [OBM_HOME] [SETTING_HOME] ");
				System.exit(-1);
				return;
			}
			bsetID = args[0];
			// With one argument, .. relative to the working directory is used as OBM_HOME.
			if (args.length == 1)
			{
				apphome = "..";
			}
			if (args.length == 2)
			{
				apphome = args[1];
				File dir = new File(apphome);
				if (!dir.exists() || !dir.isDirectory())
				{
					String errmsg = "OBM_HOME '" + dir.getAbsolutePath() + "' does not exist.";
					throw new Exception(errmsg);
				}
			}
			AppContext settings = null;
			// With three or more arguments only SETTING_HOME is checked; OBM_HOME from args[1]
			// goes to AppContext unchecked, and any further arguments are ignored.
			if (args.length > 2)
			{
				String apphome2 = args[1];
				String apphome3 = args[2];
				File dir = new File(apphome3);
				if (!dir.exists() || !dir.isDirectory())
				{
					String errmsg = "SETTING_HOME '" + dir.getAbsolutePath() + "' does not exist.";
					throw new Exception(errmsg);
				}
				settings = new AppContext(apphome2, apphome3);
			}
			else
			{
				settings = new AppContext(apphome);
			}
			new ListBackupJob(settings, bsetID).listBackupSetContents();
			System.exit(0);

		}
		catch (Exception e)
		{
			String funcname = "[ListBackupJob.main]";
			logArguments(funcname, args);
			e.printStackTrace(System.err);
			System.exit(-1);
		}

	}
}
