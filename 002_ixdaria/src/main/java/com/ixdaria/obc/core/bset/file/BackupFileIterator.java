package com.ixdaria.obc.core.bset.file;

import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.encryptedio.FileTaskType;

import java.util.Iterator;

/**
 * <b>Description:</b><br>
 * Iterates the files of one task type in the
 * BackupFileChangeTable, directory level by directory
 * level, skipping the levels that are not requested.<br> 
 */
class BackupFileIterator implements Iterator
{
	private String         fileName;      // file name used for both range bounds
	private int            fromLevel;     // from this DirLevel as key in tree table
	private int            toLevel;       // to this DirLevel as key in tree table
	private FileTaskType   type;          // task type from which the iterator is created

	private boolean[]      levelFlags;    // map for search level
	private Iterator       current;       // current list per DirLevel in tree table
	
	private final BackupFileChangeTable tree;         // tree to search
  
	public BackupFileIterator(BackupFileChangeTable table, String searchStart, 
						      FileTaskType taskType, boolean[] components,
							  int min, int max)
	{
		tree        = table;
		current     = null;	
		fileName    = searchStart;
		type        = taskType;
		levelFlags  = components;
		fromLevel   = min;
		toLevel     = max;
	}

	/**
	 * Returns true if the iteration has more elements.
	 * 
	 * @return true 	if the iterator has more elements
	 *         false 	if the iterator has no more elements
	 */
	public boolean hasNext()
	{	
		// Each call that loads or skips a level recurses once, so a scan across many empty levels
		// goes as deep as the number of levels.
		if ((current != null) && current.hasNext())
			return true;							// still have files to process at current dirlevel
		else if ((fromLevel == 2048) || (fromLevel > BackupFileChangeTable.getMaxDeletedIndex(tree)))
			return false;							// scanned out range of dirlevel	
		else if (!levelFlags[fromLevel])			// skip dirlevel not requested
		{
			fromLevel++;							// increment dir level to scan
			return hasNext();
		}
			
		BackupFileChangeKey fromKey = BackupFileChangeKey.createLowKey(type, fromLevel, fileName);
		BackupFileChangeKey   toKey = BackupFileChangeKey.createHighKey(type, fromLevel, fileName);
		// The level is advanced after the search, so once this level's list is used up the next
		// call moves to the following level.
		current = tree.table.search(fromKey, toKey, true);	// obtain list of files between desired respective level range
			
		fromLevel++;								// increment dir level to scan
		return hasNext();
	}
	
	/**
	* Returns the next file, or null if there is none.
	* 
	* @return the next file
	*/
	public BackupFile nextFile()
	{
		// hasNext may load the next level's list before the element is taken.
		if (hasNext())
			return (BackupFile)current.next();	
			
		return null;
	}
	
	/**
	* Removes from the underlying collection the last element returned by 
	* the iterator.
	*/
	public void remove()
	{
		// Removal goes through the current level's iterator, so it applies to the element last
		// returned.
		current.remove();		// remove from tree the file last returned
	}
	
	/**
	* Returns the next element in the iteration.
	* Calling this method repeatedly until the hasNext() method returns 
	* false will return each element in the collection exactly once.
	*/
	public Object next()
	{
		return nextFile();
	}
}
