package com.ixdaria.net;

import java.io.File;

/**
 * What the agent knows of the updates: the latest version the backup server offers, the
 * download and install under way or last done, and a manual request waiting for the
 * UpdateManager thread. Downloads are kept as DATA_DIR/aua/download/VERSION.zip.
 */
public class UpdateState
{
	private SettingsLoader settings;
	private VersionTracker tracker;

	// set by UpdateManager
	volatile boolean checked            = false;
	volatile String  latestVersion      = null;
	volatile boolean critical           = false;
	volatile boolean downloadInProgress = false;
	volatile boolean installInProgress  = false;
	volatile boolean downloadSuccessful = false;
	volatile boolean installSuccessful  = false;
	volatile String  installFailureMessage = "";
	volatile boolean restartRequired    = false;
	volatile boolean stopped            = false;

	/** The version a manual request asks for, null when none is waiting or under way. */
	String  requestVersion = null;
	/** Whether that version is to be installed once downloaded. */
	boolean requestInstall = false;

	public UpdateState(SettingsLoader settings, VersionTracker tracker)
	{
		this.settings = settings;
		this.tracker  = tracker;
	}

	public boolean isUpdateAvailable()
	{
		return latestVersion != null && !latestVersion.equals(settings.getCurrentVersion());
	}

	public boolean isCriticalUpdate()
	{
		return isUpdateAvailable() && critical;
	}

	public boolean isDownloadRequired()
	{
		return isUpdateAvailable() && !getDownloadFile(latestVersion).exists();
	}

	public boolean isInstallRequired()
	{
		return isUpdateAvailable() && getDownloadFile(latestVersion).exists();
	}

	public VersionInfo getOriginalVersionInfo()
	{
		return tracker.getVersionInfo();
	}

	public boolean isDownloadInProgress()
	{
		return downloadInProgress;
	}

	public boolean isInstallInProgress()
	{
		return installInProgress;
	}

	public boolean isDownloadSuccessful()
	{
		return downloadSuccessful;
	}

	public boolean isInstallSuccessful()
	{
		return installSuccessful;
	}

	public String getInstallFailureMessage()
	{
		return installFailureMessage;
	}

	/**
	 * Removes the status message that UpdateManager.notifyStatus left for the clients.
	 */
	public boolean removeMessage()
	{
		File file = getMessageFile();
		file.delete();
		return !file.exists();
	}

	/**
	 * @param fileName a path in APP_HOME
	 */
	public boolean checkFile(String fileName)
	{
		return new File(settings.getPaths().getAppHome(), fileName).exists();
	}

	/**
	 * @param fileName a path in the data folder
	 */
	public boolean checkFileAlt(String fileName)
	{
		return new File(settings.getPaths().getDataDir(), fileName).exists();
	}

	/**
	 * @return whether the server was asked once and nothing is downloading or installing
	 */
	public boolean isReady()
	{
		return checked && !downloadInProgress && !installInProgress;
	}

	/**
	 * @return whether a manual request waits or is under way
	 */
	public synchronized boolean isStateFlagP()
	{
		return requestVersion != null;
	}

	/**
	 * @return whether an update was installed since the agent started, so it must be restarted
	 */
	public boolean isStateFlagR()
	{
		return restartRequired;
	}

	/**
	 * @return whether the UpdateManager was stopped
	 */
	public boolean isStateFlagS()
	{
		return stopped;
	}

	public boolean startManualDownload()
	{
		return isUpdateAvailable() && request(latestVersion, false);
	}

	public boolean startManualInstall()
	{
		return isInstallRequired() && request(latestVersion, true);
	}

	public boolean startManualUpgrade(String version)
	{
		return request(version, true);
	}

	public boolean startManualDowngrade(String version)
	{
		return request(version, true);
	}

	/**
	 * Hands a request to the waiting UpdateManager thread, unless another one is under way.
	 */
	private synchronized boolean request(String version, boolean install)
	{
		if(requestVersion != null || downloadInProgress || installInProgress)
		{
			return false;
		}
		requestVersion = version;
		requestInstall = install;
		notifyAll();
		return true;
	}

	File getDownloadDir()
	{
		return new File(settings.getPaths().getDataDir(), "aua"+File.separator+"download");
	}

	File getDownloadFile(String version)
	{
		return new File(getDownloadDir(), version+".zip");
	}

	File getMessageFile()
	{
		return new File(settings.getPaths().getDataDir(), "aua"+File.separator+"message.txt");
	}
}
