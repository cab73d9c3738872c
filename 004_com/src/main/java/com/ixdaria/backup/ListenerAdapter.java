package com.ixdaria.backup;

/**
 * Every callback is a no-op, so subclasses override only the events they need.
 */
public abstract class ListenerAdapter
        implements ChangeListener {

    public void onBegin(ChangeEvent aEvent) {
    }

    public void onProgress(ChangeEvent aEvent) {
    }

    public void onFinish(ChangeEvent aEvent) {
    }
}
