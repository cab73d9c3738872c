/*
 * Builds the argument array for a wbadmin start backup run from a target path and an include spec;
 * backupTarget and command stay null until buildCommand is called.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;

public class WbadminBackupCommand
{
  private ObcRes obcRes = ObcConfig.getRes();
  BackupSet backupSet;
  String name;
  String includeSpec;
  String targetPath;
  BackupSetEvent backupSetEvent;

  public String backupTarget;
  public String[] command;

  public WbadminBackupCommand(BackupSet bs, String name, String includeSpec, String targetPath, BackupSetEvent backupSetEvent)
  {
    this.backupSet = bs;
    this.name = name;
    this.includeSpec = includeSpec;
    this.targetPath = targetPath;
    this.backupSetEvent = backupSetEvent;

    this.backupTarget = null;
    this.command = null;
  }

  public final void buildCommand()
  {
    // wbadmin does not accept a trailing separator on the backup target
    backupTarget = targetPath;
    // Only one trailing separator is removed: with a backslash separator, D:\Backups\ becomes
    // D:\Backups.
    if (backupTarget.endsWith(File.separator))
      backupTarget = backupTarget.substring(0, backupTarget.length() - 1);

    // Each option is a separate element, and -quiet makes wbadmin run without asking for
    // confirmation.
    command = new String[] {   "wbadmin"
                             , "start",
                               "backup",
                               "-backuptarget:" + backupTarget,
                               "-include:" + includeSpec,
                               "-quiet"
                              };
  }
}
