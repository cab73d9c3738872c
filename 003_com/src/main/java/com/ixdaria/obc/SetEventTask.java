package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

/**
 * Backup set change tracking task which tracks deleted files.
 */
public class SetEventTask extends BackupParams
{
	public SetEventTask(BackupSet set, BackupSetEvent eventSet) throws BackupException
	{ 
		// Failures from the base class setup are passed on as BackupException.
		super(set, eventSet); 
	} 

	/**
	 * Returns true, so deleted files are tracked.
	 */
	protected final boolean shouldTrackDeletes() { return true; }	

	/** 
	 * Returns false, so no node is checked for a missing source file. 
	 */
	protected final boolean isSourceMissing(BackupFile fsmsCurrent) { return false; }
}
