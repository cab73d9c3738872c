/*
 * Holds the settings for a Windows backup run and turns them into the wbadmin argument array.
 * backupTarget and args stay null until buildArguments is called.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.util.ArrayList;

public class MsWinBackupCommand 
{
	String label;
	String include;
	String targetDir;
	BackupSetEvent event;
	public String backupTarget;
	public String[] args;
	public MsWinBackupCommand(String label, String include, String targetDir, BackupSetEvent event) {
		this.label = label;
		this.include = include;
		this.targetDir = targetDir;
		this.event = event;
		this.backupTarget = null;
		this.args = null;
	}
	
	/**
	 * Build the arguments to be passed to wbadmin
	 */
	public void buildArguments(boolean allCritical)
	{
		backupTarget = targetDir;
		// A trailing separator is dropped so the option reads -backuptarget:E: rather than E:\.
		if (backupTarget.endsWith(File.separator))
			backupTarget = backupTarget.substring(0, backupTarget.length() - 1);
		
	    ArrayList vect = new ArrayList();
        // "wbadmin start backup -backuptarget:E: -include:Z:;C:\data1 -quiet -allCritical */
		vect.add("wbadmin");
		vect.add("start");
		vect.add("backup");
		vect.add("-backuptarget:" + backupTarget);
		vect.add("-quiet");
		// An empty include adds no -include option.
		if (!"".equals(include)) {
			vect.add("-include:" + include);
		} 
		if (allCritical) {
			vect.add("-allCritical");
		}
	    // Copies the list in order. Target E:\, include C:\data1 and allCritical true give 7
	    // arguments: wbadmin start backup -backuptarget:E: -quiet -include:C:\data1 -allCritical.
	    // An empty include with allCritical false gives 5.
	    this.args = new String[vect.size()];
	    for (int i = 0; i < vect.size(); i++) {
	      String temp = (String)vect.get(i);
	      this.args[i] = temp;
	    }
		}
	}
