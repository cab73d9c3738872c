package com.ixdaria.obc.core;

import com.ixdaria.obc.HostInfo;
import com.ixdaria.obc.Platform;
import com.ixdaria.obc.ProfileResponse;
import com.ixdaria.obc.ResourceMessages;
import com.ixdaria.obc.UserInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * One user's home of the client. The application folder lists the homes in home.txt; the home
 * keeps the server settings in config/config.sys, the login in config/key.sys and the profile
 * fetched from the server in config/Profile.sys.
 */
public class ObcHome
{
	private final File appDir;
	private final File homeDir;
	private final Settings settings;
	private final UserInfo user;
	private HostInfo hostInfo;
	private ProfileResponse profile = null;

	public ObcHome(String appDir, String homeDir) throws IOException
	{
		this.appDir = new File(appDir);
		this.homeDir = new File(homeDir);
		settings = new Settings(new File(getConfigDir(), "config.sys"));
		user = new UserInfo(new File(getConfigDir(), "key.sys"));
		// A home with no server yet has no host info.
		String host = settings.get("HOST");
		if (host != null)
		{
			String protocol = settings.get("PROTOCOL") != null ? settings.get("PROTOCOL") : "http";
			String port = settings.get("PORT") != null ? settings.get("PORT") : ("https".equals(protocol) ? "443" : "80");
			hostInfo = new HostInfo(protocol, host, port);
		}
	}

	public File getAppDir()
	{
		return appDir;
	}

	public File getHomeDir()
	{
		return homeDir;
	}

	private File getConfigDir()
	{
		return new File(homeDir, "config");
	}

	public File getProfileFile()
	{
		return new File(getConfigDir(), "Profile.sys");
	}

	public Settings getSettings()
	{
		return settings;
	}

	public UserInfo getUser()
	{
		return user;
	}

	public HostInfo getHostInfo()
	{
		return hostInfo;
	}

	public void setHostInfo(HostInfo hostInfo)
	{
		this.hostInfo = hostInfo;
	}

	/**
	 * In local mode the home talks to the default host only and keeps nothing of the profile.
	 */
	public boolean isLocalMode()
	{
		return "Y".equals(settings.get("LOCAL_MODE"));
	}

	/**
	 * Besides Windows and Mac, the client runs on Linux, Solaris and the BSDs.
	 */
	public boolean isSupported()
	{
		return Platform.IS_LINUX || Platform.IS_SOLARIS || Platform.IS_SUNOS || Platform.IS_FREEBSD || Platform.IS_OPENBSD || Platform.IS_NETBSD;
	}

	public ProfileResponse getProfile()
	{
		return profile;
	}

	public void setProfile(ProfileResponse profile)
	{
		this.profile = profile;
	}

	/**
	 * The messages follow the language of the profile.
	 */
	public void applyProfile(ProfileResponse profile)
	{
		if (profile.getLanguage() != null && profile.getLanguage().length() > 0)
		{
			ResourceMessages.setLocaleByCode(profile.getLanguage());
		}
	}

	/**
	 * The values of config/config.sys (a properties file), read when the home is made and by
	 * reload.
	 */
	public static class Settings
	{
		private final File file;
		private final Properties values = new Properties();

		Settings(File file) throws IOException
		{
			this.file = file;
			reload();
		}

		public void reload() throws IOException
		{
			values.clear();
			if (!file.exists()) return;
			InputStream in = new FileInputStream(file);
			try
			{
				values.load(in);
			}
			finally
			{
				in.close();
			}
		}

		public String get(String key)
		{
			return values.getProperty(key);
		}

		/**
		 * Sent with each file download as its OPTION field.
		 */
		public String getRequestOption()
		{
			return values.getProperty("REQUEST_OPTION", "");
		}
	}
}
