/*
 * Holds the temp directory choice: the no-argument form uses the default, while the string form
 * selects a specific directory.
 */
package com.ixdaria.backup;

public class TempDirOption
{
	protected boolean useDefault = true;
	protected String tempDir = null;

	public TempDirOption()
	{
	}

	public TempDirOption(String dir)
	{
		useDefault = false;
		tempDir = dir;
	}

	public String getTempDir()
	{
		return tempDir;
	}

	public void setTempDir(String dir)
	{
		tempDir = dir;
	}

	public boolean isUseDefault()
	{
		return useDefault;
	}
}
