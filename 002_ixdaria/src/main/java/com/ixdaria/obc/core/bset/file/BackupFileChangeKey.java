/*
 * Builds and compares sort keys for the backup file change table, and converts them to and from
 * bytes. A key built from a task type and a BackupFile holds three things: the upper-cased file
 * name, a directory level taken from the separators in the full path, and the full path's CRC-32
 * narrowed to an int. compareTo orders keys by task type ordinal, then level, then name, then
 * hash. The static low and high factories build bounds that sort before or after the real keys of
 * one type, or of one level and name, so a range search can span them.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.util.ByteUtil;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.BinaryRecord;
import com.ixdaria.encryptedio.FileTaskType;
import com.ixdaria.encryptedio.OrderedKey;

import java.io.UnsupportedEncodingException;

/**
 * <b>Description:</b><br>
 * Key of the backup file change table.
 * Keys are ordered by:<br>
 * <ul>
 * <li>Task type
 * <li>DirLevel
 * <li>File name
 * <li>Hash of the full path
 * </ul> 
 * The DirLevel is the number of separators in the full path, or 2047 minus
 * that number for the task types whose deepest entries come first.<br>
 */
public class BackupFileChangeKey implements BinaryRecord, OrderedKey
{  
	/**
	 * compareNames tests these two constants with ==, so they act as sentinels only when the very
	 * same object is passed. MAX_PATH then sorts after every other name and MIN_PATH before.
	 */
	public static String MAX_PATH = "\uffff";
	public static String MIN_PATH = "";
  
	private FileTaskType type;
	private int hashCode;
	private int dirLevel;
	private String fileName = "";
  
	public BackupFileChangeKey()
	{
	}
  
	/**
	 * Copy constructor
	 * 
	 * @param key BackupFileChangeKey
	 */
	public BackupFileChangeKey(BackupFileChangeKey key)
	{
		this.type = key.type;
		this.fileName = key.fileName;
		this.hashCode = key.hashCode;
		this.dirLevel = key.dirLevel;
	}
  
	public BackupFileChangeKey(FileTaskType taskType, BackupFile file)
	{
		// The name is upper-cased before it enters the key, so files whose names differ only in
		// case compare equal at the name step and are told apart only by the path hash.
		this(taskType, file.getName().toUpperCase(), file.getFullPath());
	}
  
	private BackupFileChangeKey(FileTaskType theTaskType, String theFileName, String theFullPath)
	{
		type     = theTaskType;
		fileName = theFileName;
    
		// Narrow the long value to an int by overflow.
		hashCode = (int)BackupFileChangeTable.crc32(theFullPath);
		
	    // The four delete and remove types use 2047 minus the separator count, so deeper paths get
	    // smaller levels and sort first. For other types shallower paths sort first. With a
	    // backslash separator, "C:\a\b" has two separators, giving level 2, or 2045 for
	    // DELETE_FILE.
	    if (FileTaskType.DELETE_FILE.equals(theTaskType) || 
	    	FileTaskType.DELETE_DIRECTORY.equals(theTaskType) ||
	    	FileTaskType.REMOVE_FILE.equals(theTaskType) ||
	    	FileTaskType.REMOVE_DIRECTORY.equals(theTaskType) )
	    {
	    	dirLevel = dirLevelOf(theFullPath);
	    }
	    else
	    {
	    	dirLevel = countSeparators(theFullPath);
	    }
	}
  
  
	/**
	 * The extreme level and hash, together with the name sentinel, make this key sort before every
	 * key of the same type built from a file, and highKey after them, so the pair bounds one whole
	 * type.
	 */
	public static BackupFileChangeKey lowKey(FileTaskType taskType)
	{
		BackupFileChangeKey key = new BackupFileChangeKey();
		key.setType(taskType);
		key.setDirLevel(Integer.MIN_VALUE);
		key.setFileName(MIN_PATH);
		key.hashCode = Integer.MIN_VALUE;
		return key;
	}
  
	public static BackupFileChangeKey highKey(FileTaskType taskType)
	{
		BackupFileChangeKey key = new BackupFileChangeKey();
		key.setType(taskType);
	    key.setDirLevel(Integer.MAX_VALUE);
	    key.setFileName(MAX_PATH);
	    key.hashCode = Integer.MAX_VALUE;
		return key;
	}
	
