package com.ixdaria.backup;

import com.ixdaria.afc.event.Event;
import com.ixdaria.afc.event.ProgressEvent;

import java.util.EventListener;

/**
 * Receives what a restore, a decrypt or a local-copy delete reports through its RestoreEvent. Every
 * method does nothing here; a listener overrides the ones it needs.
 */
public class RestoreListenerAdapter implements EventListener
{
	public void onBegin(ProgressEvent pe)
	{
	}

	public void onInfo(ProgressEvent pe)
	{
	}

	public void onWarn(ProgressEvent pe)
	{
	}

	public void onError(ProgressEvent pe)
	{
	}

	/**
	 * A line for the job's log; the event's type is the log level set on the RestoreEvent.
	 */
	public void onLog(ProgressEvent pe)
	{
	}

	public void onCancel(ProgressEvent pe)
	{
	}

	public void onComplete(ProgressEvent pe)
	{
	}

	/**
	 * The status line: the action as the event's type, the file it works on as its path.
	 */
	public void onStatus(ProgressEvent pe)
	{
	}

	/**
	 * An item done by a delete; the data is a message or the deleted item.
	 */
	public void onDeleteProgress(Event event)
	{
	}

	public void onDeleteFailed(Event event)
	{
	}
}
