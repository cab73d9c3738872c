package com.ixdaria.backup;

/**
 * A filter of a backup set's data or metadata: its name, the folder it applies to and the file
 * name pattern it matches.
 */
public class FileRule implements Cloneable
{
	private String name;
	private String path;
	private String pattern;

	public FileRule(String name, String path, String pattern)
	{
		this.name = name;
		this.path = path;
		this.pattern = pattern;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getPath()
	{
		return path;
	}

	public void setPath(String path)
	{
		this.path = path;
	}

	public String getPattern()
	{
		return pattern;
	}

	public void setPattern(String pattern)
	{
		this.pattern = pattern;
	}

	public Object clone()
	{
		return new FileRule(name, path, pattern);
	}

	/** Equal when name, folder and pattern are. */
	public boolean equals(Object obj)
	{
		if (!(obj instanceof FileRule))
			return false;
		FileRule rule = (FileRule) obj;
		return same(name, rule.getName()) && same(path, rule.getPath()) && same(pattern, rule.getPattern());
	}

	public int hashCode()
	{
		return (name == null) ? 0 : name.hashCode();
	}

	private static boolean same(String a, String b)
	{
		return (a == null) ? b == null : a.equals(b);
	}
}
