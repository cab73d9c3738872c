package com.ixdaria.obc;

/**
 * A TaskListener that does nothing; subclasses override what they need.
 */
public class TaskListenerAdapter implements TaskListener
{
	public void onStarted()
	{}

	public void onFinished(boolean success)
	{}
}
