package com.ixdaria.afc.event;

import com.ixdaria.obc.AbstractLogListener;
import com.ixdaria.obc.LogEvent;

/**
 * Base of listeners that take only the events they define a method for. Added to a
 * BackupSetEvent, it hears the set's stop events (which that source fires as onNotify) as
 * onStopEvent; the other events of the set pass it by.
 */
public class BackupEventAdapter extends AbstractLogListener implements BackupEventListener {

    public void onAbortEvent(EventInfo event) {
    }

    public void onCancelEvent(EventInfo event) {
    }

    public void onStopEvent(EventInfo event) {
    }

    public void onFailEvent(EventInfo event) {
    }

    public void onNotify(LogEvent event) {
        onStopEvent(new EventInfo(event.getSource(), event.getData()));
    }
}
