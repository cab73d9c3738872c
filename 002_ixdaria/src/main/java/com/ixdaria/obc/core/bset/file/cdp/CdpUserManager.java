/*
 * Keeps the CDP upload jobs for one user's home in step with that user's profile. The constructor
 * creates the home if needed, loads the profile from the server, builds the job list and starts a
 * CdpProfileWatcher, which re-reads config/Profile.sys whenever its modification time moves.
 * reloadBackupSets rebuilds the list from the profile's FILE sets that have CDP on, reusing the
 * running job of any set with the same name. runBackupSets runs each job for an upload event; when
 * a job reports a user-state stop, it drops all jobs and marks a reload pending. The stop, suspend
 * and terminate methods interrupt the jobs and set stopped, which ends the watcher's loop.
 */
package com.ixdaria.obc.core.bset.file.cdp;

import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.encryptedio.AcbNotSupportedException;
import com.ixdaria.encryptedio.AddOnModulesExceededException;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.ClientTypeException;
import com.ixdaria.encryptedio.CdpUtil;
import com.ixdaria.encryptedio.DecodingInputStream;
import com.ixdaria.obc.FileLogger;
import com.ixdaria.encryptedio.LoginException;
import com.ixdaria.encryptedio.PasswordIncorrectException;
import com.ixdaria.encryptedio.ProfileLoader;
import com.ixdaria.encryptedio.ServerEndpoint;
import com.ixdaria.encryptedio.ServerStoppedException;
import com.ixdaria.encryptedio.UserLockedException;
import com.ixdaria.encryptedio.UserNotExistException;
import com.ixdaria.encryptedio.UserQuotaExceededException;
import com.ixdaria.encryptedio.UserSuspendedException;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.core.idlebkp.IdleBackupNative;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class CdpUserManager
{
	/**
	 * User-state codes passed to CdpUploadJob.stopByStatus through removeSetsByState; they are
	 * compared with ==.
	 */
	public static int STATE_OK = 0;
	public static int STATE_NOT_EXIST = 1;
	public static int STATE_LOCKED = 2;
	public static int STATE_SUSPENDED = 3;

	/**
	 * Created along with the manager but started only at the end of the constructor, after the
	 * first profile load has stored lastModified.
	 */
	private Thread watcher = new CdpProfileWatcher(this, "[Thread][CDPUpload]");

	/**
	 * Relative path, resolved against the user's home in the constructor.
	 */
	private static final String PROFILE_PATH = "config" + File.separator + "Profile.sys";

	// user info
	private File userHome;
	private File profileFile;
	private BackupContext userProfile;
	/**
	 * Copy of the profile after the last successful load; reloadProfile compares the freshly read
	 * user id and name against it to tell whether the same user is still signed in.
	 */
	private BackupContext lastProfile;
	private FileLogger logger;

	// status
	private long lastModified = 0;

	// backup sets
	private ArrayList backupSets = new ArrayList();

	/**
	 * Volatile because the watcher thread reads it in its loop while other threads set it.
	 */
	public volatile boolean stopped = false;
	private boolean cdpEnabled = false;

	/**
	 * Set when the profile file is missing or a job hit a user-state stop; runBackupSets then
	 * reloads from the server first, isActive reports true, and the watcher polls every 60 s
	 * instead of every 5 s.
	 */
	private boolean reloadPending = false;

	// Notification
	private SignalGate notifier = new SignalGate();

	public CdpUserManager(BackupContext up, FileLogger logger)
	throws AcbNotSupportedException,
		AddOnModulesExceededException,
		ClientTypeException,
		PasswordIncorrectException,
		ServerStoppedException,
		UserLockedException,
		UserNotExistException,
		UserQuotaExceededException,
		UserSuspendedException,
		LoginException
	{
		this.userProfile = up;
		this.userHome = up.getHomeDir();
		this.logger = logger;

		// A newly created home is opened to all users on Linux or macOS; a chmod failure is
		// ignored.
		if (!userHome.exists())
		{
			FileOps.createDirectory(userHome, true);
			try { chmodRecursive(userHome.getAbsolutePath()); }
			catch (Exception e) { }
		}
		profileFile = new File(userHome, PROFILE_PATH);
		// The job list is built only if the server load succeeded. A LoginException escapes the
		// constructor; other failures leave the list empty, and the watcher tries again when the
		// file changes.
		if (loadProfileFromServer())
		{
			reloadBackupSets();
		}
		watcher.start();

		if (ObcLog.debug)
		{
			logger.log(getLogPrefix() + "[info] New User : " + userHome);
		}
	}

	public String getHomePath()
	{
		return this.userHome.getAbsolutePath();
	}

	public void chmodRecursive(String src)
	throws IOException, InterruptedException
	{
		if (AppConfig.isLinux || AppConfig.isMac)
		{
			String cmd[] = { "/bin/chmod", "-R", "777", src };
			// Blocks until chmod exits; the exit status is not checked.
			Runtime.getRuntime().exec(cmd).waitFor();
		}
	}

	// return true=ok, false=fail
	public boolean runBackupSets(UploadEvent e)
	{
		boolean flag = true;

		// A pending reload is tried first by calling ProfileLoader directly; on failure it stays
		// pending and the current list is used as it is.
		if (reloadPending) /* reload pending */
		{
			try
			{
				new ProfileLoader(userProfile).load();
				this.lastModified = profileFile.lastModified();
				logger.log(getLogPrefix() + "[info] Re-Start Continuous Data Protection for User: '" + userProfile.getUser().getName() + "', Home: '" + userHome + "'");
				reloadBackupSets();
				reloadPending = false; // reset to false
			}
			catch (Exception er)
			{
				logger.log(getLogPrefix() + "[erro] " + er.getMessage());
			}
		}

		// With no jobs there is nothing that could fail, so the result is true.
		if (this.backupSets == null || this.backupSets.size() == 0)
		{
			return true;
		}

		for (int i = 0; (backupSets != null && i < backupSets.size()); i++)
		{
			if (stopped) return true;

			CdpUploadJob backupSet = (CdpUploadJob)backupSets.get(i);

			// The first job found in a user-state stop makes every job stop with that state, and
			// the method returns true at once, skipping the remaining uploads; the list is rebuilt
			// later through the pending reload.
			if (backupSet.isStopNormal())
			{
				removeSetsByState(CdpUserManager.STATE_NOT_EXIST);
				reloadPending = true; // reload automatically
				return true;
			}
			else if (backupSet.isStopLocked())
			{
				removeSetsByState(CdpUserManager.STATE_LOCKED);
				reloadPending = true; // reload automatically
				return true;
			}
			else if (backupSet.isStopSuspended())
			{
				removeSetsByState(CdpUserManager.STATE_SUSPENDED);
				reloadPending = true; // reload automatically
				return true;
			}

			// One failed upload does not stop the rest; the result is false if any upload returned
			// false.
			if (!backupSet.upload(e))
			{
				flag = false;
			}
		}
		return flag;
	}

	public void reloadBackupSets()
	{
		if (stopped) return;

		// With CDP off for the user, running jobs are stopped and removed; if none are running,
		// only the reason is logged.
		this.cdpEnabled = this.userProfile.getSettings().isCdpEnabled();
		if (!cdpEnabled)
		{
			if (backupSets.isEmpty())
			{
				// Reason="Continuous Data Protection module is disabled"
				logger.log(getLogPrefix() + "[info] Cannot start Continuous Data Protection for User: '"
					+ userProfile.getUser().getName() + "', Home: '" + userHome
					+ "' reason= Continuous Data Protection module is disabled");
			}
			else
			{
				logger.log(
					getLogPrefix()
						+ "[warn] User '"
						+ userProfile.getUser().getName()
						+ "', Home:'"
						+ userProfile.getHomeDir()
						+ "' does not enable Continuous Data Protection module, all BackupSet will be terminated");
				removeAllSets();
			}
			return;
		}

		ArrayList backupSets = userProfile.getSettings().getBackupSets();
		ArrayList newList = new ArrayList();

		for (int i = 0; (backupSets != null && i < backupSets.size()); i++)
		{
			BackupSet bset = (BackupSet)backupSets.get(i);
			String bnamefull = bset.getDisplayName() + " (" + bset.getName() + ")";
			if ("FILE".equals(bset.getType()))
			{
				if (bset.isCdpEnabled())
				{
					try
					{
						// A set that uploads on idle, login or shutdown needs the native idle
						// detector. Without it the set is left out, and because its old job is not
						// taken out of the list, removeAllSets below stops that job.
						boolean isbackupvsinactive = bset.isUploadOnIdle() || bset.isUploadOnLogin() || bset.isUploadOnShutdown();
						if (isbackupvsinactive && !IdleBackupNative.isLoaded())
						{
							String message;
							message = getLogPrefix()
								+ "[info] BackupSet '"
								+ bset.getDisplayName()
								+ " ("
								+ bset.getName()
								+ ")'"
								+ " is excluded from CDP! "
								+ " Reason: this backupset is configured to upload during computer is inactive;"
								+ " but the native code cannot be loaded successfully, therefore cannot detect the activity of computer.";
							logger.log(message);
						}
						else
						{
							// Taking the old job out of the live list keeps removeAllSets below
							// from interrupting it; the job is reconfigured in place and moved to
							// the new list.
							CdpUploadJob backupSet = takeBackupSet(bset);

							if (backupSet != null) // existing
							{
								backupSet.updateConfig(userProfile, bset);
								logger.log(getLogPrefix() + "[info] Reload Continuous Data Protection for BackupSet: '" + bnamefull + "'");
							}
							else
							{
								backupSet = new CdpUploadJob(userProfile, bset);
								logger.log(getLogPrefix() + "[info] Start Continuous Data Protection for BackupSet: '" + bnamefull + "'");
							}

							// Guards against adding the same job twice.
							if (!newList.contains(backupSet))
							{
								newList.add(backupSet);
							}
						}
					}
					catch (Exception e)
					{
						// A failure for one set is logged, and the loop goes on with the next set.
						logger.log(getLogPrefix() + "[erro] BackupSet '" + bnamefull + "' " + e.getMessage());
					}
				}
				else if (CdpUtil.isForOtherHost(bset))
				{
					String host = CdpUtil.getCdpHost(bset);
					// An empty host or "?" counts as no host set.
					if (!"".equals(host) && !"?".equals(host))
					{
						logger.log(
							getLogPrefix()
								+ "[info] BackupSet '"
								+ bnamefull
								+ "' not run on this computer because CDP host variable is set to '"
								+ host
								+ "' instead of '"
								+ AppConfig.getHostName()
								+ "'");
					}
					else
					{
						logger.log(
							getLogPrefix()
								+ "[info] BackupSet '"
								+ bnamefull
								+ "' not run on this computer because CDP host variable does not set.");
					}
				}
			}
		}

		// Under the list lock, jobs left over after the takes above (sets removed or disabled in
		// the profile) are interrupted and dropped, then the new list is installed.
		synchronized(this.backupSets)
		{
			removeAllSets();
			this.backupSets.addAll(newList);
		}
	}

	// This method will end all backup sets
	public void endBackupSets()
	{
		for (int i = 0; (backupSets != null && i < backupSets.size()); i++)
		{
			CdpUploadJob backupSet = (CdpUploadJob)backupSets.get(i);
			logger.log(getLogPrefix() + "[info] End Continuous Data Protection for BackupSet: '" + backupSet.getBackupSet().getName() + "'");
			// Each job is asked to stop and completeJob is called once, without waiting for it to
			// finish, unlike stopBackupSets.
			backupSet.requestStop();
			backupSet.completeJob();
		}
		synchronized(this.backupSets)
		{
			backupSets.clear();
		}
	}

	private ArrayList copyBackupSets()
	{
		synchronized(this.backupSets)
		{
			// The copy lets stop and suspend loop and sleep without holding the list lock.
			return new ArrayList(backupSets);
		}
	}

	// This method will stop all backup sets immediately
	public void stopBackupSets()
	{
		// stopped is set before the signal, so the woken watcher leaves its loop instead of
		// polling again.
		stopped = true;// signal end all threads
		this.notifier.signal(); // raise the flag

		ArrayList sets = copyBackupSets();
		for (int i = 0; i < sets.size(); i++)
		{
			CdpUploadJob backupSet = (CdpUploadJob)sets.get(i);
			logger.log(getLogPrefix() + "[info] Stop Continuous Data Protection for BackupSet: '" + backupSet.getBackupSet().getName() + "'");
			backupSet.interruptBySystem();

			// wait until the backup set has completed
			while (!backupSet.completeJob())
			{
				try
				{
					Thread.sleep(500);
				}
				catch (Exception e)
				{
				}
			}
		}
		logger.log(
			getLogPrefix()
				+ "[info] Stop Continuous Data Protection for User: '"
				+ userProfile.getUser().getName()
				+ "', Home: '"
				+ userHome
				+ "'");
	}

	public void suspendBackupSets()
	{
		// Works like stopBackupSets but interrupts as the scheduler, does not signal the watcher
		// and logs nothing; the watcher exits after its current wait.
		stopped = true;
		ArrayList sets = copyBackupSets();
		for (int i = 0; i < sets.size(); i++)
		{
			CdpUploadJob backupSet = (CdpUploadJob)sets.get(i);
			backupSet.interruptByScheduler();
			while (!backupSet.completeJob())
			{
				try
				{
					Thread.sleep(500);
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	public void terminateBackupSets()
	{
		stopped = true;
		// Walks the live list rather than a copy, interrupting each job as the user and waiting
		// for it to complete.
		for (int i = 0; (backupSets != null && i < backupSets.size()); i++)
		{
			CdpUploadJob backupSet = (CdpUploadJob)backupSets.get(i);
			backupSet.interruptByUser();
			while (!backupSet.completeJob())
			{
				try
				{
					Thread.sleep(500);
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	/**
	 * Builds a local-time stamp in which every field below 10 gets a leading zero, e.g. month 3
	 * gives 03 and second 5 gives 05; Calendar months start at 0, hence the +1.
	 */
	private String getLogPrefix()
	{
		Calendar cal = Calendar.getInstance();

		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);

		StringBuffer sb = new StringBuffer();
		sb .append("[").append(Integer.toString(year))
			.append("/").append((month < 10) ? "0" : "").append(Integer.toString(month))
			.append("/").append((day < 10) ? "0" : "").append(Integer.toString(day))
			.append(" ").append((hour < 10) ? "0" : "").append(Integer.toString(hour))
			.append(":").append((minute < 10) ? "0" : "").append(Integer.toString(minute))
			.append(":").append((second < 10) ? "0" : "").append(Integer.toString(second))
			.append("] ");

		return sb.toString();
	}

	boolean reloadProfile()
	throws IOException
	{
		boolean flag = false;
		// Reads the changed file into the current profile, then compares it with lastProfile to
		// choose between a plain refresh and a new server load.
		logger.log(getLogPrefix() + "[info] Reload Profile for user '" + userProfile.getUser().getName() + "', Home: '" + userProfile.getHomeDir());

		// The stream is opened before the try block, so the finally clause can always close it.
		InputStream in = new DecodingInputStream(new FileInputStream(profileFile));

		try
		{
			userProfile.getSettings().readProfile(in);
			userProfile.reload();

			if (lastProfile == null)
			{
				// No earlier load has succeeded, so the server load is simply tried again.
				flag = loadProfileFromServer();
			}
			else if (!lastProfile.getUser().getId().equals(userProfile.getUser().getId()))
			{
				ServerEndpoint se = lastProfile.getServerEndpoint();
				String username = lastProfile.getUser().getName();
				logger.log(
					getLogPrefix()
						+ "[info] End Continuous Data Protection for User: '"
						+ username
						+ "', Home: '"
						+ userHome
						+ "', Backup Server: '"
						+ se.getHost()
						+ ":"
						+ se.getPort()
						+ "'");
				endBackupSets();
				userProfile.setServerEndpoint(null);
				flag = loadProfileFromServer();
			}
			else if (!lastProfile.getUser().getName().equals(userProfile.getUser().getName()))
			{
				String username = lastProfile.getUser().getName();
				logger.log(getLogPrefix() + "[info] End Continuous Data Protection for User: '" + username + "', Home: '" + userHome + "'");
				// Same id but a new name: a fresh BackupContext is built from the old root and
				// home directories before the server load.
				userProfile = new BackupContext(lastProfile.getRootDir().getAbsolutePath(), lastProfile.getHomeDir().getAbsolutePath());
				endBackupSets();
				flag = loadProfileFromServer();
			}
			else
			{
				// Same user: only the timestamp is stored so the watcher stops seeing a change,
				// and the watcher then rebuilds the jobs itself.
				this.lastModified = profileFile.lastModified();
				flag = true;
			}

			// Runs after every branch that did not throw, so the next reload compares against this
			// state.
			lastProfile = (BackupContext)userProfile.clone();
		}
		catch (Exception e)
		{
			// Failures are logged and false is returned; if the failure comes before lastModified
			// is updated, the watcher sees the change again on its next poll and retries.
			logger.log(getLogPrefix() + "[erro] " + e.getMessage());
		}
		finally
		{
			in.close();
		}

		return flag;
	}

	public boolean loadProfileFromServer()
	throws AcbNotSupportedException,
		AddOnModulesExceededException,
		ClientTypeException,
		PasswordIncorrectException,
		ServerStoppedException,
		UserLockedException,
		UserNotExistException,
		UserQuotaExceededException,
		UserSuspendedException,
		LoginException
	{
		boolean flag = false;

		try
		{
			logger.log(getLogPrefix() + "[info] Loading profile from server User: '" + userProfile.getUser().getName() + "', Home: '" + userHome + "'");
			// On success the file timestamp and a copy of the profile are stored as the baseline
			// for the watcher and for reloadProfile.
			new ProfileLoader(userProfile).load();
			this.lastModified = profileFile.lastModified();
			lastProfile = (BackupContext)userProfile.clone();
			ServerEndpoint se = userProfile.getServerEndpoint();
			logger.log(getLogPrefix()
			            + "[info] Starting Continuous Data Protection for User: '"
			            + userProfile.getUser()
			            .getName()
			            + "', Home: '"
			            + userHome
			            + "', Backup Server: '"
			            + se.getHost()
			            + ":"
			            + se.getPort()
			            + "'");
			flag = true;
		}
		catch (LoginException le)
		{
			logger.log(getLogPrefix() + "[info] Unable to load User Home: '" + userHome + "' reason: " + le.getMessage());
			// Login problems are logged and rethrown so the caller sees them.
			throw le;
		}
		catch (Throwable e)
		{
			e.printStackTrace();
			logger.log(getLogPrefix()
			            + "[info] Cannot load profile from server. User: '"
			            + userProfile.getUser().getName()
			            + "', Home: '"
			            + userHome
			            + "'"
			            + " Retry in "
			            + Long.toString(300L)
			            + " seconds ...");
			// Other failures still store the file timestamp, so the watcher waits for the next
			// change instead of retrying on every poll.
			this.lastModified = profileFile.lastModified();
		}
		return flag;
	}

	private void removeAllSets()
	{
		synchronized(this.backupSets)
		{
			for (int i = 0; (backupSets != null && i < backupSets.size()); i++)
			{
				CdpUploadJob backupSet = (CdpUploadJob)backupSets.get(i);
				// Each job is interrupted as by the system and completeJob is called once, without
				// waiting, before the list is cleared.
				backupSet.interruptBySystem();
				backupSet.completeJob();
				logger.log(getLogPrefix() + "[info] Remove Continuous Data Protection for BackupSet:'" + backupSet.getBackupSet().getName() + "'");
			}
			backupSets.clear();
		}
	}

	// removes and returns the running job of the given backup set, or null if none
	private CdpUploadJob takeBackupSet(BackupSet bset)
	{
		synchronized(this.backupSets)
		{
			for (int i = 0; (backupSets != null && i < backupSets.size()); i++)
			{
				CdpUploadJob backupSet = (CdpUploadJob)backupSets.get(i);
				// Jobs are matched by set name; only the first match is removed.
				if (backupSet.getBackupSet().getName().equals(bset.getName()))
				{
					backupSets.remove(i);
					return backupSet;
				}
			}
			return null;
		}
	}

	private void removeSetsByState(int state)
	{
		for (int i = 0; (backupSets != null && i < backupSets.size()); i++)
		{
			CdpUploadJob backupSet = (CdpUploadJob)backupSets.get(i);
			// Any state other than locked or suspended is logged as "User does not exist".
			String reason = "User does not exist";

			if (state == CdpUserManager.STATE_LOCKED)
			{
				reason = "User is locked";
			}
			else if (state == CdpUserManager.STATE_SUSPENDED)
			{
				reason = "User is suspended";
			}

			logger.log(getLogPrefix()
			            + "[info] Remove Continuous Data Protection for BackupSet:'"
			            + backupSet.getBackupSet().getName()
			            + "', Reason="
			            + reason);
			backupSet.stopByStatus(state);
		}
		// The list is cleared only after every job has been given its stop state.
		synchronized(this.backupSets)
		{
			backupSets.clear();
		}
	}

	/**
	 * Whether a CDP set of this user backs the path up.
	 */
	public boolean isPathUpload(String path)
	{
		for (int i = 0; (backupSets != null && i < backupSets.size()); i++)
		{
			// Returns true for the first job whose isExcluded check accepts the path; with no jobs
			// the result is false.
			if (((CdpUploadJob)backupSets.get(i)).isExcluded(path))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The folders the user's CDP sets back up.
	 */
	public ArrayList getSourcePaths()
	{
		ArrayList paths = new ArrayList();
		for (int i = 0; (backupSets != null && i < backupSets.size()); i++)
		{
			// Paths are collected in job order, and duplicates across sets are kept.
			paths.addAll(((CdpUploadJob)backupSets.get(i)).getBackupSet().getSourcePaths());
		}
		return paths;
	}

	public boolean isActive()
	{
		// A pending reload counts as active even when there are no jobs.
		if (this.reloadPending)
		{
			return true;
		}
		else
		{
			return !backupSets.isEmpty();
		}
	}

	/**
	 * Package accessors through which CdpProfileWatcher reads and changes this manager's state.
	 */
	static File getProfileFile(CdpUserManager rhs)
	{
		return rhs.profileFile;
	}

	static long getLastModified(CdpUserManager rhs)
	{
		return rhs.lastModified;
	}

	static boolean isReloadPending(CdpUserManager rhs)
	{
		return rhs.reloadPending;
	}

	static boolean setReloadPending(CdpUserManager rhs, boolean b)
	{
		// Returns the value just set.
		return (rhs.reloadPending = b);
	}

	static String getLogPrefixOf(CdpUserManager rhs)
	{
		return rhs.getLogPrefix();
	}

	static FileLogger getLogger(CdpUserManager rhs)
	{
		return rhs.logger;
	}

	static SignalGate getNotifier(CdpUserManager rhs)
	{
		return rhs.notifier;
	}
}
