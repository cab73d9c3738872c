/*
 * Abstract adapter whose methods accept restore events from RestoreListener and do nothing with
 * them. A listener extends it and overrides only the callbacks it needs, and every other event is
 * silently ignored. Each method receives its data in the ValueEvent argument.
 */
package com.ixdaria.backup;

/**
 * Empty implementation of the restore event listener.
 */
public abstract class BackupEventAdapter
	implements RestoreListener
{
	public void doStartRestore(ValueEvent evt)
	{
	}

	public void doStopRestore(ValueEvent evt)
	{
	}

	public void doLogInfo(ValueEvent evt)
	{
	}

	public void doLogWarn(ValueEvent evt)
	{
	}
	
	public void doLogError(ValueEvent evt)
	{
	}

	public void onRestoreAborted(ValueEvent evt)
	{
	}

	public void onRestoreProgress(ValueEvent evt)
	{
	}

	public void doSetCurrentFileSize(ValueEvent evt)
	{
	}

	public void onRestoreWarning(ValueEvent evt)
	{
	}

	public void onRestoreFileStart(ValueEvent evt)
	{
	}
	
	public void onRestoreFileEnd(ValueEvent evt)
	{
	}

	public void onRestoreFileSkip(ValueEvent evt)
	{
	}

	public void onRestoreFileFail(ValueEvent evt)
	{
	}

	public void onRestoreVerify(ValueEvent evt)
	{
	}

	public void onRestoreFileDone(ValueEvent evt)
	{
	}

	public void doSetTotalSize(ValueEvent evt)
	{
	}

	/**
	 * Declared final, so no subclass can react to this event; it is always ignored for listeners
	 * built on this adapter.
	 */
	public final void onRestoreSearch(ValueEvent evt)
	{
	}

	public void doShowSearchFile(ValueEvent evt)
	{
	}

	public void doCompleteSearchFile(ValueEvent evt)
	{
	}

	public void doStartDecrypt(ValueEvent evt)
	{
	}

	public void doStopDecrypt(ValueEvent evt)
	{
	}

	public void onRestorePaused(ValueEvent evt)
	{
	}

	public void onRestoreResumed(ValueEvent evt)
	{
	}

	public void onRestoreComplete(ValueEvent evt)
	{
	}

}
