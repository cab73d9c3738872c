/*
 * Applies a backup set's retention settings to a VmMetaFile and reports progress through the event
 * source. runPolicy returns quietly when there is no set or retention is off. Otherwise it fires a
 * start message, then a detail message with the value and a day or job unit. It then removes jobs
 * by age (DAYS, using the set manager's time zone) or by count (JOBS) and fires an end message.
 * Any exception is caught and printed with the user's login name rather than passed on.
 */
package com.ixdaria.vmhost;

import com.ixdaria.afc.event.EventSource;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.VmMetaFile;
import com.ixdaria.encryptedio.BackupSet;

public class RetentionPolicyRunner {
    private ObcRes res;
    private BackupContext context;
    private EventSource eventSource;
    private BackupSet backupSet;

    public RetentionPolicyRunner(BackupContext context, BackupSet backupSet, EventSource eventSource) {
        this.res = BackupContext.getResource();
        this.context = context;
        this.backupSet = backupSet;
        this.eventSource = eventSource;
    }

    public void runPolicy(VmMetaFile metaFile) {
        try {
            if (this.backupSet == null) {
                return;
            }

            RetentionSettings retentionSettings = this.backupSet.getRetentionSettings();
            if (!retentionSettings.isEnabled()) {
                return;
            }

            String startMsg = this.res.getMessage("BS_START_RETENTION_POLICY");
            this.eventSource.fireInfoEvent(startMsg);
            int value = retentionSettings.getValue();
            String type = retentionSettings.getType();
            // A negative value stops here after the start message, so no end message follows.
            if (value < 0) {
                return;
            }

            String unit = "DAY_S";
            if ("JOBS".equals(type)) {
                unit = "JOB_S";
            }

            String parsedMsg = this.res.getMessage("BS_RETENTION_POLICY_DETAIL", new Integer(value), this.res.getMessage(unit));
            this.eventSource.fireInfoEvent(parsedMsg);
            // A type other than DAYS or JOBS removes nothing, but it still reports days as the
            // unit and fires the end message.
            if ("DAYS".equals(type)) {
                metaFile.removeJobsByDays(DateFormatter.getTimeZone(this.context.getBackupSetManager().getTimeZoneId()), value, null);
            } else if ("JOBS".equals(type)) {
                metaFile.removeJobsByCount(value, null);
            }

            String endMsg = this.res.getMessage("BS_END_RETENTION_POLICY");
            this.eventSource.fireInfoEvent(endMsg);
        } catch (Exception e) {
            System.out.println("[removeJobs error] User='" + this.context.getUserProfile().getLoginName() + "' " + e.getMessage());
        }

    }
}
