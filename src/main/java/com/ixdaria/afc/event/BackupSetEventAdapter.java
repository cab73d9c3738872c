package com.ixdaria.afc.event;

import com.ixdaria.obc.LogEvent;

/**
 * Base of the listeners of a backup set's events; they take the events they define a method for.
 * Added to a BackupSetEvent, it hears the set's info, warning and error log events as onInfo,
 * onWarning and onError, each a ListenerEvent of the message.
 */
public class BackupSetEventAdapter extends BackupEventAdapter {

    public void onInfo(ListenerEvent e) {
    }

    public void onWarning(ListenerEvent e) {
    }

    public void onError(ListenerEvent e) {
    }

    public void doLogInfo(LogEvent event) {
        onInfo(new ListenerEvent(event.getSource(), event.getData()));
    }

    public void doLogWarn(LogEvent event) {
        onWarning(new ListenerEvent(event.getSource(), event.getData()));
    }

    public void doLogError(LogEvent event) {
        onError(new ListenerEvent(event.getSource(), event.getData()));
    }
}