	/**
	 * Paired with createHighKey on the same type, level and name, the MIN_VALUE and MAX_VALUE
	 * hashes bracket every full-path hash in that group. BackupFileIterator searches this range
	 * once per level.
	 */
	public static BackupFileChangeKey createLowKey(FileTaskType taskType, int level, String lowName)
	{
		BackupFileChangeKey key = new BackupFileChangeKey();
		key.setType(taskType);
		key.setDirLevel(level);
		key.setFileName(lowName);
		key.hashCode = Integer.MIN_VALUE;
		return key;		
	}
	
	public static BackupFileChangeKey createHighKey(FileTaskType taskType, int level, String highName)
	{
		BackupFileChangeKey key = new BackupFileChangeKey();
		key.setType(taskType);
	    key.setDirLevel(level);
	    key.setFileName(highName);
	    key.hashCode = Integer.MAX_VALUE;
		return key;		
	}
  
  
	public void setFileName(String name)
	{
		fileName = name;
	}
	
	public int getDirLevel()
	{
		return dirLevel;
	}
  
	public void setDirLevel(int level)
	{
		dirLevel = level;
	}
  
	public void setType(FileTaskType taskType)
	{
		type = taskType;
	}
  
	public Object clone()
	{
		return new BackupFileChangeKey(this);
	}
      
	/**
	 * The number of separators found on the file full path
	 * 
	 * @param fullPathName File full path
	 * 
	 * @return The number of separators found on the file full path
	 */
    private static int countSeparators(String fullPathName)
    {
    	int numOfSlashes = 0;
    
    	if (fullPathName != null)
    	{
    		char fileSeparator = FileOps.getSeparatorChar(fullPathName);
    		// A path whose only separator is at its end, such as "C:\" with a backslash separator,
    		// first counts 1 and is then reset to 0 below.
    		int pos = fullPathName.indexOf(fileSeparator);
    		while (pos >= 0) 
    		{
    			pos = fullPathName.indexOf(fileSeparator, pos + 1);
    			numOfSlashes++;
    		}
      
    		if (numOfSlashes == 1 && fullPathName.length() > 0)
    		{
    			// a single separator at the end of the path does not count as a level
    			if (fullPathName.charAt(fullPathName.length() - 1) == fileSeparator)
    				numOfSlashes = 0;
    		}
    	}
    
    	// For a UNC path, one of the two leading separators is not counted. "\\server\share\f"
    	// counts 4 and yields 3, and a bare "\\" yields 0.
    	if (fullPathName.startsWith("\\\\")) //UNC path
    	{
    		if (fullPathName.equals("\\\\"))                       // \\
    			numOfSlashes = 0;
    		else
    			numOfSlashes--;
    	}
    	
    	return numOfSlashes;
    }
      
	/**
	 * The directory level for task types whose deepest entries come first
	 * 
	 * @param fullPathName File full path
	 * 
	 * @return 2047 minus the number of separators found on the file full path
	 */
	private static int dirLevelOf(String fullPathName)
	{
		int numOfSlashes = 0;
		
		if (fullPathName != null)
		{
			char fileSeparator = FileOps.getSeparatorChar(fullPathName);
			int pos = fullPathName.indexOf(fileSeparator);
			while (pos >= 0) 
			{
				pos = fullPathName.indexOf(fileSeparator, pos + 1);
				numOfSlashes++;
			}

			if (numOfSlashes == 1 && fullPathName.length() > 0)
			{
				// a single separator at the end of the path does not count as a level
				if (fullPathName.charAt(fullPathName.length() - 1) == fileSeparator)
					numOfSlashes = 0;
			}
		}

		if (fullPathName.startsWith("\\\\")) //UNC path
		{
			if (fullPathName.equals("\\\\"))        // \\
				numOfSlashes = 0;
			else
				numOfSlashes--;
		}
			
		// The same UNC path "\\server\share\f" gives 2047 - 3 = 2044.
		return 2047 - numOfSlashes;
	}
  
