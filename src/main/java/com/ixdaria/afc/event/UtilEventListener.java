package com.ixdaria.afc.event;

/**
 * Takes the messages of the utility classes (file listing, native calls); the event's object is
 * the message.
 */
public interface UtilEventListener extends EventListener {
    void onInfo(UtilEventObject e);

    void onWarning(UtilEventObject e);

    void onError(UtilEventObject e);
}
