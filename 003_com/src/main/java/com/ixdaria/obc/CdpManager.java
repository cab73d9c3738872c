/*
 * Runs continuous data protection for one user's backup sets. The constructor makes sure the home
 * directory exists and blocks in loadProfile until the profile arrives. startCdpSets then builds
 * one CdpSetHandler per backup set whose CDP host is enabled, and a FileWatcherThread given this
 * manager is started. The handlers live in cdpSets. isAllReady, runAll and the stop, pause and
 * resume calls walk that list, while the public stopped flag makes loading, restarting and
 * readiness checks give up early.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;

public class CdpManager
{
	/**
	 * Relative path, resolved against homeDir in the constructor.
	 */
	private static final String profilePath = new StringBuffer().append("config").append(File.separator).append("Profile.sys").toString();
	private File homeDir;
	private File profileFile;
	private BackupContext user;
	private RotatingLogWriter logger;
	/**
	 * lastModified time of profileFile when the profile was last loaded; 0 until then.
	 */
	private long profileModified = 0L;

	/**
	 * Created with the object but started only at the end of the constructor, after loadProfile
	 * and startCdpSets, so it never starts if loadProfile throws.
	 */
	private Thread worker = new FileWatcherThread(CdpManager.this, "[Thread][CDPUpload]");
	private ArrayList cdpSets = new ArrayList();
	/**
	 * Once true, loadProfile stops retrying, startCdpSets does nothing and isAllReady returns true
	 * at once.
	 */
	public boolean stopped = false;

	private boolean cdpEnabled = false;
	private boolean aborted = false;

	public CdpManager(BackupContext user, RotatingLogWriter logger) throws LoginException
	{
		this.user = user;
		this.homeDir = user.getHomeDir();
		this.logger = logger;

		// A missing home directory is created, and a failing chmod is ignored so construction
		// carries on.
		if (!homeDir.exists())
		{
			FileUtil.createDirs(homeDir, true);
			try
			{
				chmodRecursive(homeDir.getAbsolutePath());
			}
			catch (Exception ex)
			{
			}
		}

		profileFile = new File(homeDir, profilePath);

		loadProfile();
		startCdpSets();
		worker.start();
		if (IdMapping.debugEnabled)
		{
			logger.log(new StringBuffer().append(this.buildLogPrefix()).append("[info] New User : ").append(homeDir).toString());
		}
	}

	public final String getHomePath()
	{
		return homeDir.getAbsolutePath();
	}

	// Opens up the permissions of the given path on Unix-like systems.
	public final void chmodRecursive(String path) throws IOException, InterruptedException
	{
		if (LicenseFlags.IS_UNIX_LIKE || LicenseFlags.IS_MAC)
		{
			String[] commands = { "/bin/chmod", "-R", "777", path };
			Process p = Runtime.getRuntime().exec(commands);
			p.waitFor();
		}
	}

	/**
	 * Returns true when there are no sets, when stopped, or when a handler has terminated; in that
	 * last case all handlers are disposed and aborted is set. Otherwise every handler is asked
	 * even after one says no. With three sets where only the second is not ready, the third is
	 * still asked and the result is false.
	 */
	public final boolean isAllReady(BackupFileRecord item)
	{

		boolean result = true;

		if (cdpSets == null || cdpSets.size() == 0)
		{
			return true;
		}
		for (int i = 0; cdpSets != null && i < cdpSets.size(); i++)
		{
			if (stopped)
			{
				return true;
			}
			CdpSetHandler cdp = (CdpSetHandler) cdpSets.get(i);
			if (cdp.isTerminated())
			{
				disposeAllSets();
				aborted = true;
				return true;
			}

			if (cdp.isReady(item))
			{
			}
			else
			{
				result = false;
			}
		}
		return result;
	}

	/**
	 * Processes each handler in list order on the calling thread; the isIdle result is not used.
	 */
	public final void runAll()
	{
		for (int i = 0; cdpSets != null && i < cdpSets.size(); i++)
		{
			CdpSetHandler cdp = (CdpSetHandler) cdpSets.get(i);
			cdp.process();
			cdp.isIdle();
		}
	}

	/**
	 * Sets are stopped one after another, so this blocks for the sum of each set's time to go
	 * idle, polled every five seconds.
	 */
	public final void stopAll()
	{
		stopped = true;

		for (int i = 0; cdpSets != null && i < cdpSets.size(); i++)
		{
			CdpSetHandler cdp = (CdpSetHandler) cdpSets.get(i);

			logger.log(new StringBuffer().append(this.buildLogPrefix()).append("[info] Stop Continuous Data Protection for BackupSet: '").append(cdp.getBackupSet().getName()).append("'").toString());
			cdp.requestStop();

			// Wait until the set has finished its current work.
			while (!cdp.isIdle())
			{
				try
				{
					Thread.sleep(5 * 1000L);
				}
				catch (Exception ex)
				{
				}
			}
		}
		logger.log(new StringBuffer().append(this.buildLogPrefix()).append("[info] Stop Continuous Data Protection for User: '").append(user.getUserInfo().getLoginName()).append("', Home: '").append(homeDir).append("'").toString());
	}

	/**
	 * Requests a pause without waiting for any set to go idle. Setting stopped also makes
	 * isAllReady return true and startCdpSets do nothing.
	 */
	public final void pauseAll()
	{
		stopped = true;
		for (int i = 0; cdpSets != null && i < cdpSets.size(); i++)
		{
			CdpSetHandler cdp = (CdpSetHandler) cdpSets.get(i);
			cdp.requestPause();
			cdp.isIdle();
		}
	}

	public final void resumeAll()
	{
		stopped = true;
		for (int i = 0; cdpSets != null && i < cdpSets.size(); i++)
		{
			CdpSetHandler cdp = (CdpSetHandler) cdpSets.get(i);
			cdp.requestResume();
			cdp.isIdle();
		}
	}

	public final boolean hasCdpSet(String setName)
	{
		if (cdpSets == null || cdpSets.size() == 0)
		{
			return false;
		}
		for (int i = 0; cdpSets != null && i < cdpSets.size(); i++)
		{
			CdpSetHandler cdp = (CdpSetHandler) cdpSets.get(i);
			if (cdp.matchesBackupSet(setName))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Formats local time as [yyyy/MM/dd HH:mm:ss] plus a space, zero-padding each part below 10.
	 * Calendar months start at 0, hence the +1, so a MONTH of 2 prints as 03.
	 */
	private final String buildLogPrefix()
	{
		StringBuffer logPrefix = new StringBuffer();
		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH) + 1;
		int date = calendar.get(Calendar.DAY_OF_MONTH);
		int hour_of_day = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int second = calendar.get(Calendar.SECOND);
		logPrefix.append("[").append(Integer.toString(year)).append("/").append((month < 10 ? "0" : "")).append(Integer.toString(month)).append("/").append((date < 10 ? "0" : "")).append(Integer.toString(date)).append(" ").append((hour_of_day < 10 ? "0" : "")).append(Integer.toString(hour_of_day)).append(":").append((minute < 10 ? "0" : "")).append(Integer.toString(minute)).append(":").append((second < 10 ? "0" : "")).append(Integer.toString(second)).append("] ");
		return logPrefix.toString();
	}

	/**
	 * Rebuilds cdpSets from the current profile. Each qualifying set either reuses its old handler
	 * through takeCdpSet, which pulls it out of cdpSets, and reloads it, or gets a new one.
	 * Whatever still sits in cdpSets after the loop belongs to sets that no longer qualify, so
	 * removeAllSets stops those before activeSets replaces the list.
	 */
	public final void startCdpSets()
	{
		if (stopped)
		{
			return;
		}

		cdpEnabled = user.getProfile().isCdpEnabled();
		if (!cdpEnabled)
		{
			// With CDP disabled, running handlers are stopped; an empty list only gets a log line.
			if (cdpSets.isEmpty())
			{
				logger.log(new StringBuffer().append(this.buildLogPrefix()).append("[info] Cannot start Continuous Data Protection for User: '").append(user.getUserInfo().getLoginName()).append("', Home: '").append(homeDir).append("' reason= Continuous Data Protection module is disabled").toString());
			}
			else
			{
				logger.log(new StringBuffer().append(this.buildLogPrefix()).append("[warn] User '").append(user.getUserInfo().getLoginName()).append("', Home:'").append(user.getHomeDir()).append("' does not enable Continuous Data Protection module, all BackupSet will be terminated").toString());
				removeAllSets();
			}

			return;
		}
		ArrayList bsSets = user.getProfile().getBackupSets();
		ArrayList activeSets = new ArrayList();
		for (int i = 0; bsSets != null && i < bsSets.size(); i++)
		{
			BackupSet bs = (BackupSet) bsSets.get(i);
			String name = bs.getName();

			if (bs.isCdpHostEnabled())
			{
				try
				{
					// Reuse the running handler of this set if there is one.
					CdpSetHandler cdp = takeCdpSet(bs);

					if (cdp == null)
					{
						cdp = new CdpSetHandler(user, bs);
						logger.log(new StringBuffer().append(this.buildLogPrefix()).append("[info] Start Continuous Data Protection for BackupSet: '").append(name).append("'").toString());
					}
					else
					{
						cdp.reload(user, bs);
						logger.log(new StringBuffer().append(this.buildLogPrefix()).append("[info] Reload Continuous Data Protection for BackupSet:' ").append(bs.getName()).append("'").toString());
					}

					// A handler already collected is not added twice.
					if (!activeSets.contains(cdp))
					{
						activeSets.add(cdp);
					}
					else
					{
						continue;
					}
				}
				catch (Exception ex)
				{
					// A set whose handler cannot be built or reloaded is left out of activeSets.
					System.out.println(ex.getMessage());
					continue;
				}
			}
			else if (!"".equals(bs.getCdpHost()) && !"?".equals(bs.getCdpHost()))
			{
				logger.log(new StringBuffer().append(this.buildLogPrefix()).append("[info] BackupSet '").append(name).append("' not run on this computer because CDP host variable is set to '").append(bs.getCdpHost()).append("' instead of '").append(LicenseFlags.getHostName()).append("'").toString());
			}
			else
			{
				logger.log(new StringBuffer().append(this.buildLogPrefix()).append("[info] BackupSet '").append(name).append("' not run on this computer because CDP host variable does not set.").toString());
			}
		}
		removeAllSets();

		this.cdpSets = activeSets;
	}

	/**
	 * Reads the local profile file through XorInputStream. Load errors are logged rather than
	 * thrown, but failing to open the file throws IOException. profileModified is updated even
	 * when the load failed.
	 */
	public final void reloadProfile() throws java.io.IOException
	{
		logger.log(new StringBuffer().append(this.buildLogPrefix()).append("[info] Reload Profile for user '").append(user.getUserInfo().getLoginName()).append("', Home: '").append(user.getHomeDir()).append("'").toString());

		InputStream in = new XorInputStream(new FileInputStream(profileFile));
		try
		{
			user.getProfile().load(in);
			user.refreshProfile();
		}
		catch (Exception ex)
		{
			logger.log(new StringBuffer().append(this.buildLogPrefix()).append("[erro] ").append(ex.getMessage()).toString());
		}
		finally
		{
			in.close();
		}

		// Remember when the profile was last loaded.
		profileModified = profileFile.lastModified();
	}

	/**
	 * Blocks until ProfileLoader succeeds, retrying every 300 seconds after any error except
	 * LoginException, which is logged and rethrown. stopped is checked only between attempts, and
	 * if it is already true nothing is loaded.
	 */
	public final void loadProfile() throws LoginException
	{
		final long retryTimeout = 300L;
		while (!stopped)
		{
			try
			{
				logger.log(new StringBuffer().append(this.buildLogPrefix()).append("[info] Loading profile from server User: '").append(user.getUserInfo().getLoginName()).append("', Home: '").append(homeDir).append("'").toString());

				new ProfileLoader(user).loadProfile();
				profileModified = profileFile.lastModified();

				logger.log(new StringBuffer().append(this.buildLogPrefix()).append("[info] Starting Continuous Data Protection for User: '").append(user.getUserInfo().getLoginName()).append("', Home: '").append(homeDir).append("'").toString());
				break;
			}
			catch (LoginException le)
			{
				logger.log(new StringBuffer().append(this.buildLogPrefix()).append("[info] Unable to load User Home: '").append(homeDir).append("' reason: ").append(le.getMessage()).toString());
				throw le;
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				logger.log(new StringBuffer().append(this.buildLogPrefix()).append("[info] Cannot load profile from server. User: '").append(user.getUserInfo().getLoginName()).append("', Home: '").append(homeDir).append("'").append(" Retry in ").append(Long.toString(retryTimeout)).append(" seconds ...").toString());
				try
				{
					Thread.sleep(retryTimeout * 1000L);
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	/**
	 * Requests a stop from each handler without waiting for it to go idle, then empties the list.
	 */
	private final void removeAllSets()
	{
		synchronized (cdpSets)
		{
			for (int i = 0; cdpSets != null && i < cdpSets.size(); i++)
			{
				CdpSetHandler cdp = (CdpSetHandler) cdpSets.get(i);

				cdp.requestStop();
				cdp.isIdle();
				logger.log(new StringBuffer().append(this.buildLogPrefix()).append("[info] Remove Continuous Data Protection for BackupSet:'").append(cdp.getBackupSet().getName()).append("'").toString());
			}

			cdpSets.clear();
		}
	}

	/**
	 * Finds a handler by backup set name and removes it from cdpSets, so the removeAllSets at the
	 * end of startCdpSets does not stop it; returns null when none matches.
	 */
	private final CdpSetHandler takeCdpSet(BackupSet set)
	{
		synchronized (cdpSets)
		{
			for (int i = 0; cdpSets != null && i < cdpSets.size(); i++)
			{
				CdpSetHandler cdp = (CdpSetHandler) cdpSets.get(i);
				if (cdp.getBackupSet().getName().equals(set.getName()))
				{
					cdpSets.remove(i);
					return cdp;
				}
			}

			return null;
		}
	}

	/**
	 * Disposes every handler and empties the list, with no stop request first.
	 */
	private final void disposeAllSets()
	{
		for (int i = 0; cdpSets != null && i < cdpSets.size(); i++)
		{
			CdpSetHandler cdpSet = (CdpSetHandler) cdpSets.get(i);
			cdpSet.dispose();
		}
		cdpSets.clear();
	}

	public final boolean getAborted()
	{
		return this.aborted;
	}

	public final boolean hasCdpSets()
	{
		return !cdpSets.isEmpty();
	}
}
