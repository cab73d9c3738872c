package com.ixdaria.obc;

public class PathUtil
{
	private PathUtil()
	{}
	
	//in linux, it always start with "/"
	//in windows, it should be drive letter, for ex: C:\, D:\, etc.
	public static final boolean isAbsolutePath(final String path)
	{
		return (path.startsWith("/")|| (path.length() > 1 && (path.charAt(1) == ':')));
	}
	
	public static final String getParentPath(final String path)
	{
		int lastSlash = path.lastIndexOf("/");
		int lastBackslash = findSeparatorIndex(path);
		return path.substring(0, lastSlash > lastBackslash ? lastSlash + 1 : lastBackslash + 1);
	}
	
	private static final int findSeparatorIndex(final String path)
	{
		// A backslash followed by a space escapes the space and is not a
		// separator, so it is skipped and the search goes on before it.
		int endIdx = path.length() - 1;

		while (true)
		{
			int index = path.lastIndexOf("\\", endIdx);

			if (index == -1)
			{
				return -1;
			}

			if (index == path.length() - 1)
			{
				return index;
			}

			if (path.charAt(index + 1) != ' ')
			{
				return index;
			}

			endIdx = index - 1;
			if (endIdx < 0)
			{
				break;
			}
		}

		return -1;
	}
	

	public static final String getFileName(final String path)
	{
		int lastSlash = path.lastIndexOf("/");
		int lastBackslash = findSeparatorIndex(path);
		return path.substring(lastSlash > lastBackslash ? lastSlash + 1
		    : lastBackslash + 1);
	}
}
