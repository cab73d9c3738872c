package com.ixdaria.encryptedio;

/**
 * Where one Hyper-V item goes on restore: its name is the path it was backed up under, its path
 * the place the writer wants it restored to. A file target names the file itself; otherwise the
 * path is the folder that takes everything backed up under the name.
 */
public class RestoreTarget
{
	private final String name;
	private final String path;
	private final boolean file;

	public RestoreTarget(String name, String path, boolean file)
	{
		this.name = name;
		this.path = path;
		this.file = file;
	}

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}
}
