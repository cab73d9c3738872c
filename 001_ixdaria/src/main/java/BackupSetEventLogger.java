/*
 * Writes each start, finish and error progress event of a backup set run to standard output as one
 * line, prefixed by a header formatted from that run's header value and pattern. Nothing is
 * printed while BackupSetCmd debug mode is on.
 */
import com.ixdaria.afc.event.EventAdapter;
import com.ixdaria.afc.event.ProgressEvent;
import com.ixdaria.afc.util.LogHeaderFormatter;
import com.ixdaria.backup.BackupSetCmd;

class BackupSetEventLogger extends EventAdapter {
    private final RunBackupSet backupSet;

    BackupSetEventLogger(RunBackupSet set) {
        this.backupSet = (set);
    }

    public void handleStart(ProgressEvent evt) {
        logEvent(evt);
    }

    public void handleFinish(ProgressEvent evt) {
        logEvent(evt);
    }

    public void handleError(ProgressEvent evt) {
        logEvent(evt);
    }

    private void logEvent(ProgressEvent evt) {
        if (!BackupSetCmd.debug) {
            String strHeader = LogHeaderFormatter.format(RunBackupSet.getLogHeaderValue(backupSet), RunBackupSet.getLogHeaderPattern(backupSet));

            System.out.println(new StringBuffer().append(strHeader).append(" ").append(evt.toString()).toString());
        }
    }
}
