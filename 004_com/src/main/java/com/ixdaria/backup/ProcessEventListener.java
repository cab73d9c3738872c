package com.ixdaria.backup;

import java.util.EventListener;

/**
 * Lifecycle callbacks for a process, each given a ValueEvent.
 */
public interface ProcessEventListener
    extends EventListener
{

    public abstract void doError(ValueEvent valueevent);

    public abstract void onStart(ValueEvent valueevent);

    public abstract void onFinish(ValueEvent valueevent);

    public abstract void onResume(ValueEvent valueevent);

    public abstract void onPause(ValueEvent valueevent);
}
