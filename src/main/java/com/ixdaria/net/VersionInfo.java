package com.ixdaria.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * A version number x.x.x.x, as written on the first line of a version file. Its callers read it
 * as getVersion or as getVersionNo.
 */
public class VersionInfo
{
	private String versionNo;

	public VersionInfo(String versionNo)
	{
		this.versionNo = versionNo;
	}

	/**
	 * @throws java.io.FileNotFoundException when the file is missing
	 * @throws SettingsException when its first line is empty
	 */
	public static VersionInfo read(File file) throws IOException, SettingsException
	{
		BufferedReader in = new BufferedReader(new FileReader(file));
		try{
			String line = in.readLine();
			if(line == null || line.trim().length() == 0)
			{
				throw new SettingsException("No version number in "+file);
			}
			return new VersionInfo(line.trim());
		} finally {
			in.close();
		}
	}

	public String getVersion()
	{
		return versionNo;
	}

	public String getVersionNo()
	{
		return versionNo;
	}
}
