/*
 * Loads the user config and profile into ProjectInfo, either from the local Profile.sys file under
 * the home directory or from the server, and records the file's modification time so hasChanged
 * can tell whether the file was written since the last load. Each load first reloads the user
 * config. Server loads go through one synchronized method that takes a ProfileLoader or
 * LoginProfileLoader. @SneakyThrows lets the public methods throw checked exceptions without
 * declaring them.
 */
package com.ixdaria.obcs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import lombok.SneakyThrows;

public class LocalProfile
{
	/**
	 * Relative path, resolved against the project home directory in the constructor.
	 */
	private static final String profilePath = ("config" + File.separator + "Profile.sys");

	private ProjectInfo projectInfo;
	private LogWriter logger;
	private File profileFile;
	private long loadedTime;

	public LocalProfile(ProjectInfo projectInfo, LogWriter l)
	{
		this.projectInfo = null;
		this.logger = null;
		this.profileFile = null;
		this.loadedTime = 0;

		this.projectInfo = projectInfo;
		this.logger = l;

		profileFile = new File(projectInfo.getHomeDir(), profilePath);
	}

	public long getLastModified()
	{ return profileFile.lastModified(); }

	public long getLoadedTime()
	{ return loadedTime; }

	/**
	 * Before any load loadedTime is 0, so an existing file reports a change; a missing file gives
	 * lastModified 0 and reports none.
	 */
	public boolean hasChanged()
	{ return (getLastModified() > loadedTime); }

	private void loadConfigFromLocal() throws ConfigLoadException
	{
		String loc = "LocalProfile.loadConfigFromLocal";

		try
		{
			String msg = "Loading configuration file ...";
			logInfo(msg, loc);

			projectInfo.getUserConfig().load();

			logInfo(msg + " Completed", loc);
		}
		catch (Throwable ex)
		{
			String msg = "Error loading configuration file. Reason='";

			// Any failure, including a null projectInfo, becomes a ConfigLoadException with the
			// reason in quotes.
			if (projectInfo == null)
			{ msg += "ProjectInfo is null"; }
			else
			{ msg += ex.getMessage(); }

			msg += "'";

			throw new ConfigLoadException(msg);
		}
	}

	@SneakyThrows
	public void loadFromLocal()
	{
		loadConfigFromLocal();

		String loc = "LocalProfile.loadFromLocal";
		String msg = "Loading profile from profile.sys ...";
		logInfo(msg, loc);

		// Profile.sys is read through ProfileInputStream; the stream is closed in finally and
		// close errors are ignored.
		InputStream in = new ProfileInputStream(new FileInputStream(profileFile));

		try
		{ projectInfo.getUserProfile().load(in); }
		catch (Throwable ex)
		{
			msg = "Error loading profile from profile.sys. Reason='" + ex.getMessage() + "'";
			throw new Exception(msg);
		}
		finally
		{
			try
			{ in.close(); }
			catch (IOException ignore)
			{ }
		}

		// Set only after a successful load, so a failed load leaves loadedTime as it was.
		loadedTime = profileFile.lastModified();

		logInfo(msg + " Completed", loc);
	}

	@SneakyThrows
	private synchronized void doLoadFromServer(ProfileLoader task)
	{
		String loc, msg;

		loadConfigFromLocal();

		loc = "LocalProfile.loadFromServer";
		msg = "Loading profile from server ...";
		logInfo(msg, loc);

		// LoginFailedException passes through unchanged; any other failure is wrapped with the
		// server, login name and PasswordHasher.hash of the password when a user config exists.
		try
		{ task.load(); }
		catch (LoginFailedException e)
		{ throw e; }
		catch (Throwable t)
		{
			if (DebugOptions.enabled)
			{ logError(StackTraceFormatter.format(t), loc); }

			msg = "Error loading profile from server. Reason='" + t.getMessage() + "'";
			UserConfig auth = projectInfo.getUserConfig();

			if (auth != null)
			{
				msg += " Backup Server='";
				msg += auth.getBackupServer();
				msg += "'";

				msg += " Login Name='";
				msg += auth.getLoginName();
				msg += "'";

				msg += " Hashed Password='";
				msg += com.ixdaria.afc.util.PasswordHasher.hash(auth.getPassword());
				msg += "'";
			}

			throw new Exception(msg);
		}

		UserProfile ps = projectInfo.getUserProfile();

		// A profile whose type and owner are both "USER-REMOVED" raises UserNotFoundException,
		// before loadedTime is updated.
		if (ps != null && "USER-REMOVED".equals(ps.getType()) && "USER-REMOVED".equals(ps.getOwner()))
		{ throw new UserNotFoundException("User does not exist."); }

		// Uses the local file's time, so hasChanged compares against Profile.sys after a server
		// load too.
		loadedTime = profileFile.lastModified();

		logInfo(msg + " Completed", loc);
	}

	public void loadFromServer()
	{
		String loc = "LocalProfile.loadFromServer";
		String msg = "Loading profile...";
		logInfo(msg, loc);

		doLoadFromServer(new ProfileLoader(projectInfo));

		logInfo(msg + " Completed", loc);
	}

	public void loginToServer()
	{
		String loc = "LocalProfile.loginToServer";
		String msg = "Logging in to server...";
		logInfo(msg, loc);

		doLoadFromServer(new LoginProfileLoader(projectInfo));

		logInfo(msg + " Completed", loc);
	}

	private void logInfo(String msg, String loc)
	{
		String fullMsg = "";

		// In debug mode the message is prefixed with thread name, thread hash code and location;
		// with no logger it is dropped.
		if (DebugOptions.enabled)
		{ fullMsg += (Thread.currentThread().getName() + "@" + Thread.currentThread().hashCode() + " [" + loc + "] "); }

		fullMsg += msg;

		if (logger != null)
		{ logger.info(fullMsg); }
	}

	private void logError(String msg, String loc)
	{
		String fullMsg = "";

		if (DebugOptions.enabled)
		{ fullMsg += (Thread.currentThread().getName() + "@" + Thread.currentThread().hashCode() + " [" + loc + "] "); }

		fullMsg += msg;

		if (logger != null)
		{ logger.error(fullMsg); }
	}
}
