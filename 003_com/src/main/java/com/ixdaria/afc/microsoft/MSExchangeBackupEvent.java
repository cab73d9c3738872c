/*
 * Broadcasts progress events from a backup and restore run to a list of registered listeners.
 * Backup, log and truncation steps are turned into text through a shared MSExchangeRes message
 * table and sent as info events. Snapshot, restore, mount and dismount steps go to their own
 * Listener callbacks with the caller's payload unchanged. Every fire method wraps its payload in
 * one PayloadEvent whose source is this object and hands it to each listener in the order they
 * were added. Adapter lets a listener override only the callbacks it needs.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.obc.EventSource;
import com.ixdaria.obc.PayloadEvent;

import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * <b>Warning</b> -- Class is not thread-safe since the method to add and remove listener is
 *                not synchronized.
 */
public class MSExchangeBackupEvent implements EventSource
{
    /**
     * Static, so every instance formats its messages through the same MSExchangeRes object.
     */
    private static final MSExchangeRes MSEXCHANGE_RES = new MSExchangeRes();

    /**
     * Holds listeners in insertion order, which is the order the fire methods call them in.
     * Duplicates are kept, so a listener added twice is called twice per event.
     */
    private LinkedList llListeners = new LinkedList();

    public MSExchangeBackupEvent()
    {
    }

    /**
     * Calls doInfo on each listener. All the message-formatting fire methods below route through
     * here, as does fireUpdateDatabaseEvent. An exception thrown by a listener leaves this method,
     * and listeners after it are not called for this event.
     */
    public final void fireInfoEvent(Object oPayload)
    {
        // One event is built per call and shared by every listener, with this object as its
        // source.
        PayloadEvent uPayload = new PayloadEvent(this, oPayload);

        // Listeners must not add or remove listeners from inside a callback, because changing the
        // LinkedList while this iterator walks it can make next throw
        // ConcurrentModificationException.
        Iterator iter = llListeners.iterator();
        while (iter.hasNext())
        {
            Listener uListener = (Listener)iter.next();
            uListener.doInfo(uPayload);
        }
    }

    /**
     * Same dispatch as fireInfoEvent, but each listener's doWarn is called.
     */
    public final void fireWarnEvent(Object oPayload)
    {
        PayloadEvent uPayload = new PayloadEvent(this, oPayload);

        Iterator iter = llListeners.iterator();
        while (iter.hasNext())
        {
            Listener uListener = (Listener)iter.next();
            uListener.doWarn(uPayload);
        }
    }

    /**
     * Same dispatch as fireInfoEvent, but each listener's doError is called.
     */
    public final void fireErrorEvent(Object oPayload)
    {
        PayloadEvent uPayload = new PayloadEvent(this, oPayload);

        Iterator iter = llListeners.iterator();
        while (iter.hasNext())
        {
            Listener uListener = (Listener)iter.next();
            uListener.doError(uPayload);
        }
    }

    public final void fireStartBackupEvent(Object oPayload)
    {
        // oPayload must be non-null, since toString is called on it. Its text is filled into the
        // START_BACKUP message, and that String, not the original object, becomes the payload
        // listeners receive.
        final String sMsg = MSEXCHANGE_RES.getMessage(MSExchangeRes.START_BACKUP, oPayload.toString());
        // Goes out as an info event, so listeners can tell this step from other info events only
        // by the message text.
        fireInfoEvent(sMsg);
    }

    public final void fireEndBackupEvent(Object oPayload)
    {
        // The same non-null rule and info routing hold for every start, end, remove and truncate
        // method down to fireEndTruncateLogEvent; they differ only in the message key.
        final String sMsg = MSEXCHANGE_RES.getMessage(MSExchangeRes.END_BACKUP, oPayload.toString());
        fireInfoEvent(sMsg);
    }

    public final void fireStartBackupServerEvent(Object oPayload)
    {
        final String sMsg = MSEXCHANGE_RES.getMessage(MSExchangeRes.START_BACKUP_SERVER, oPayload.toString());
        fireInfoEvent(sMsg);
    }

    public final void fireEndBackupServerEvent(Object oPayload)
    {
        final String sMsg = MSEXCHANGE_RES.getMessage(MSExchangeRes.END_BACKUP_SERVER, oPayload.toString());
        fireInfoEvent(sMsg);
    }

    public final void fireStartBackupServiceEvent(Object oPayload)
    {
        final String sMsg = MSEXCHANGE_RES.getMessage(MSExchangeRes.START_BACKUP_SERVICE, oPayload.toString());
        fireInfoEvent(sMsg);
    }

    public final void fireEndBackupServiceEvent(Object oPayload)
    {
        final String sMsg = MSEXCHANGE_RES.getMessage(MSExchangeRes.END_BACKUP_SERVICE, oPayload.toString());
        fireInfoEvent(sMsg);
    }

