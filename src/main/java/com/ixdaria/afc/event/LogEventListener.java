package com.ixdaria.afc.event;

/**
 * Takes the log messages an EventHandler fires; the event's data is the message.
 */
public interface LogEventListener extends EventListener {
    void onDebugLog(ListenerEvent e);

    void onInfoLog(ListenerEvent e);

    void onWarning(ListenerEvent e);

    void onError(ListenerEvent e);
}
