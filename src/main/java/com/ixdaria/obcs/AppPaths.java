package com.ixdaria.obcs;

import java.io.File;

/**
 * The folders a set's scheduler works with: the application home (bin, jvm, jre32) and the
 * user's data folder passed to the backup it starts.
 */
public class AppPaths
{
	private File homeDir;
	private File dataDir;

	public AppPaths(File homeDir, File dataDir)
	{
		this.homeDir = homeDir;
		this.dataDir = dataDir;
	}

	public File getHomeDir()
	{ return homeDir; }

	public File getDataDir()
	{ return dataDir; }
}
