/*
 * Job listener base whose start and finish hooks are fixed no-ops; subclasses may override only
 * onProgress.
 */
package com.ixdaria.obc;

public abstract class AbstractLifecycle implements JobListener
{
	final public void onStart()
	{
	}

	public void onProgress()
	{
	}

	final public void onFinish()
	{
	}
}
