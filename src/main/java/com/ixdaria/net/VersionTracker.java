package com.ixdaria.net;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Keeps the version the agent found installed when it first ran (the original version) in
 * DATA_DIR/aua/version.txt, a copy of APP_HOME/version.txt made by resetVersionFile.
 */
public class VersionTracker
{
	/** Set by SettingsLoader.load. */
	static SettingsLoader.Paths paths;

	private VersionInfo versionInfo;

	/**
	 * @throws java.io.FileNotFoundException when the file is missing
	 * @throws SettingsException when it holds no version
	 */
	public void load() throws IOException, SettingsException
	{
		versionInfo = VersionInfo.read(getVersionFile());
	}

	/**
	 * Copies APP_HOME/version.txt over the tracked version file.
	 */
	public static void resetVersionFile() throws IOException
	{
		File file = getVersionFile();
		file.getParentFile().mkdirs();
		Files.copy(new File(paths.getAppHome(), "version.txt").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public VersionInfo getVersionInfo()
	{
		return versionInfo;
	}

	private static File getVersionFile()
	{
		return new File(paths.getDataDir(), "aua"+File.separator+"version.txt");
	}
}
