package com.ixdaria.backup;

/**
 * The folder a restore set's files are restored under when the user picked one.
 */
public class TargetSelection
{
	private final String path;

	public TargetSelection(String path)
	{
		this.path = path;
	}

	public String getPath()
	{
		return path;
	}
}
