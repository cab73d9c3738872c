/*
 * Applies the local-copy retention policy of one backup set to a VirtualMachineFile, removing old
 * jobs by age or by count and reporting each stage through the event handler as localized
 * messages.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.VirtualMachineFile;

public class RetentionRunner {

	private BackupContext context;
	private BackupSet backupSet;
	private EventHandler eventListener;
	private ObcRes messages = BackupContext.getResources();

	public RetentionRunner(BackupContext context, BackupSet backupSet, EventHandler eventListener) {
		this.context       = context;
		this.backupSet     = backupSet;
		this.eventListener = eventListener;
	}

	public void applyRetention(VirtualMachineFile virtualMachineFile) {
		try {
			if (backupSet == null)
				return;
			ExtraLocalBackup localBackup = backupSet.getExtraLocalBackup();
			// Nothing runs, not even the start message, unless the local backup is set to
			// overwrite existing data.
			if (! localBackup.getOverwriteExisting())
				return;
			String message = messages.getMessage("BS_START_RETENTION_POLICY");
			eventListener.fireInfoEvent(message);
			int retentionCount = localBackup.getRetentionCount();
			String retentionUnit = localBackup.getRetentionUnit();
			// A negative count fires only the start message. A unit other than DAYS or JOBS is
			// labelled in days and removes nothing, but the end message still fires.
			if (retentionCount >= 0) {
				String unitKey = "DAY_S";
				if ("JOBS".equals(retentionUnit))
					unitKey = "JOB_S";
				message = messages.getMessage("BS_RETENTION_POLICY_DETAIL", new Integer(retentionCount), messages.getMessage(unitKey));
				eventListener.fireInfoEvent(message);
				if ("DAYS".equals(retentionUnit)) {
					// Job dates are read in the time zone of the user's profile.
					virtualMachineFile.removeJobsByTime(DateFormatter.getTimeZone(context.getCdpUtil().getTimeZone()), retentionCount,
										 null);
				} else if ("JOBS".equals(retentionUnit)) {
					virtualMachineFile.removeJobsByCount(retentionCount, null);
				}
				message = messages.getMessage("BS_END_RETENTION_POLICY");
				eventListener.fireInfoEvent(message);
			}
		} catch (Exception exception) {
			// Any failure is printed with the user's login name and swallowed, so callers never
			// get an exception from here.
			System.out.println("[removeJobs error] User='" + context.getUserConfig().getLoginName() + "' " + exception.getMessage());
		}
	}

}
