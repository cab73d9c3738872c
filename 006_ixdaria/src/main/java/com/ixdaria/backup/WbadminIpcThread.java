/*
 * IPC thread whose status files sit in ipc then BackupSet under the IPC root. Its running file is
 * named wbadminRunning instead of the default, and a stop request fires no event.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;

import java.io.File;

public class WbadminIpcThread extends BackupIpcThread
{

	public static String defaultName = "[Thread][WbadminIpcThread]";
	public static String ipcDirName = "ipc" + File.separator + "BackupSet";
	
	public WbadminIpcThread(AppContext appContext, String backupSetId, BackupSetEvent gates) 
	{
		this(defaultName, appContext, backupSetId, gates);
	}

	public WbadminIpcThread(String threadLabel, AppContext appContext, String backupSetId, BackupSetEvent gates) 
	{
		this(threadLabel, new File(appContext.getIpcRoot(), ipcDirName), backupSetId, gates);
	}
	
	public WbadminIpcThread(String threadLabel, File ipcDir, String backupSetId, BackupSetEvent gates) 
	{
		// Unlike the shadow copy thread, this passes the backup set id on, so a non-empty id is
		// written into the running file.
		super(threadLabel, ipcDir, backupSetId, gates);
	}
	
	protected void onInterrupted()
	{
	}
	
	/**
	 * Only the running file name changes; the stop file keeps the base class's name.
	 */
	protected String runningStatusName()
	{
		return "wbadminRunning";
	}
	
}
