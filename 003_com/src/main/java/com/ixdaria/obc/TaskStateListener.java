/*
 * Listener told when a task starts, completes or fails, each time with a PayloadEvent2.
 */
package com.ixdaria.obc;

import java.util.EventListener;

public interface TaskStateListener extends EventListener
{

	public void taskStarted(PayloadEvent2 evt);

	public void taskCompleted(PayloadEvent2 evt);

	public void taskFailed(PayloadEvent2 evt);

}
