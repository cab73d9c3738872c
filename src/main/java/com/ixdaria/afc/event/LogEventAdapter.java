package com.ixdaria.afc.event;

/**
 * A LogEventListener that ignores every message; subclasses take the ones they want.
 */
public abstract class LogEventAdapter implements LogEventListener {
    public void onDebugLog(ListenerEvent e) {
    }

    public void onInfoLog(ListenerEvent e) {
    }

    public void onWarning(ListenerEvent e) {
    }

    public void onError(ListenerEvent e) {
    }
}
