package com.ixdaria.afc.lotus;

/**
 * One entry of a Notes or Domino data directory listing, as LotusBackupManager builds it from the
 * native listing: the path relative to the data directory, the note type ("$DIR" for a folder),
 * the species (the user's description of the entry), the last modified time and the full path.
 */
public class LotusFile
{
	private String name;

	private String type;

	private String species;

	private long lastModified;

	private String fullPath;

	public LotusFile(String name, String type, String species, long lastModified, String fullPath)
	{
		this.name = name;
		this.type = type;
		this.species = species;
		this.lastModified = lastModified;
		this.fullPath = fullPath;
	}

	/**
	 * Returns the path relative to the data directory, for example "mail\a.nsf".
	 */
	public String getRelativeFilePath()
	{
		return name;
	}

	/**
	 * Returns the last part of the relative path: "a.nsf" for "mail\a.nsf".
	 */
	public String getFileName()
	{
		int idx = Math.max(name.lastIndexOf('\\'), name.lastIndexOf('/'));
		return name.substring(idx + 1);
	}

	/**
	 * Returns the text after the last '.' of the file name without the dot, or "" when it has none.
	 */
	public String getFileExtension()
	{
		String fileName = getFileName();
		int idx = fileName.lastIndexOf('.');
		return idx < 0 ? "" : fileName.substring(idx + 1);
	}

	public String getFullPath()
	{
		return fullPath;
	}

	public String getUserDescription()
	{
		return species;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	public boolean isDir()
	{
		return "$DIR".equals(type);
	}

	/**
	 * The tree sorts its entries by their string form, so this is the file name.
	 */
	public String toString()
	{
		return getFileName();
	}
}
