/*
 * Builds and parses the sort key used for backed-up files and directories in the search indexes. A
 * key string has the form flag+path+reversed timestamp, with flag "0" for a directory and "1" for
 * a file. The BackupFile constructor fills the fields and then stores the key through toKeyString,
 * while the string and byte paths call parseKey to recover name, path and timestamp from the
 * stored key.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.FileOps;

public class BackupFileKey2 extends IndexKey
{
	private String name;

	private long timestamp;

	private boolean directory = false;

	private boolean hasTimestamp = false;

	private String path;

	public BackupFileKey2()
	{
	}

	public BackupFileKey2(BackupFileKey2 key)
	{
		super(key);
		this.name = key.name;
		this.timestamp = key.timestamp;
		this.directory = key.directory;
		this.hasTimestamp = key.hasTimestamp;
		this.path = key.path;
	}

	public BackupFileKey2(BackupFile bf, String appType)
	{
		path = bf.getFullPath();
		if (bf.getName() != null && bf.getName().length() != 0)
		{
			name = bf.getName();
			if (bf.isDirectory() && "Microsoft Exchange Mail (MAPI)".equals(appType))
			{
				name = com.ixdaria.afc.util.StringUtil.replace(MAPINodes.getUserDisplayName(bf.getFullPath()), BackupFileSearcher.KEY_SEPARATOR, "\\");
				path = com.ixdaria.afc.util.StringUtil.replace(MAPINodes.getUserDisplayName(path), BackupFileSearcher.KEY_SEPARATOR, "\\");
			}
		}
		else
		{
			name = bf.getFullPath();
		}
		timestamp = bf.getTimestamp();
		directory = bf.isDirectory();
		hasTimestamp = bf.hasTimestamp();
		// A directory with no timestamp of its own gets Long.MAX_VALUE, so its key ends in "0".
		if (directory && !hasTimestamp)
			timestamp = Long.MAX_VALUE;
		setKey(toKeyString());
	}

	public BackupFileKey2(String sKey)
	{
		super(sKey);
		parseKey(sKey);
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public String getPath()
	{
		return path;
	}

	@Override
	public int parseBytes(byte[] buf, int iOffset, int iLength)
	{
		int iIdx = super.parseBytes(buf, iOffset, iLength);
		parseKey(super.getKey());
		return iIdx;
	}

	/**
	 * Equal key strings compare as 0. Otherwise keys order by path and then by timestamp, newest
	 * first: this=200 against other=100 gives -1.
	 */
	@Override
	public int compareTo(Object obj)
	{
		BackupFileKey2 other = (BackupFileKey2) obj;
		int result = getKey().compareTo(other.getKey());
		if (result == 0)
			return result;
		int pathResult = path.compareTo(other.getPath());
		if (pathResult != 0)
			return pathResult;
		if (other.getTimestamp() > timestamp)
			return 1;
		if (other.getTimestamp() == timestamp)
			return 0;
		return -1;
	}

	@Override
	public Object clone()
	{
		return new BackupFileKey2(this);
	}

	// key format: directory flag, path and reversed timestamp joined by '+'
	private String toKeyString()
	{
		return (directory ? "0" : "1") + '+' + path + '+' + new Long(Long.MAX_VALUE - timestamp).toString();
	}

	private void parseKey(String sKey)
	{
		// Splitting on the first and the last '+' keeps any '+' inside the path, so "1+a+b+5"
		// yields path "a+b".
		int first = sKey.indexOf('+');
		int last = sKey.lastIndexOf('+');
		directory = sKey.substring(0, first).equals("0");
		path = sKey.substring(first + 1, last);
		name = FileOps.getFileName(path);
		// Undoes the reversal made in toKeyString, so a stored 0 gives back Long.MAX_VALUE.
		timestamp = Long.MAX_VALUE - Long.parseLong(sKey.substring(last + 1));
	}
}
