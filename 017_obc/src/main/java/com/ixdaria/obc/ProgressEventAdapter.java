/*
 * Forwards task start, completion and error events to the owner task's progress view; other
 * callbacks keep their inherited behavior.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.TaskEvent;
import com.ixdaria.afc.event.TaskEventAdapter;

class ProgressEventAdapter extends TaskEventAdapter
{
	private final LocalCopyDeleteTask owner;
	
	ProgressEventAdapter(LocalCopyDeleteTask owner)
	{
		this.owner = owner;
	}
	
	public void onStart(TaskEvent evt)
	{
		LocalCopyDeleteTask.getProgressView(owner).showStart(evt);
	}

	public void onComplete(TaskEvent evt)
	{
		LocalCopyDeleteTask.getProgressView(owner).showComplete(evt);
	}

	public void onError(TaskEvent evt)
	{
		LocalCopyDeleteTask.getProgressView(owner).showError(evt);
	}

	/**
	 * Writes the event's text form to standard output.
	 */
	public void printEvent(TaskEvent evt)
	{
		System.out.println(evt.toString());
	}
}
