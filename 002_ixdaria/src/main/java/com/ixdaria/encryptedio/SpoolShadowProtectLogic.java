/*
 * Runs a ShadowProtect image backup into a spool folder under the given working directory. run
 * goes to executeBackup, which enables the backup privilege, drops the current thread to minimum
 * priority and calls runSpoolBackup. runSpoolBackup prepares and logs the spool folder and
 * unmounts a dynamically mounted network share for the duration of the backup. It also deletes
 * spool files whose volume is no longer selected before calling runShadowProtectBackup.
 * reportGenerateFailed is a static helper that logs an image failure and leaves a "SpoolFailed"
 * status file under the job directory for the given run time.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.FileIpc;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;

public class SpoolShadowProtectLogic extends BackupCommandBase {
    /**
     * Evaluated once when the class loads; it is true if the system property equals "true" in any
     * letter case, or if AppConfig reports scheduler mode.
     */
    public static final boolean schedulerEnabled =
        "true".equalsIgnoreCase(
            System.getProperty("com.ixdaria.obcs.sch.scheduler")) || AppConfig.isSchedulerMode();

    // Use to signal the back up process to stop
    private boolean isStopped = false;
    private BackupSet backupSet;
    private String account;
    private ShadowProtectBackupSet shadowProtectBackupSet = null;
    protected String vmNameList = null;
    private String workingDir;

    public SpoolShadowProtectLogic(BackupContext context, String backupSetID, String account, String iVMList,
                                   BackupSetEvent event, ShadowProtectBackupSet shadowProtectBackupSet, String workingDir) {
        super(context, event);
        // The backup set is looked up by ID from the context settings, not passed in directly.
        this.backupSet = context.getSettings().getBackupSet(backupSetID);
        this.account = account;
        this.vmNameList = iVMList;
        this.shadowProtectBackupSet = shadowProtectBackupSet;
        this.workingDir = workingDir;
    }

    public static void reportGenerateFailed(BackupSet backupset, ObcRes pResource,
                                            BackupSetEvent pEvent, String dateTime) {
        String message = pResource.getMessage("BS_SHADOW_PROTECT_GENERATE_BACKUPIMAGE_FAILED");
        pEvent.fireLogErrorEvent(message);
        pEvent.fireLogLocalErrorEvent(message);

        // Marker path example: job directory J and dateTime D give J/D/SpoolFailed.
        File dirTime = new File(backupset.getJobDirectory(), dateTime);
        File spoolFailedFile = new File(dirTime, "SpoolFailed");

        FileIpc spoolFailedInfo = new FileIpc(spoolFailedFile);

        try {
            spoolFailedInfo.writeStatus("SpoolFailed");
        }
        catch (IOException e) {
            // If writing the marker fails, the same message key is logged again with the I/O error
            // text as its argument.
            message = pResource.getMessage(
                "BS_SHADOW_PROTECT_GENERATE_BACKUPIMAGE_FAILED", e.getMessage());
            pEvent.fireLogErrorEvent(message);
            pEvent.fireLogLocalErrorEvent(message);
        }
    }

    public void run() {
        try {
            // executeBackup declares no checked exceptions, so this catch handles runtime
            // failures, reporting them to the local and server error logs without rethrowing.
            executeBackup();
        }
        catch (Exception e) {
            event.fireLogLocalErrorEvent(e.getMessage());
            event.fireLogErrorEvent(e.getMessage());
        }
    }

    private void executeBackup() {
        // Reset at the start of every run, so the check in runSpoolBackup only sees a stop set
        // after this point.
        isStopped = false;

        // Runs before the priority drop and before any spool work.
        enableBackupPrivilege3(backupSet);

        // Change the thread priority to minimum.
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        runSpoolBackup(this.vmNameList);
    }

    private void cleanWorkingDir() {
        File fWorking =  new File(getSpoolDir());
        deleteStaleFiles(fWorking);
    }

    private void deleteStaleFiles(File iParent) {
        // listFiles returns null for a non-directory or on an I/O error, and that ends this branch
        // quietly.
        File[] arrFile = iParent.listFiles();
        if (arrFile == null) {
            return;
        }

        for (int ii = 0; ii < arrFile.length; ii++) {
            File fTemp = arrFile[ii];

            // Recurses into every subdirectory but deletes only files that isSpfFile accepts and
            // matchesSelectedVolume rejects; directories and other files stay.
            if (fTemp.isFile()) {
                if (ShadowProtectBackupSet.isSpfFile(fTemp)) {
                    if (ShadowProtectBackupSet.matchesSelectedVolume(fTemp, backupSet) == false) {
                        fTemp.delete();
                    }
                }
            }
            else {
                deleteStaleFiles(fTemp);
            }
        }
    }

    /**
     * Prepares the spool directory and runs the ShadowProtect backup into it.
     */
    private void runSpoolBackup(String parameters) {
        final String methodName = "SpoolShadowProtectLogic.callExternalExeToBackup";

        if (isStopped) {
            return;
        }

        File fWorking =  new File(getSpoolDir());
        try {
            // A preparation failure is only reported as an info event, and the backup goes ahead.
            prepareWorkingDir(backupSet, fWorking.getAbsolutePath());
        }
        catch (IOException ioe) {
            String msg = "[" + methodName + "] Error: " + ioe.getMessage();
            event.fireInfoEvent(msg);
        }

        String title = resource.getMessage("BS_USING_WORKING_DIR");
        LogBackupEvent lbe = new LogBackupEvent();
        lbe.title = title;
        lbe.detail = fWorking.getAbsolutePath();
        lbe.progress = -1;
        event.fireLogBackupEvent(lbe);
        String message = resource.getMessage(
            "BS_GENERAL_MSG", title, fWorking.getAbsolutePath());
        event.fireLogLocalInfoEvent(message);
        event.fireLogInfoEvent(message);
        event.fireLogServerInfoEvent(message);

        // The share is unmounted only if it is dynamically mounted, and remounted only if that
        // unmount returned true; the finally block restores it even when the backup throws.
        boolean isDynamicMounted = networkShare.isDynamicMounted();
        boolean isSuccessful = false;
        if (isDynamicMounted) {
            isSuccessful = networkShare.setMounted(false);
        }

        try {
            // Without a ShadowProtect set, only the working-directory log and the unmount and
            // remount steps happen.
            if (shadowProtectBackupSet != null) {
                cleanWorkingDir();

                // getSpoolFilePath returns the same text as getSpoolDir, so the image target is
                // the spool folder itself, which cleanWorkingDir has just pruned.
                File fSPFPath = new File(getSpoolFilePath());
                runShadowProtectBackup(
                    backupSet, backupSet.getTempDirectory(), fSPFPath.getAbsolutePath(), shadowProtectBackupSet.getOptions(),
                    context, parameters, this.account, resource, event);
            }
        }
        finally {
            if (isDynamicMounted && isSuccessful) {
                networkShare.setMounted(true);
            }
        }
    }

    public String getSpoolDir() {
        // Working directory "W" gives "W" + separator + AppConfig2.getSpoolDirName().
        StringBuffer sb = new StringBuffer();
        sb.append(this.workingDir);
        sb.append(File.separator);
        sb.append(AppConfig2.getSpoolDirName());
        return sb.toString();
    }

    public String getSpoolFilePath() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.getSpoolDir());
        sb.append("");
        return sb.toString();
    }
}