	public byte[] toBytes()
	{
		// The first pass, with a null array, yields only the end offset and so the size. The
		// second pass fills an array of exactly that size.
		byte[] key = new byte[write(null, 0, Integer.MAX_VALUE)];
		write(key, 0, Integer.MAX_VALUE);
		return key;
	}

	public int write(byte[] bytes, int offset, int limit)
	{
		try
		{
			// The layout is one type-ordinal byte, dirLevel as an int, the name as a UTF-8 string,
			// then the hash as an int. readBytes must read the fields in this same order.
			if (bytes != null)
				bytes[offset] = type.ordinal();
			offset++;
			offset = ByteUtil.putInt(dirLevel, bytes, offset, true);
			offset = StringUtil.writeString(fileName, "UTF8", bytes, offset, true);
			offset = ByteUtil.putInt(hashCode, bytes, offset, true);
		}
		catch (UnsupportedEncodingException e)
		{
			final String msg = "[BackupFileChangeKey.write] UnsupportedEncodingException=" + e.getMessage();
			throw new RuntimeException(msg);
		}
		return offset;
	}
  
	public int byteLength()
	{
		byte[] key = toBytes();
		return key.length;
	}

	public int readBytes(byte[] bytes, int offset, int limit)
	{
		try
		{
	        StringBuffer sValueBuf = new StringBuffer(1024);
	        // The first byte indexes FileTaskType.VALUES, so it must be an ordinal written by
	        // write. Any failure while reading, such as a bad index, is rethrown as a
	        // RuntimeException.
	        type = FileTaskType.VALUES[bytes[offset]];
			offset++;
			dirLevel = ByteUtil.getInt(bytes, offset, true);
			offset += 4;
			offset = StringUtil.readString(bytes, offset, true, "UTF8", sValueBuf);
			fileName = sValueBuf.toString();
			hashCode  = ByteUtil.getInt(bytes, offset, true);
			offset += 4;
		}
		catch(Exception e)
		{
			final String msg = "[BackupFileChangeKey.parseBytes] UnsupportedEncodingException=" + e.getMessage();
			throw new RuntimeException(msg);
		}
		return offset;
	}
  
	public boolean equals(Object obj)
	{
		// Two keys with the same type, level, name and path hash are equal even if their full
		// paths differ. Comparing with a non-key throws instead of returning false.
		return (compareTo(obj) == 0);
	}
  
	public int compareTo(Object obj)
	{
		if (!(obj instanceof BackupFileChangeKey))
		{
			final String msg = "[BackupFileChangeKey.compareTo] other is not of BackupFileChangeKey type!";
			throw new RuntimeException(msg);
		}
	
		BackupFileChangeKey another = (BackupFileChangeKey)obj;
		if (type.ordinal() == another.type.ordinal())
		{
			if (dirLevel == another.dirLevel)
			{
				int result = compareNames(fileName, another.fileName);
		 
				if (result == 0)
					return (hashCode > another.hashCode) ? 1 : ((hashCode < another.hashCode) ? -1 : 0);
				else 
					return result;
			}
			else if (dirLevel < another.dirLevel)
				return -1;
			else
				return 1;
		}
		else if (type.ordinal() < another.type.ordinal())
			return -1;
		else
			return 1;
	}
  
	public String toString()
	{
		StringBuffer s = new StringBuffer();
        s.append("[BackupFileChangeKey] ");
        s.append("Type='").append(type.toString()).append("' ");
        s.append("DirLevel='").append(dirLevel).append("' ");
		s.append("FileName='").append(fileName).append("' ");
		s.append("iHashCode='").append(hashCode).append("'");
		return s.toString();
	}
  
	private int compareNames(String A, String B)
	{
		// Sentinels are settled first: a sentinel on either side fixes the result, and only two
		// ordinary names reach the case-sensitive String.compareTo.
		if (MIN_PATH == A)
		{
			if (MIN_PATH == B)
				return 0;

			return -1;
		}
		else if (MAX_PATH == A)
		{
			if (MAX_PATH == B)
				return 0;
        
			return 1;
		}
    
		if (MIN_PATH == B)
			return 1;
		else if (MAX_PATH == B)
			return -1;

		return A.compareTo(B);
	}
}
