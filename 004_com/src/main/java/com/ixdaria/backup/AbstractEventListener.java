/*
 * No-op bodies for every lifecycle callback, so subclasses override only the events they handle.
 */
package com.ixdaria.backup;

public abstract class AbstractEventListener implements ProcessEventListener
{
	public void doError(ValueEvent event)
	{
	}

	public void onStart(ValueEvent event) {
	}

	public void onPause(ValueEvent event) {
	}

	public void onResume(ValueEvent event) {
	}

	public void onFinish(ValueEvent event) {
	}
}
