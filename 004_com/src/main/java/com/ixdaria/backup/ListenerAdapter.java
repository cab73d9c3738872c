/*
 * Supplies no-op onBegin, onProgress and onFinish handlers, so subclasses override only the
 * callbacks they need.
 */
package com.ixdaria.backup;

public abstract class ListenerAdapter
        implements ChangeListener {

    public void onBegin(ValueEvent aEvent) {
    }

    public void onProgress(ValueEvent aEvent) {
    }

    public void onFinish(ValueEvent aEvent) {
    }
}