    public final void fireStartBackupStorageGroupEvent(Object oPayload)
    {
        final String sMsg = MSEXCHANGE_RES.getMessage(MSExchangeRes.START_BACKUP_STORAGE_GROUP, oPayload.toString());
        fireInfoEvent(sMsg);
    }

    public final void fireEndBackupStorageGroupEvent(Object oPayload)
    {
        final String sMsg = MSEXCHANGE_RES.getMessage(MSExchangeRes.END_BACKUP_STORAGE_GROUP, oPayload.toString());
        fireInfoEvent(sMsg);
    }

    public final void fireStartBackupDatabaseEvent(Object oPayload)
    {
        final String sMsg = MSEXCHANGE_RES.getMessage(MSExchangeRes.START_BACKUP_DATABASE, oPayload.toString());
        fireInfoEvent(sMsg);
    }

    public final void fireEndBackupDatabaseEvent(Object oPayload)
    {
        final String sMsg = MSEXCHANGE_RES.getMessage(MSExchangeRes.END_BACKUP_DATABASE, oPayload.toString());
        fireInfoEvent(sMsg);
    }

    public final void fireStartBackupFileEvent(Object oPayload)
    {
        final String sMsg = MSEXCHANGE_RES.getMessage(MSExchangeRes.START_BACKUP_FILE, oPayload.toString());
        fireInfoEvent(sMsg);
    }

    public final void fireEndBackupFileEvent(Object oPayload)
    {
        final String sMsg = MSEXCHANGE_RES.getMessage(MSExchangeRes.END_BACKUP_FILE, oPayload.toString());
        fireInfoEvent(sMsg);
    }

    public final void fireStartBackupLogEvent(Object oPayload)
    {
        final String sMsg = MSEXCHANGE_RES.getMessage(MSExchangeRes.START_BACKUP_LOG, oPayload.toString());
        fireInfoEvent(sMsg);
    }

    public final void fireEndBackupLogEvent(Object oPayload)
    {
        final String sMsg = MSEXCHANGE_RES.getMessage(MSExchangeRes.END_BACKUP_LOG, oPayload.toString());
        fireInfoEvent(sMsg);
    }

    public final void fireStartTruncateLogEvent(Object oPayload)
    {
        final String sMsg = MSEXCHANGE_RES.getMessage(MSExchangeRes.START_TRUNCATE_LOG, oPayload.toString());
        fireInfoEvent(sMsg);
    }

    public final void fireRemoveLogFileEvent(Object oPayload)
    {
        final String sMsg = MSEXCHANGE_RES.getMessage(MSExchangeRes.REMOVE_LOG_FILE, oPayload.toString());
        fireInfoEvent(sMsg);
    }

    public final void fireEndTruncateLogEvent(Object oPayload)
    {
        final String sMsg = MSEXCHANGE_RES.getMessage(MSExchangeRes.END_TRUNCATE_LOG, oPayload.toString());
        fireInfoEvent(sMsg);
    }

    /**
     * Snapshot, restore, mount and dismount events skip the message table. They pass oPayload
     * unformatted to a dedicated callback, so listeners get the caller's object itself.
     */
    public final void fireStartSnapShotEvent(Object oPayload)
    {
        PayloadEvent uPayload = new PayloadEvent(this, oPayload);

        Iterator iter = llListeners.iterator();
        while (iter.hasNext())
        {
            Listener uListener = (Listener)iter.next();
            uListener.doStartSnapShot(uPayload);
        }
    }

    public final void fireFinishSnapShotEvent(Object oPayload)
    {
        PayloadEvent uPayload = new PayloadEvent(this, oPayload);

        Iterator iter = llListeners.iterator();
        while (iter.hasNext())
        {
            Listener uListener = (Listener)iter.next();
            uListener.doFinishSnapShot(uPayload);
        }
    }

    /**
     * Only notifies listeners through doRetrySnapShot; this class does not retry anything itself.
     */
    public final void fireRetrySnapShotEvent(Object oPayload)
    {
        PayloadEvent uPayload = new PayloadEvent(this, oPayload);

        Iterator iter = llListeners.iterator();
        while (iter.hasNext())
        {
            Listener uListener = (Listener)iter.next();
            uListener.doRetrySnapShot(uPayload);
        }
    }

    public final void fireStartRestoreDatabaseEvent(Object oPayload)
    {
        PayloadEvent uPayload = new PayloadEvent(this, oPayload);

        Iterator iter = llListeners.iterator();
        while (iter.hasNext())
        {
            Listener uListener = (Listener)iter.next();
            uListener.doStartRestoreDatabase(uPayload);
        }
    }

