package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;

public class ShadowCopyThread extends BackupIpcThread
{
	public static String threadName = "[Thread][ShadowCopyIpcThread]";
	public static String dirName = "ShadowCopy" + File.separator + "";
	
	public ShadowCopyThread(com.ixdaria.obc.core.BackupContext ctx, BackupSetEvent listener)
	{
		this(threadName, ctx, listener);
	}
	
	public ShadowCopyThread(String name, com.ixdaria.obc.core.BackupContext ctx, BackupSetEvent listener)
	{
		this(name, new File(ctx.getIpcDir(), dirName), listener);
	}
	
	public ShadowCopyThread(String name, File fDir, BackupSetEvent listener)
	{
		super(name, fDir, "", listener);
	}
		
		
	protected void onStop(){}	
}
