package com.ixdaria.encryptedio;

/**
 * A file of a guest VM (its .vmx, a disk or another configuration file) under its name, the path
 * it has on the machine that reads it, its path on the VMware host and the id a backup set selects
 * it by. Disks sort by their host path.
 */
public class VmDisk implements Comparable
{
	private String name;

	private String localPath;

	private String path;

	private String diskId;

	public VmDisk(String name, String localPath, String path, String diskId)
	{
		this.name = name;
		this.localPath = localPath;
		this.path = path;
		this.diskId = diskId;
	}

	public String getName()
	{
		return name;
	}

	public String getLocalPath()
	{
		return localPath;
	}

	/**
	 * The host's path, or the id when no host path is known.
	 */
	public String getPath()
	{
		return path == null || "".equals(path) ? diskId : path;
	}

	public String getDiskId()
	{
		return diskId;
	}

	public int compareTo(Object o)
	{
		return getPath().compareTo(((VmDisk) o).getPath());
	}

	public String toString()
	{
		return name;
	}
}
