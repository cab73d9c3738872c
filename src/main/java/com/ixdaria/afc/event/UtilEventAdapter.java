package com.ixdaria.afc.event;

/**
 * A UtilEventListener that ignores every message; subclasses take the ones they want.
 */
public abstract class UtilEventAdapter implements UtilEventListener {
    public void onInfo(UtilEventObject e) {
    }

    public void onWarning(UtilEventObject e) {
    }

    public void onError(UtilEventObject e) {
    }
}
