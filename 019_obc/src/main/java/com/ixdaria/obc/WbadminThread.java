package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;

/**
 * IPC thread that runs a given command from a BackupSet directory under the context's wbadmin
 * directory and names its running file "wbadminRunning". The constructors chain from the default
 * thread name to the directory built from the context and then to the base class.
 */
public class WbadminThread extends BackupIpcThread
{
	public static String threadName = "[Thread][WbadminIpcThread]";
	public static String subPath = "" + File.separator + "BackupSet";
	
	public WbadminThread(com.ixdaria.obc.core.BackupContext ctx, String command, BackupSetEvent listener)
	{
		this(threadName, ctx, command, listener);
	}
	
	public WbadminThread(String name, com.ixdaria.obc.core.BackupContext ctx, String command, BackupSetEvent listener)
	{
		this(name, new File(ctx.getWbadminDir(), subPath), command, listener);
	}
		
	public WbadminThread(String name, File fDir, String command, BackupSetEvent listener)
	{
		super(name, fDir, command, listener);
	}
	
	protected void onStop(){}
	
	protected String getRunningFileName()
	{
		return "wbadminRunning";
	}
}