    public final void fireEndRestoreDatabaseEvent(Object oPayload)
    {
        PayloadEvent uPayload = new PayloadEvent(this, oPayload);

        Iterator iter = llListeners.iterator();
        while (iter.hasNext())
        {
            Listener uListener = (Listener)iter.next();
            uListener.doEndRestoreDatabase(uPayload);
        }
    }

    /**
     * Dismount and mount each have their own callback, so a listener can react to them without
     * parsing info text.
     */
    public final void fireDismountDatabaseEvent(Object oPayload)
    {
        PayloadEvent uPayload = new PayloadEvent(this, oPayload);

        Iterator iter = llListeners.iterator();
        while (iter.hasNext())
        {
            Listener uListener = (Listener)iter.next();
            uListener.doDismountDatabase(uPayload);
        }
    }

    public final void fireMountDatabaseEvent(Object oPayload)
    {
        PayloadEvent uPayload = new PayloadEvent(this, oPayload);

        Iterator iter = llListeners.iterator();
        while (iter.hasNext())
        {
            Listener uListener = (Listener)iter.next();
            uListener.doMountDatabase(uPayload);
        }
    }


    /**
     * A database about to be updated from its restored copy; listeners get the payload through doInfo.
     */
    public final void fireUpdateDatabaseEvent(Object oPayload)
    {
        // The payload is passed on without the message-table formatting the backup methods use.
        fireInfoEvent(oPayload);
    }

    /**
     * Unlike fireUpdateDatabaseEvent, this reaches listeners through its own callback,
     * doRestoreFileToDatabase.
     */
    public final void fireRestoreFileToDatabaseEvent(Object oPayload)
    {
        PayloadEvent uPayload = new PayloadEvent(this, oPayload);

        Iterator iter = llListeners.iterator();
        while (iter.hasNext())
        {
            Listener uListener = (Listener)iter.next();
            uListener.doRestoreFileToDatabase(uPayload);
        }
    }

    /**
     * Accepts any EventListener, yet the fire methods cast each entry to Listener, so only
     * Listener implementations may be added. No duplicate check is made.
     */
    public final void addListener(EventListener oListener)
    {
        llListeners.add(oListener);
    }

    public final void removeListener(EventListener oListener)
    {
        // LinkedList.remove drops only the first entry equal to oListener. A listener added twice
        // therefore stays registered once, and removing one that is not present changes nothing.
        llListeners.remove(oListener);
    }


    public final void removeAllListeners()
    {
        // Empties the list, so later fire calls reach no one until listeners are added again.
        llListeners.clear();
    }

    /**
     * Implements every callback as a no-op, so a subclass overrides only the events it handles. No
     * method is abstract, but the class must still be subclassed to be instantiated.
     */
    public static abstract class Adapter implements Listener
    {
        /**
         * All backup, log and truncation progress arrives here as a formatted String payload,
         * alongside the raw payloads of fireUpdateDatabaseEvent.
         */
        public void doInfo(PayloadEvent uEvent)
        {
        }

        public void doWarn(PayloadEvent uEvent)
        {
        }

        public void doError(PayloadEvent uEvent)
        {
        }

        public void doStartSnapShot(PayloadEvent uEvent)
        {
        }

        public void doFinishSnapShot(PayloadEvent uEvent)
        {
        }

        public void doRetrySnapShot(PayloadEvent uEvent)
        {
        }

        public void doStartRestoreDatabase(PayloadEvent uEvent)
        {
        }

        public void doEndRestoreDatabase(PayloadEvent uEvent)
        {
        }

        public void doDismountDatabase(PayloadEvent uEvent)
        {
        }

        public void doMountDatabase(PayloadEvent uEvent)
        {
        }

        public void doRestoreFileToDatabase(PayloadEvent uEvent)
        {
        }
    }

    /**
     * Declares one callback per event kind this source fires. Extending EventListener is what lets
     * an implementation be passed to addListener.
     */
    public interface Listener extends EventListener
    {
        /**
         * Gets the formatted messages of every backup, log and truncation step, plus the
         * unformatted payload of fireUpdateDatabaseEvent.
         */
        void doInfo(PayloadEvent uEvent);

        void doWarn(PayloadEvent uEvent);

        void doError(PayloadEvent uEvent);

        void doStartSnapShot(PayloadEvent uEvent);

        void doFinishSnapShot(PayloadEvent uEvent);

        void doRetrySnapShot(PayloadEvent uEvent);

        void doStartRestoreDatabase(PayloadEvent uEvent);

        void doEndRestoreDatabase(PayloadEvent uEvent);

        void doDismountDatabase(PayloadEvent uEvent);

        void doMountDatabase(PayloadEvent uEvent);

        /**
         * Called once per listener for each fireRestoreFileToDatabaseEvent, with the caller's
         * payload unchanged.
         */
        void doRestoreFileToDatabase(PayloadEvent uEvent);
    }
}
