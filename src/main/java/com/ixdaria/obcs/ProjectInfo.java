package com.ixdaria.obcs;

import java.io.File;
import java.io.IOException;

/**
 * One user's home run from one application home: the application folder, the user's settings
 * folder with its config/config.sys and the profile loaded for it.
 */
public class ProjectInfo
{
	private File appDir;
	private File homeDir;
	private UserConfig userConfig;
	private UserProfile userProfile = new UserProfile();
	private JavaSetting javaSetting;

	public ProjectInfo(File appDir, File homeDir) throws IOException
	{
		this.appDir = appDir;
		this.homeDir = homeDir;
		userConfig = new UserConfig(new File(homeDir, "config" + File.separator + "config.sys"));
		javaSetting = new JavaSetting(appDir);
	}

	public File getAppDir()
	{ return appDir; }

	public String getAppPath() throws IOException
	{ return appDir.getCanonicalPath(); }

	public File getHomeDir()
	{ return homeDir; }

	public UserConfig getUserConfig()
	{ return userConfig; }

	public UserProfile getUserProfile()
	{ return userProfile; }

	public JavaSetting getJavaSetting()
	{ return javaSetting; }
}
