/*
 * Value key pairing a BackupFileEntry with a File; two keys are equal only when both parts are
 * equal, and the hash combines the same two fields.
 */
package com.ixdaria.backup;

import java.io.File;
import java.util.Objects;

public class BackupFileKey
{
	private BackupFileEntry key;
	private File file;
  
	public BackupFileEntry getKey()
	{
		return key;
	}
  
	public File getFile()
	{
		return file;
	}
  
	public boolean equals(Object o)
	{
		if (!(o instanceof BackupFileKey))
			return false;
		BackupFileKey that = (BackupFileKey) o;
		return this.getKey().equals(that.getKey()) &&
			this.getFile().equals(that.getFile());
	}    

	public int hashCode()
	{
		return Objects.hash(key, file);
	}
}
