/*
 * Builds the command-line arguments for a Windows wbadmin backup to a target location.
 * buildCommand must run before targetDir and arguments are read, since both stay null until then.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;

public class WbadminBackupCommand {
    BackupSet job;
    String name;
    String includePath;
    String targetPath;
    BackupSetEvent event;
    public String targetDir;
    public String[] arguments;

    public WbadminBackupCommand(BackupSet job, String name, String includePath, String targetPath, BackupSetEvent event) {
        this.job = job;
        this.name = name;
        this.includePath = includePath;
        this.targetPath = targetPath;
        this.event = event;
        this.targetDir = null;
        this.arguments = null;
    }

    public final void buildCommand() {
        // A trailing separator is dropped, so a target of D:\ becomes D:.
        targetDir = targetPath;
        if (targetDir.endsWith(File.separator))
            targetDir = targetDir.substring(0, targetDir.length() - 1);

        // Vista and 7 also get -allCritical; other systems get the same arguments without it.
        if (SystemEnvironment.IS_WINDOWS_VISTA || SystemEnvironment.IS_WINDOWS_7)
            arguments = new String[] { "wbadmin", "start", "backup", "-backuptarget:" + targetDir, "-include:" + includePath, "-allCritical", "-quiet" };
        else
            arguments = new String[] { "wbadmin", "start", "backup", "-backuptarget:" + targetDir, "-include:" + includePath, "-quiet" };
    }
}
