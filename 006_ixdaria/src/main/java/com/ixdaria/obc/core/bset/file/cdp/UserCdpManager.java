/*
 * Keeps the continuous-upload jobs of one user home in step with that user's profile. The
 * constructor creates the home if needed, fetches the profile from the server, builds one
 * CdpUploadJob per local backup set and then starts a CdpUploadThread that re-reads the profile
 * file whenever its timestamp changes. An outside caller drives processBackupSets each cycle,
 * which also retries a profile fetch left pending after a missing file or a suspended or locked
 * user. The job list is shared between the watcher thread and callers; the methods that change it
 * synchronize on the list itself. stopAll, pauseAll and haltAll set the stopped flag and wait for
 * every job to stop.
 */
package com.ixdaria.obc.core.bset.file.cdp;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.backup.AppConfig;
import com.ixdaria.backup.ProfileInputStream;
import com.ixdaria.backup.RollingFileLogger;
import com.ixdaria.backup.ProfileManager;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.ProfileLoadException;
import com.ixdaria.backup.BackupSetException;
import com.ixdaria.backup.ServerConnectionException;
import com.ixdaria.backup.AuthenticationException;
import com.ixdaria.backup.LicenseException;
import com.ixdaria.backup.StorageException;
import com.ixdaria.backup.ConfigException;
import com.ixdaria.backup.NoSuchUserException;
import com.ixdaria.backup.ProtocolException;
import com.ixdaria.backup.EncryptionException;
import com.ixdaria.backup.ServerAddress;
import com.ixdaria.obc.core.AppLog;
import com.ixdaria.obc.core.idlebkp.IdleDetector;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class UserCdpManager
{
	/**
	 * Reason codes handed to CdpUploadJob.stopWithState by removeAllWithReason.
	 */
	public static int REASON_UNKNOWN = 0;
	public static int REASON_USER_NOT_EXIST = 1;
	public static int REASON_USER_LOCKED = 2;

	// Thread that watches the profile file for changes
	private Thread uploadThread = new CdpUploadThread(this, "[Thread][CDPUpload]");

	// Profile file path relative to the user home
	private static final String PROFILE_PATH = new StringBuffer().append("config").append(File.separator).append("Profile.sys").toString();

	private com.ixdaria.obc.core.AppContext user = null;
	/**
	 * Clone of the user context taken at the last successful load; reloadProfile compares its user
	 * id with the freshly read one to detect that the home now belongs to another account.
	 */
	private com.ixdaria.obc.core.AppContext loadedUser = null;
	private java.io.File home = null;
	private File profileFile = null;
	private RollingFileLogger logger = null;
	/**
	 * Timestamp of the profile file as last seen; the watcher thread reloads whenever the file's
	 * current timestamp differs from this value.
	 */
	private long profileLastModified = 0;
	/**
	 * Live CdpUploadJob list, also used as the lock object for every change to it.
	 */
	private ArrayList backupSetCdps = new ArrayList();

	/**
	 * Volatile because the watcher thread reads it while other threads set it in stopAll, pauseAll
	 * and haltAll.
	 */
	public volatile boolean stopped = false;
	private boolean cdpEnabled = false;

	/**
	 * True while the profile must be fetched again from the server; processBackupSets retries the
	 * fetch and isActive reports the manager as active meanwhile.
	 */
	private boolean reloadPending = false;

	private Sleeper sleeper = new Sleeper();

	public UserCdpManager(com.ixdaria.obc.core.AppContext user, RollingFileLogger logger) throws BackupSetException, ServerConnectionException, AuthenticationException, LicenseException, StorageException, ConfigException, NoSuchUserException, ProtocolException, EncryptionException
	{
		this.user = user;
		this.home = user.getHome();
		this.logger = logger;

		// A new home is created and, on macOS or Linux, opened up with chmod; chmod failures are
		// ignored so construction still proceeds.
		if(!home.exists())
		{
			FileOps.createDirectory(home, true);
			try
			{
				chmodRecursive(home.getAbsolutePath());
			}
			catch(Exception e)
			{
				// Do nothing
			}
		}

		profileFile = new File(home, PROFILE_PATH);

		// When the fetch fails for any reason other than ProfileLoadException, no jobs are built
		// but the watcher still starts; a ProfileLoadException propagates out of the constructor,
		// so the watcher is never started.
		if(loadProfile())
		{
			reloadBackupSets();
		}

		// Start the thread that watches the profile file
		uploadThread.start();

		if(AppLog.debug)
		{
			logger.log(new StringBuffer().append(buildLogPrefix()).append("[info] New User : ").append(home).toString());
		}
	}

	public String getHome()
	{
		return home.getAbsolutePath();
	}

	/**
	 * Runs chmod -R 777 on the path and blocks until the process exits; on other platforms it does
	 * nothing.
	 */
	public void chmodRecursive(String path) throws IOException, InterruptedException
	{
		if(AppConfig.isMac || AppConfig.isLinux)
		{
			String[] cmd =
			{
				"/bin/chmod", "-R", "777", path
			};
			Runtime.getRuntime().exec(cmd).waitFor();
		}
	}

	/***
	 *
	 * @param context
	 * @return false if any upload failed; true otherwise, also when stopped or when the user is suspended or locked.
	 */
	public boolean processBackupSets(CdpCycleContext context)
	{
		boolean isSuccess = true;
		// Retries the server fetch flagged by the watcher or by a suspended or locked user; if the
		// fetch throws, the flag stays set and the job list stays as it was, so the next cycle
		// tries again.
		if(reloadPending)
		{
			try
			{
				new ProfileManager(user).fetchProfile();

				// Update snapshot timestamp
				profileLastModified = profileFile.lastModified();
				logger.log(new StringBuffer().append(buildLogPrefix()).append("[info] Re-Start Continuous Data Protection for User: '")
						.append(user.getUser().getName()).append("', Home: '").append(home).append("'").toString());
				reloadBackupSets();
				// Cleared only after the fetch and the rebuild both finished without throwing.
				reloadPending = false;
			}
			catch(Exception e)
			{
				logger.log(new StringBuffer().append(buildLogPrefix()).append("[erro] ").append(e.getMessage()).toString());
			}

		}

		// With no jobs, the result is true, so an empty home never counts as a failed cycle.
		if(backupSetCdps == null || backupSetCdps.size() == 0)
		{
			return isSuccess; // Nothing to do
		}

		for(int i = 0; backupSetCdps != null && i < backupSetCdps.size(); i++)
		{
			if(stopped)
			{
				return true; // Immediately jump out of the loop if the CDP have stopped
			}

			CdpUploadJob backupSetCdp = (CdpUploadJob) backupSetCdps.get(i);

			// Drop all jobs and refetch the profile if the user is suspended or locked.
			if(backupSetCdp.isSuspended())
			{
				// The first suspended job ends every job with the user-does-not-exist reason and
				// schedules a refetch; returning true keeps this from counting as a failed upload.
				removeAllWithReason(REASON_USER_NOT_EXIST);
				reloadPending = true;
				return true;
			}
			else if(backupSetCdp.isLocked())
			{
				removeAllWithReason(REASON_USER_LOCKED);
				reloadPending = true;
				return true;
			}

			// Return the upload result to determine the run status
			if(!backupSetCdp.upload(context))
			{
				// A failed upload does not stop the loop; the remaining jobs still upload and only
				// the overall result becomes false.
				isSuccess = false;
			}
		}

		return isSuccess;
	}

	/**
	 * Rebuilds the CdpUploadJobs from the current profile, reusing the existing job of the same BackupSet
	 * and removing the rest.
	 */
	public void reloadBackupSets()
	{
		// Once stopped, the job list is left untouched so a late reload cannot restart jobs.
		if(stopped)
		{
			return;
		}

		// End all BackupSets if CDP has been disabled in the profile
		cdpEnabled = user.getProfile().isCdpEnabled();
		// With the CDP module disabled, an empty list only produces a log line; otherwise every
		// running job is stopped and removed.
		if(!cdpEnabled)
		{
			if(backupSetCdps.isEmpty())
			{
				logger.log(new StringBuffer().append(buildLogPrefix()).append("[info] Cannot start Continuous Data Protection for User: '").append(user.getUser().getName()).append("', Home: '").append(home).append("'").append(" reason= Continuous Data Protection module is disabled").toString());				
			}
			else
			{
				logger.log(new StringBuffer().append(buildLogPrefix()).append("[warn] User '").append(user.getUser().getName()).append("', Home:'").append(user.getHome()).append("' does not enable Continuous Data Protection module, all BackupSet will be terminated").toString());
				removeAllBackupSets();
			}
			return;
		}

		ArrayList backupSets = user.getProfile().getBackupSets();
		// New job list built from the profile; it replaces the live list only at the end, under
		// the lock.
		ArrayList existingBackupSetCdps = new ArrayList();

		for(int i = 0; backupSets != null && i < backupSets.size(); i++)
		{

			BackupSet backupSet = (BackupSet) backupSets.get(i);
			String sessionId = backupSet.getSessionId();

			// Start CdpUploadJob only for BackupSets that run on this computer
			if(backupSet.isLocalOnly())
			{
				try
				{
					// Sets that upload only while the computer is idle are skipped when idle
					// detection is unavailable; a job for such a set that was running before is
					// not detached and is therefore stopped by the final removeAllBackupSets.
					boolean isNeedRunAtIdle = backupSet.isNotifyEnabled() || backupSet.isVerifyEnabled() || backupSet.isRetryEnabled();

					if(isNeedRunAtIdle && !IdleDetector.canDetect())
					{
						String msg = new StringBuffer().append(buildLogPrefix()).append("[info] BackupSet '")
								.append(backupSet.getLabel()).append(" (").append(backupSet.getSessionId()).append(")'")
								.append(" is excluded from CDP! ")
								.append(" Reason: this backupset is configured to upload during computer is inactive;")
								.append(" but the native code cannot be loaded successfully, therefore cannot detect the "
										+ "activity of computer.").toString();
						logger.log(msg);
						continue;
					}

					CdpUploadJob backupSetCdp = null;
					// Taking the matching job out of the live list keeps it from being stopped by
					// removeAllBackupSets below, so it keeps running with the updated
					// configuration instead of being recreated.
					backupSetCdp = this.detachBackupSet(backupSet);

					if(backupSetCdp != null)
					{
						backupSetCdp.updateConfig(user, backupSet);
						logger.log(new StringBuffer().append(buildLogPrefix()).append("[info] Reload Continuous Data Protection for BackupSet:' ").append(backupSet.getSessionId()).append("'").toString());
					}
					else
					{
						backupSetCdp = new CdpUploadJob(user, backupSet);
						logger.log(new StringBuffer().append(buildLogPrefix()).append("[info] Start Continuous Data Protection for BackupSet: '").append(sessionId).append("'").toString());
					}

					// Guards against adding the same job object twice to the new list.
					if(!existingBackupSetCdps.contains(backupSetCdp))
					{
						existingBackupSetCdps.add(backupSetCdp);
					}
				}
				catch(Exception e3)
				{
					// A set whose job cannot be set up is logged and left out of the new list.
					logger.log(new StringBuffer().append(buildLogPrefix()).append("[erro] BackupSet '").append(sessionId).append("' ").append(e3.getMessage()).toString());
				}

			}
			else
			{
				// An empty or "?" host alias is reported as the host not being set; any other
				// alias names a different computer.
				if("".equals(backupSet.getHostAlias()) || "?".equals(backupSet.getHostAlias()))
				{
					logger.log(new StringBuffer().append(buildLogPrefix()).append("[info] BackupSet '").append(sessionId).append("' not run on this computer because CDP host variable does not set.").toString());                    	
				}
				else
				{
					logger.log(new StringBuffer().append(buildLogPrefix()).append("[info] BackupSet '").append(sessionId).append("' not run on this computer because CDP host variable is set to '").append(backupSet.getHostAlias()).append("' instead of '").append(AppConfig.getHostName()).append("'").toString());
				}
			}

		}
		// Whatever is still in the live list belongs to sets that vanished or no longer run here,
		// so it is stopped before the new list is installed. Example: live {A,B}, profile {A,C}: A
		// is reused, C is created, B is stopped, giving {A,C}.
		synchronized(backupSetCdps)
		{
			removeAllBackupSets();
			backupSetCdps.addAll(existingBackupSetCdps);
		}
	}

	/**
	 * Requests and starts a stop for each job without waiting for it to finish, then empties the
	 * list; reloadProfile calls this when the home switches to another user.
	 */
	public void endAllBackupSets()
	{
		for(int i = 0; backupSetCdps != null && i < backupSetCdps.size(); i++)
		{
			CdpUploadJob backupSetCdp = (CdpUploadJob) backupSetCdps.get(i);

			logger.log(new StringBuffer().append(buildLogPrefix()).append("[info] End Continuous Data Protection for BackupSet: '").append(backupSetCdp.getJobInfo().getSessionId()).append("'").toString());
			backupSetCdp.requestStop();
			backupSetCdp.stop();
		}

		synchronized(backupSetCdps)
		{
			backupSetCdps.clear();
		}
	}

	/**
	 * Copies the list under the lock so the stop loops below iterate over a stable list while they
	 * wait.
	 */
	private ArrayList snapshotBackupSetCdps()
	{
		synchronized(backupSetCdps)
		{
			return new ArrayList(backupSetCdps);
		}
	}

	/**
	 * Sets the stopped flag so the watcher loop ends and reloads become no-ops, wakes the
	 * watcher's sleeper, then interrupts each job as a system stop and polls every 500 ms until
	 * its stop call returns true; the jobs stay in the list.
	 */
	public void stopAll()
	{
		stopped = true;
		sleeper.wake();

		ArrayList jobs = snapshotBackupSetCdps();
		for(int i = 0; i < jobs.size(); i++)
		{
			CdpUploadJob backupSetCdp = (CdpUploadJob) jobs.get(i);

			logger.log(new StringBuffer().append(buildLogPrefix()).append("[info] Stop Continuous Data Protection for BackupSet: '").append(backupSetCdp.getJobInfo().getSessionId()).append("'").toString());
			backupSetCdp.interruptBySystem();
			while(!backupSetCdp.stop())
			{
				try
				{
					Thread.sleep(500L);
				}
				catch(Exception e)
				{

				}
			}
		}

		logger.log(new StringBuffer().append(buildLogPrefix()).append("[info] Stop Continuous Data Protection for User: '").append(user.getUser().getName()).append("', Home: '").append(home).append("'").toString());
	}

	/**
	 * Like stopAll, but jobs are interrupted as a scheduler stop, the watcher's sleeper is not
	 * woken and nothing is logged.
	 */
	public void pauseAll()
	{
		stopped = true;
		ArrayList jobs = snapshotBackupSetCdps();
		for(int i = 0; i < jobs.size(); i++)
		{
			CdpUploadJob backupSetCdp = (CdpUploadJob) jobs.get(i);
			backupSetCdp.interruptByScheduler();
			while(!backupSetCdp.stop())
			{
				try
				{
					Thread.sleep(500L);
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	/**
	 * Interrupts each job as a user stop and waits in 500 ms steps, iterating the live list rather
	 * than a snapshot.
	 */
	public void haltAll()
	{
		stopped = true;
		for(int i = 0; backupSetCdps != null && i < backupSetCdps.size(); i++)
		{
			CdpUploadJob backupSetCdp = (CdpUploadJob) backupSetCdps.get(i);
			backupSetCdp.interruptByUser();
			while(!backupSetCdp.stop())
			{
				try
				{
					Thread.sleep(500L);
				}
				catch(Exception e)
				{
				}
			}
		}
	}

	/**
	 * True as soon as one job reports the path as inside its source; false when there are no jobs.
	 */
	public boolean matchesBackupSet(String path)
	{
		if(backupSetCdps == null || backupSetCdps.size() == 0)
		{
			return false;
		}

		boolean affected = false;
		for(int i = 0; backupSetCdps != null && i < backupSetCdps.size(); i++)
		{
			CdpUploadJob backupSetCdp = (CdpUploadJob) backupSetCdps.get(i);
			if(backupSetCdp.isPathInSource(path))
			{
				affected = true;
				break;
			}
		}

		return affected;
	}

	/**
	 * Builds a "[yyyy/MM/dd HH:mm:ss] " prefix from the local clock, zero-padding each field below
	 * 10; the month gets 1 added because Calendar months start at 0, so index 2 prints as "03".
	 */
	private String buildLogPrefix()
	{
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int date = calendar.get(Calendar.DATE);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);

		return new StringBuffer().append("[").append(Integer.toString(year)).append("/").append(month < 10 ? "0" : "").append(Integer.toString(month)).append("/").append(date < 10 ? "0" : "").append(Integer.toString(date)).append(" ").append(hour < 10 ? "0" : "").append(Integer.toString(hour)).append(":").append(minute < 10 ? "0" : "").append(Integer.toString(minute)).append(":").append(second < 10 ? "0" : "").append(Integer.toString(second)).append("] ").toString();
	}

	/**
	 * Called by the watcher after the file's timestamp changed: parses the local file into the
	 * user's profile, then decides whether a server fetch is needed. Errors after the file is
	 * opened are logged and give false; the watcher rebuilds the jobs either way.
	 */
	boolean reloadProfile() throws IOException
	{
		boolean isLoaded = false;
		logger.log(new StringBuffer().append(buildLogPrefix()).append("[info] Reload Profile for user '").append(user.getUser().getName()).append("', Home: '").append(user.getHome()).toString());

		// Opening the stream sits outside the try, so a missing or unreadable file throws
		// IOException to the watcher, which logs it.
		InputStream in = new ProfileInputStream(new FileInputStream(profileFile));

		try
		{
			user.getProfile().load(in);
			user.refresh();

			// No earlier successful load, so the full server fetch in loadProfile runs.
			if(loadedUser == null)
			{
				isLoaded = loadProfile();
			}
			else if(!loadedUser.getUser().getId().equals(user.getUser().getId()))
			{
				ServerAddress address = loadedUser.getServerAddress();
				String userName = loadedUser.getUser().getName();
				logger.log(new StringBuffer().append(buildLogPrefix()).append("[info] End Continuous Data Protection for User: '").append(userName).append("', Home: '").append(home).append("', Backup Server: '").append(address.getHost()).append(":").append(address.getPort()).append("'").toString());
				endAllBackupSets();
				user.setServerAddress((ServerAddress) null);

				isLoaded = loadProfile();
			}
			else
			{
				// Update snapshot timestamp
				profileLastModified = profileFile.lastModified();
				isLoaded = true;
			}

			// Records the state just loaded for the next user-id comparison; an exception before
			// this line leaves the timestamp unchanged, so the watcher retries on its next poll.
			loadedUser = (com.ixdaria.obc.core.AppContext) user.clone();
		}
		catch(Exception e)
		{
			logger.log(new StringBuffer().append(buildLogPrefix()).append("[erro] ").append(e.getMessage()).toString());
		}
		finally
		{
			in.close();
		}

		return isLoaded;
	}

	/**
	 * Fetches the profile from the server through ProfileManager; on success it records the file
	 * timestamp and a clone of the user, logs the server address and returns true.
	 */
	public boolean loadProfile() throws BackupSetException, ServerConnectionException, AuthenticationException, LicenseException, StorageException, ConfigException, NoSuchUserException, ProtocolException, EncryptionException
	{
		boolean loadSuccess = false;
		try
		{
			logger.log(new StringBuffer().append(buildLogPrefix()).append("[info] Loading profile from server User: '").append(user.getUser().getName()).append("', Home: '").append(home).append("'").toString());
			new ProfileManager(user).fetchProfile();

			// Update snapshot timestamp
			profileLastModified = profileFile.lastModified();

			loadedUser = (com.ixdaria.obc.core.AppContext) user.clone();
			ServerAddress address = user.getServerAddress();
			logger.log(new StringBuffer().append(buildLogPrefix()).append("[info] Starting Continuous Data Protection for User: '").append(user.getUser().getName()).append("', Home: '").append(home).append("', Backup Server: '").append(address.getHost()).append(":").append(address.getPort()).append("'").toString());
			loadSuccess = true;
		}
		catch(ProfileLoadException e)
		{
			logger.log(new StringBuffer().append(buildLogPrefix()).append("[info] Unable to load User Home: '").append(home).append("' reason: ").append(e.getMessage()).toString());
			// A ProfileLoadException is logged and rethrown to the caller instead of being
			// absorbed.
			throw e;
		}
		catch(Throwable t)
		{
			// Any other failure returns false, but the timestamp is still recorded so the watcher
			// does not re-fetch until the file changes again.
			t.printStackTrace();
			logger.log(new StringBuffer().append(buildLogPrefix()).append("[info] Cannot load profile from server. User: '").append(user.getUser().getName()).append("', Home: '").append(home).append("'").append(" Retry in ").append(Long.toString(300l)).append(" seconds ...").toString());

			// Update snapshot timestamp
			profileLastModified = profileFile.lastModified();
		}
		return loadSuccess;
	}

	/**
	 * Interrupts and stops each job without waiting for the stop to complete, then empties the
	 * list; reloadBackupSets calls it while already holding this lock, which Java monitors allow.
	 */
	private void removeAllBackupSets()
	{
		// Lock the list while it is being emptied
		synchronized(backupSetCdps)
		{
			for(int i = 0; backupSetCdps != null && i < backupSetCdps.size(); i++)
			{
				CdpUploadJob backupSetCdp = (CdpUploadJob) backupSetCdps.get(i);
				backupSetCdp.interruptBySystem();
				backupSetCdp.stop();
				logger.log(new StringBuffer().append(buildLogPrefix()).append("[info] Remove Continuous Data Protection for BackupSet:'").append(backupSetCdp.getJobInfo().getSessionId()).append("'").toString());
			}
			backupSetCdps.clear();
		}
	}

	/**
	 * Removes and returns the first job whose session id equals the set's, or null when there is
	 * none, so the caller knows whether to reuse a job or create one.
	 */
	private CdpUploadJob detachBackupSet(BackupSet cd)
	{
		CdpUploadJob detachedBackupSet = null;

		// Lock the list while the matching job is taken out of it
		synchronized(backupSetCdps)
		{
			for(int i = 0; backupSetCdps != null && i < backupSetCdps.size(); i++)
			{
				CdpUploadJob backupSetCdp = (CdpUploadJob) backupSetCdps.get(i);
				if(backupSetCdp.getJobInfo().getSessionId().equals(cd.getSessionId()))
				{
					backupSetCdps.remove(i);
					detachedBackupSet = backupSetCdp;
					break;
				}
			}
		}

		return detachedBackupSet;
	}

	/**
	 * Any reason other than REASON_USER_LOCKED is logged as "User does not exist"; each job is
	 * stopped with the given reason before the list is cleared.
	 */
	private void removeAllWithReason(int reason)
	{
		for(int i = 0; backupSetCdps != null && i < backupSetCdps.size(); i++)
		{
			CdpUploadJob backupSetCdp = (CdpUploadJob) backupSetCdps.get(i);

			String stateMsg = "User does not exist";
			if(reason == REASON_USER_LOCKED)
			{
				stateMsg = "User is locked";
			}

			logger.log(new StringBuffer().append(buildLogPrefix()).append("[info] Remove Continuous Data Protection for BackupSet:'").append(backupSetCdp.getJobInfo().getSessionId()).append("'").append(", Reason=").append(stateMsg).toString());
			backupSetCdp.stopWithState(reason);
		}
		synchronized(backupSetCdps)
		{
			backupSetCdps.clear();
		}
	}

	/**
	 * A pending reload counts as active even with no jobs, so the manager is kept while it waits
	 * to refetch the profile.
	 */
	public boolean isActive()
	{
		if(reloadPending)
		{
			return true;
		}
		else
		{
			return !backupSetCdps.isEmpty();
		}
	}

	// Accessors used by CdpUploadThread
	File getProfileFile()
	{
		return profileFile;
	}

	long getProfileLastModified()
	{
		return profileLastModified;
	}

	boolean isReloadPending()
	{
		return reloadPending;
	}

	void setReloadPending(boolean reloadPending)
	{
		this.reloadPending = reloadPending;
	}

	String getLogPrefix()
	{
		return buildLogPrefix();
	}

	RollingFileLogger getLogger()
	{
		return logger;
	}

	Sleeper getSleeper()
	{
		return sleeper;
	}
}
