package com.ixdaria.afc.event;

import com.ixdaria.obc.AbstractLogListener;
import com.ixdaria.obc.LogEvent;

/**
 * Base of listeners that take only the events they define a method for. Added to a
 * BackupSetEvent, it hears the set's stop events (which that source fires as onNotify) as
 * onStopEvent; the other events of the set pass it by.
 */
public class BackupEventAdapter extends AbstractLogListener implements BackupEventListener {

    public void onAbortEvent(ListenerEvent event) {
    }

    public void onCancelEvent(ListenerEvent event) {
    }

    public void onStopEvent(ListenerEvent event) {
    }

    public void onFailEvent(ListenerEvent event) {
    }

    public void onNotify(LogEvent event) {
        onStopEvent(new ListenerEvent(event.getSource(), event.getData()));
    }
}
