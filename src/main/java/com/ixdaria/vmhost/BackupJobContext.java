package com.ixdaria.vmhost;

import com.ixdaria.obc.core.BackupContext;

/**
 * The backup set of a decrypt source together with the backup job being browsed; the job is the
 * one set through setJobName.
 */
public class BackupJobContext extends BackupPathCollector {
    public BackupJobContext(BackupContext context) {
        super(context);
    }

    public BackupJobContext(BackupContext context, BackupSetInfo backupSetInfo) {
        super(context, backupSetInfo);
    }

    public String getBackupJob() {
        return this.getJobName();
    }

    public String getBackupSetType() {
        return this.getType();
    }
}
