/*
 * Translates the backup's terminate, interrupt, stop and cancel events into a call to stop the
 * session of its LotusBackupSet. Any other event falls through to the adapter's behavior.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupEventAdapter;
import com.ixdaria.afc.event.UtilEventObject;

class LotusBackupSetListener extends BackupEventAdapter
{
    private final LotusBackupSet lotusBackupSet;

    LotusBackupSetListener(LotusBackupSet lotusBackupSet)
    {
        super();
        this.lotusBackupSet = lotusBackupSet;
    }

    // Response to internal backup events
    public void onTerminate(UtilEventObject e)
    {
        // The session field is read when the event arrives, so it must already be set by then.
        this.lotusBackupSet.session.stop();
    }

    public void onInterrupt(UtilEventObject e)
    {
        this.lotusBackupSet.session.stop();
    }

    public void onStop(UtilEventObject e)
    {
        this.lotusBackupSet.session.stop();
    }

    public void onCancel(UtilEventObject e)
    {
        this.lotusBackupSet.session.stop();
    }

}
