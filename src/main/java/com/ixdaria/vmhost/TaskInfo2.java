package com.ixdaria.vmhost;

/**
 * A task as the host's "vimsvc/task_info" prints it: its state ("running", "success", "error"),
 * start and completion times as printed, and the error's message.
 */
class TaskInfo2
{
	String state;

	String startTime;

	String completeTime;

	String errorMessage;

	/**
	 * A task whose state or start time was not printed tells nothing and is passed over.
	 */
	boolean shouldSkip()
	{
		return state == null || startTime == null;
	}
}
