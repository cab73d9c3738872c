/*
 * Prints every info, warning and error event to standard output behind a timestamp formatted with
 * this run's locale and session flag, unless the run is scheduled.
 */
import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.util.DateFormatter;

class RunBackupSetEventListener extends BackupSetEventAdapter
{
  RunBackupSetEventListener(RunBackupSet backupSet)
  {
    this.backupSet = backupSet;
  }

  private final RunBackupSet backupSet;

  public void onInfo(ListenerEvent e) { printEvent(e); }


  public void onWarning(ListenerEvent warnListenerEvent)
  {
    printEvent(warnListenerEvent);
  }

  public void onError(ListenerEvent errorListenerEvent) {
    printEvent(errorListenerEvent);
  }

  private void printEvent(ListenerEvent listenerEvent) {
    // isScheduled is static, so this check silences all such listeners at once, not just this
    // run's.
    if (!RunBackupSet.isScheduled()) {
      String currentDateTimestamp = DateFormatter.format(RunBackupSet.getLocale(this.backupSet), RunBackupSet.getSessionFlag(this.backupSet));
      System.out.println(currentDateTimestamp + " " + listenerEvent.toString());
    }
  }
}
