package com.ixdaria.obc;

import java.util.EventListener;

/**
 * Callbacks for the start, completion and failure of an operation.
 */
public interface ProgressListener extends EventListener
{
	public void onStarted(PayloadEvent event);

	public void onCompleted(PayloadEvent event);

	public void onFailed(PayloadEvent event);
}
