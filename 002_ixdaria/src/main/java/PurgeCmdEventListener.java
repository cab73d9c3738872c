/*
 * Prints purge events to standard output, info as the plain event text and warnings and errors
 * behind [Warn] and [Error] tags.
 */
import com.ixdaria.afc.event.BackupSetEventAdapter;
import com.ixdaria.afc.event.ListenerEvent;

class PurgeCmdEventListener extends BackupSetEventAdapter {
    PurgeCmdEventListener(PurgeBackupSetCmd purgeCmd) { this.purgeCmd = purgeCmd; }


    private final PurgeBackupSetCmd purgeCmd;

    public void onInfo(ListenerEvent e)
    {
        System.out.println(e.toString());
    }

    public void onWarning(ListenerEvent e)
    {
        System.out.println("[Warn] " + e.toString());
    }

    public void onError(ListenerEvent e)
    {
        System.out.println("[Error] " + e.toString());
    }
}
