package com.ixdaria.afc.event;

import com.ixdaria.obc.LogEvent;

/**
 * Base of the listeners of a backup set's events; they take the events they define a method for.
 * Added to a BackupSetEvent, it hears the set's info, warning and error log events as onInfo,
 * onWarning and onError, and its interruptions as onInterruptedBy..., each a ListenerEvent of the
 * message.
 */
public class BackupSetEventAdapter extends BackupEventAdapter implements EventListener2 {

    // The set's log listeners of the engine (BackupLogListener, LogEventHandler) take these
    // events under their log... names.
    public void onInfo(ListenerEvent e) {
        logInfo(e);
    }

    public void onWarning(ListenerEvent e) {
        logWarning(e);
    }

    public void onError(ListenerEvent e) {
        logError(e);
    }

    public void logInfo(ListenerEvent e) {
    }

    public void logWarning(ListenerEvent e) {
        logWarn(e);
    }

    public void logWarn(ListenerEvent e) {
    }

    public void logError(ListenerEvent e) {
    }

    public void onInterruptedBySystem(ListenerEvent e) {
    }

    public void onInterruptedByUser(ListenerEvent e) {
    }

    public void onInterruptedByQuota(ListenerEvent e) {
    }

    public void onInterruptedByScheduler(ListenerEvent e) {
    }

    // The set's interruptions, as BackupSetEvent fires them.
    public void onFileStart(LogEvent event) {
        onInterruptedBySystem(new ListenerEvent(event.getSource(), event.getData()));
    }

    public void onFileEnd(LogEvent event) {
        onInterruptedByUser(new ListenerEvent(event.getSource(), event.getData()));
    }

    public void onFileSkip(LogEvent event) {
        onInterruptedByQuota(new ListenerEvent(event.getSource(), event.getData()));
    }

    public void onFileError(LogEvent event) {
        onInterruptedByScheduler(new ListenerEvent(event.getSource(), event.getData()));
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
