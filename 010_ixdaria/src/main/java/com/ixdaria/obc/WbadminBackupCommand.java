package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.util.ArrayList;

/**
 * Build the corresponding wbadmin command to backup Microsoft Windows Server 2008 System Backup
 * 
 */
public class WbadminBackupCommand
{
	/**
	 * targetPath and command stay null until buildCommand runs.
	 */
	public WbadminBackupCommand(String volume, String includeFilter, String backupTarget, BackupSetEvent event)
	{
		this.volume = volume;
		this.includeFilter = includeFilter;
		this.backupTarget = backupTarget;
		this.event = event;
		this.targetPath = null;
		this.command = null;
	}


	/**
	 * Construct the WBADMIN backup command and store it in command
	 * @param allCritical - add the -allCritical option
	 */
	public void buildCommand(boolean allCritical)
	{
		targetPath = backupTarget;

		// Drops one trailing separator, so a target of "E:\" becomes "-backuptarget:E:".
		// backupTarget must not be null.
		if (targetPath.endsWith(File.separator))
		{
			targetPath = targetPath.substring(0, targetPath.length() - 1);
		}

		ArrayList cmd = new ArrayList();
		cmd.add("wbadmin");
		cmd.add("start");
		cmd.add("backup");
		cmd.add("-backuptarget:" + targetPath);
		cmd.add("-quiet");

		// Only an empty filter leaves out -include.
		if (!"".equals(includeFilter))
		{
			cmd.add("-include:" + includeFilter);
		}

		if (allCritical)
		{
			cmd.add("-allCritical");
		}

		// Callers read the result from the public command array.
		command = new String[cmd.size()];

		for (int i = 0; i < cmd.size(); i++)
		{
			command[i] = (String) cmd.get(i);
		}
	}

	public String targetPath;
	public String[] command;
	String volume;

	String includeFilter;

	String backupTarget;
	BackupSetEvent event;
}
