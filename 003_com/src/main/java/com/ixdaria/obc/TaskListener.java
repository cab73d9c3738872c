/*
 * Callbacks fired when a task starts and when it finishes, with one boolean.
 */
package com.ixdaria.obc;

import java.util.EventListener;

public abstract interface TaskListener extends EventListener
{
    public abstract void onStarted();
    public abstract void onFinished(boolean aBoolean);
}
