/*
 * IPC thread for shadow copy. Its status files live in ShadowCopy then ipc under the shadow copy
 * root, and a stop request fires no event.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;

import java.io.File;

public class ShadowCopyIpcThread extends BackupIpcThread 
{

	public static String defaultName = "[Thread][ShadowCopyIpcThread]";
	public static String ipcDirName = "ShadowCopy" + File.separator + "ipc";
	
	public ShadowCopyIpcThread(AppContext appContext, BackupSetEvent al) 
	{
		this(defaultName, appContext, al);
	}

	public ShadowCopyIpcThread(String threadLabel, AppContext appContext, BackupSetEvent al) 
	{
		this(threadLabel, new File(appContext.getShadowCopyRoot(), ipcDirName), al);
	}
	
	public ShadowCopyIpcThread(String threadLabel, File ipcDir, BackupSetEvent al) 
	{
		// The empty backup set id makes the running state be touched rather than written with an
		// id.
		super(threadLabel, ipcDir, "", al);
	}
	
	/**
	 * Overrides BackupIpcThread so a stop file fires neither the scheduler nor the user event.
	 */
	protected void onInterrupted()
	{
	}

	/** Whether a snapshot is being taken: the snapshot's running file is fresh. */
	public boolean isSnapshotInProgress()
	{
		return isRunning();
	}

}
