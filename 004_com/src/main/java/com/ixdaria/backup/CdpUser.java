/*
 * Keeps the continuous-data-protection jobs for one user's data directory and drives them from
 * that user's profile. The constructor creates the directory if it is missing and starts a watcher
 * thread bound to this object. startCdp rebuilds the job list from the profile's backup sets,
 * reusing each job whose session id matches and ending the others. checkAllBackupSets hands a
 * changed file entry to every job. The stop, suspend and shutdown methods set the shared stopped
 * flag, which makes startCdp, loadProfileFromServer and checkAllBackupSets stop working, and then
 * interrupt and end each job.
 */
package com.ixdaria.backup;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class CdpUser 
{
	private AsyncLogWriter logger;
	private ObcConfig user;
	private File home;

	private long lastModified = 0l;
	private ArrayList backupSets = new ArrayList();
	/**
	 * Started from the constructor, after home and profileFile are set.
	 */
	private Thread cdpThread = new FileWatchThread(this, "[Thread][CDPUpload]");

	/**
	 * Set by stop, suspend and shutdown and never cleared in this class.
	 */
	public boolean stopped = false;
	/**
	 * enabled keeps the module flag read by the last startCdp call; stopByDelete is set once a job
	 * reports that its user was deleted.
	 */
	private boolean enabled = false, stopByDelete = false;
	private File profileFile;
	/**
	 * Resolved against the user's home as config/Profile.sys, using the platform separator.
	 */
	private final static String profilePath = new StringBuffer()
		.append("config")
		.append(File.separator)
		.append("Profile.sys")
		.toString();

	public CdpUser(ObcConfig user, AsyncLogWriter lt)
	{
		this.user = user;
		this.home = user.getDataDir();
		this.logger = lt;
		
		// Only a newly created home has its permissions widened, and a failing chmod is ignored.
		if (!home.exists())
		{
			FileUtil.makeDirectoriesRecursive(home, true);
			
			try 
			{
				chmodRecursive(home.getAbsolutePath());
			}
			catch (Exception e)
			{
			}
		}

		profileFile = new File(home, profilePath);
		
		cdpThread.start();
		
		if (Log.debugEnabled)
			lt.write(timestamp() + "[info] New User : " + home);
	}
	
	public final String getHomePath()
	{
		return home.getAbsolutePath();
	}
	
	/**
	 * On Linux or macOS only, runs chmod -R 777 on the path and blocks until the process exits; on
	 * other platforms it does nothing.
	 */
	public final void chmodRecursive(String path)
		throws IOException, InterruptedException
	{
		if (PlatformFlags.linux || PlatformFlags.macOs)
		{
			String cmd[] = {"/bin/chmod", "-R", "777", path};
			Runtime rt = Runtime.getRuntime();
			Process p = rt.exec(cmd);	
			p.waitFor();
		}
	}

	/**
	 * Offers the item to each job in order and returns false if any job's uploadItem returned
	 * false; for example, results true, false, true give false. Returns true at once when there
	 * are no jobs or when stopped is seen. Also returns true when a job reports its user deleted,
	 * after stopping and clearing every job and setting stopByDelete.
	 */
	public final boolean checkAllBackupSets(SimpleFileTableEntry item)
	{
		boolean completed = true;

		if (backupSets == null || backupSets.size() == 0)
			return completed;

		for (int i = 0; backupSets != null && i < backupSets.size(); i++)
		{
			if (stopped)
				return true;

			CdpBackupJob job = (CdpBackupJob) backupSets.get(i);

			if (job.isUserDeleted())
			{
				stopAndClearBackupSets();
				stopByDelete = true;
				return true;
			}

			if (!job.uploadItem(item))
				completed = false;
		}

		return completed;
	}

	/**
	 * Aborts and then ends every job, and leaves stopped unchanged, so startCdp can still rebuild
	 * the jobs later.
	 */
	public final void resumeBackupSets()
	{
		for (int i = 0; backupSets != null && i < backupSets.size(); i++)
		{
			CdpBackupJob job = (CdpBackupJob) backupSets.get(i);
			job.abort();
			job.endBackup();
		}
	}

	/**
	 * Sets stopped first, then for each job interrupts it as a system stop. It polls endBackup
	 * every 5 seconds until that returns true, so it blocks for as long as any job takes to end.
	 */
	public final void stopAllBackupSets()
	{
		stopped = true;
		CdpBackupJob job;

		for (int i = 0; backupSets != null && i < backupSets.size(); i++)
		{
			job = (CdpBackupJob) backupSets.get(i);
			logger.write(timestamp() + "[info] Stop Continuous Data Protection for BackupSet: '" + job.getJobConfig().getSessionId() + "'");
			
			job.interruptBySystem();

			while (!job.endBackup())
			{
				try { Thread.sleep(5000); }
				catch (Exception e) { }
			}
		}

		logger.write(timestamp() + "[info] Stop Continuous Data Protection for User: '" + user.getConfigStore().getId() + "', Home: '" + home + "'");
	}

	/**
	 * Like stopAllBackupSets, but the interrupt comes from the scheduler and endBackup is called
	 * once, without waiting for it to succeed.
	 */
	public final void suspendBackupSets()
	{
		stopped = true;
		CdpBackupJob job;

		for (int i = 0; backupSets != null && i < backupSets.size(); i++)
		{
			job = (CdpBackupJob) backupSets.get(i);
			job.interruptByScheduler();
			job.endBackup();
		}
	}

	/**
	 * Same as suspendBackupSets, except that the interrupt is attributed to the user.
	 */
	public final void shutdownBackupSets()
	{
		stopped = true;
		CdpBackupJob job;

		for (int i = 0; backupSets != null && i < backupSets.size(); i++)
		{
			job = (CdpBackupJob) backupSets.get(i);
			job.interruptByUser();
			job.endBackup();
		}
	}

	/**
	 * True when any job's isSelected accepts the session id.
	 */
	public final boolean hasBackupSet(String sid)
	{
		if (backupSets == null || backupSets.size() == 0)
			return false;

		for (int i = 0; backupSets != null && i < backupSets.size(); i++)
		{
			CdpBackupJob job = (CdpBackupJob) backupSets.get(i);
			if (job.isSelected(sid))
				return true;
		}

		return false;
	}
	
	/**
	 * Formats local time as "[yyyy/MM/dd HH:mm:ss] " with zero padding. Calendar months start at
	 * zero, hence the +1; for example, 9:07:03 becomes 09:07:03.
	 */
	private final String timestamp()
	{
		Calendar c = Calendar.getInstance();
		int y = c.get(Calendar.YEAR);
		int m = c.get(Calendar.MONTH) + 1;
		int d = c.get(Calendar.DATE);
		int hh = c.get(Calendar.HOUR_OF_DAY);
		int mm = c.get(Calendar.MINUTE);
		int ss = c.get(Calendar.SECOND);

		StringBuffer buf = new StringBuffer();
		buf.append("[").append(Integer.toString(y)).append("/");
		buf.append(m < 10 ? "0" : "").append(Integer.toString(m)).append("/");
		buf.append(d < 10 ? "0" : "").append(Integer.toString(d));
		buf.append(" ");
		buf.append(hh < 10 ? "0" : "").append(Integer.toString(hh)).append(":");
		buf.append(mm < 10 ? "0" : "").append(Integer.toString(mm)).append(":");
		buf.append(ss < 10 ? "0" : "").append(Integer.toString(ss));
		buf.append("] ");
		return buf.toString();
	}

	/**
	 * Returns without work once stopped. If the user's module is disabled, it ends and clears any
	 * running jobs. Otherwise it builds a new list: each CDP-enabled set either takes over the
	 * running job with the same session id, updating it, or gets a new job. Sets that are not
	 * enabled are only logged, and an empty or "?" description is reported differently from
	 * another host name.
	 */
	public final void startCdp()
	{
		if (stopped)
			return;

		BackupSet bset;
		int i;
		CdpBackupJob job;

		enabled = user.getSessionInfo().isCdpModuleEnabled();
		if (!enabled)
		{
			if (backupSets.isEmpty())
			{
				logger.write(timestamp() + "[info] Cannot start Continuous Data Protection for User: '" + user.getConfigStore().getId() + "', Home: '" + home + "' reason= Continuous Data Protection module is disabled");
			}
			else
			{
				logger.write(timestamp() + "[warn] User '" + user.getConfigStore().getId() + "', Home:'" + user.getDataDir() + "' does not enable Continuous Data Protection module, all BackupSet will be terminated");
				removeBackupSets();
			}

			return;
		}

		ArrayList bsets = user.getSessionInfo().getBackupSets();
		ArrayList newJobs = new ArrayList();

		for (i = 0; bsets != null && i < bsets.size(); i++)
		{
			bset = (BackupSet) bsets.get(i);
			
			if (bset.isCdpEnabled())
			{
				try 
				{
					// Taking the matching job out of the old list keeps removeBackupSets below
					// from ending it.
					job = detachBackupSet(bset);
					if (job != null)
					{
						job.updateContext(user, bset);
						logger.write(timestamp() + "[info] Reload Continuous Data Protection for BackupSet:' " + bset.getSessionId() + "'");
					}
					else
					{
						job = new CdpBackupJob(user, bset);
						logger.write(timestamp() + "[info] Start Continuous Data Protection for BackupSet: '" + bset.getSessionId() + "'");
					}
					
					if (!newJobs.contains(job))
						newJobs.add(job);
				}
				catch (Exception e)
				{
					System.out.println(e.getMessage());
				}
			}
			else if ("".equals(bset.getDescriptionText()) || "?".equals(bset.getDescriptionText()))
			{
				logger.write(timestamp() + "[info] BackupSet '" + bset.getSessionId() + "' not run on this computer because CDP host variable does not set.");
			}
			else
			{
				logger.write(timestamp() + "[info] BackupSet '" + bset.getSessionId() + "' not run on this computer because CDP host variable is set to '" + bset.getDescriptionText() + "' instead of '" + PlatformFlags.getCdpHost() + "'");
			}
		}

		//Clear obsolete backup sets
		removeBackupSets();
		// The rebuilt list replaces the old one only after every job left in the old list has been
		// ended.
		backupSets = newJobs;
	}

	/**
	 * Loads the session info from the profile file and reloads the config. Load errors are logged,
	 * not thrown, but opening the file can throw. lastModified is recorded even when loading
	 * failed.
	 */
	public final void reloadProfile()
		throws IOException
	{
		logger.write(timestamp() + "[info] Reload Profile for user '" + user.getConfigStore().getId() + "', Home: '" + user.getDataDir() + "'");

		InputStream in = new ProfileInputStream( new FileInputStream(profileFile));
		try
		{
			user.getSessionInfo().loadProfile(in);
            user.reload();
		}
		catch (Exception e)
		{
			logger.write(timestamp() + "[erro] " + e.getMessage());
		}
		finally
		{
			in.close();
		}
		
		lastModified = profileFile.lastModified();
	}

	/**
	 * Retries fetching the profile until it succeeds or stopped is set. A LoginException is logged
	 * and rethrown at once, while any other Throwable is retried. On success it records the
	 * profile file's modification time.
	 */
	public final void loadProfileFromServer()
		throws LoginException
	{
		final int RETRY_INTERVAL = 300;

		while (!stopped)
		{
			try
			{
				logger.write(timestamp() + "[info] Loading profile from server User: '" + user.getConfigStore().getId() + "', Home: '" + home + "'");
				new ProfileFetchTask(user).fetchProfile();

				lastModified = profileFile.lastModified();
				logger.write(timestamp() + "[info] Starting Continuous Data Protection for User: '" + user.getConfigStore().getId() + "', Home: '" + home + "'"); 
				break;
			}
			catch (LoginException e)
			{
				logger.write(timestamp() + "[info] Unable to load User Home: '" + home + "' reason: " + e.getMessage());
				throw e;
			}
			catch (Throwable e)
			{
				e.printStackTrace();
				logger.write(timestamp() + "[info] Cannot load profile from server. User: '" + user.getConfigStore().getId() + "', Home: '" + home + "'" + " Retry in " + Long.toString(RETRY_INTERVAL) + " seconds ...");

				// 300 * 1000 = 300000 ms, that is five minutes; an interrupt only ends the sleep
				// early.
				try { Thread.sleep(RETRY_INTERVAL * 1000); } catch (Exception e2) {}
			}
		}
	}

	/**
	 * Interrupts each job as a system stop, ends and logs it, then empties the list in place,
	 * holding the list's monitor as detachBackupSet does.
	 */
	private final void removeBackupSets()
	{
		CdpBackupJob job;
		synchronized (backupSets)
		{
			for (int i = 0; backupSets != null && i < backupSets.size(); i++)
			{
				job = (CdpBackupJob) backupSets.get(i);

				job.interruptBySystem();
				job.endBackup();

				logger.write(timestamp() + "[info] Remove Continuous Data Protection for BackupSet:'" + job.getJobConfig().getSessionId() + "'");
			}
			backupSets.clear();
		}
	}

	/**
	 * Removes and returns the first job whose session id equals the set's, or null when none
	 * matches.
	 */
	private final CdpBackupJob detachBackupSet(BackupSet bset)
	{
		CdpBackupJob job;
		synchronized (backupSets)
		{
			for (int i = 0; backupSets != null && i < backupSets.size(); i++)
			{
				job = (CdpBackupJob) backupSets.get(i);

				if (job.getJobConfig().getSessionId().equals(bset.getSessionId()))
				{
					backupSets.remove(i);
					return job;
				}
			}

			return null;
		}
	}

	/**
	 * Calls stopForDeletedUser on each job and then empties the list; unlike removeBackupSets it
	 * never calls endBackup.
	 */
	private final void stopAndClearBackupSets()
	{
		for (int i = 0; backupSets != null && i < backupSets.size(); i++)
		{
			((CdpBackupJob) backupSets.get(i)).stopForDeletedUser();
		}
		backupSets.clear();
	}

	public final boolean isStopByDelete()
	{
		return stopByDelete;
	}
}
