/*
 * Orders IndexedFile pairs by their files; when the kinds differ, the first sorts first only if it
 * is a directory. Files of the same kind compare by name, falling back to the full path when the
 * name is empty. Directories with equal names put non-deleted before deleted and then order by
 * in-backup job, descending. Ties then fall to backup job and hashed path, both descending.
 */
package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import java.util.Comparator;

class ItemComparator
	implements Comparator
{

	public int compare(Object oBFile1, Object oBFile2)
	{
		IndexedFile indexedFile1 = (IndexedFile)oBFile1;
		IndexedFile indexedFile2 = (IndexedFile)oBFile2;
		BackupFile file1 = indexedFile1.getFile();
		BackupFile file2 = indexedFile2.getFile();
		if(file1.isDir() && file2.isDir() || file1.isFile() && file2.isFile())
		{
			String fileName1 = file1.getName();
			if(fileName1.length() == 0)
				fileName1 = file1.getFullPath();
			String fileName2 = file2.getName();
			if(fileName2.length() == 0)
				fileName2 = file2.getFullPath();
			int i = fileName1.compareTo(fileName2);
			if(i != 0)
				return i;
			if(file1.isDir())
			{
				if(file1.isDeleted() && !file2.isDeleted())
					return 1;
				if(!file1.isDeleted() && file2.isDeleted())
					return -1;
				// Reversed operands make this descending: in-job "B" sorts before "A".
				if(!file1.getInBackupJob().equals(file2.getInBackupJob()))
					return file2.getInBackupJob().compareTo(file1.getInBackupJob());
			}
			// Descending by backup job; the hashed path breaks ties only when both files have one.
			int j = file2.getBackupJob().compareTo(file1.getBackupJob());
			if(j == 0 && file1.getHashedPath() != null && file2.getHashedPath() != null)
				return file2.getHashedPath().compareTo(file1.getHashedPath());
			return j;
		}
		if(file1.isDir())
			return -1;
		else
			return 1;
	}

	ItemComparator()
	{
	}
}
