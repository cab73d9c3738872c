/*
 * Callback interface for process lifecycle notifications (error, start, finish, resume and pause),
 * each delivered as a ValueEvent.
 */
package com.ixdaria.backup;

import java.util.EventListener;

public interface ProcessEventListener
    extends EventListener
{

    public abstract void doError(ValueEvent event);

    public abstract void onStart(ValueEvent event);

    public abstract void onFinish(ValueEvent event);

    public abstract void onResume(ValueEvent event);

    public abstract void onPause(ValueEvent event);
}
