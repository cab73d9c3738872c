package com.ixdaria.backup;

import com.ixdaria.afc.event.Event;
import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.event.ProgressEvent;

import java.util.ArrayList;
import java.util.EventListener;

/**
 * Hands what a restore, a decrypt or a local-copy delete reports to the RestoreListenerAdapter
 * listeners added to it, in the order they were added. Listeners of other types are kept but get
 * nothing. The information, warning and error events of the managers a job works with (an
 * EventHandler's) reach the listeners as the job's own.
 */
public class RestoreEvent extends EventHandler
{
	private final ArrayList listeners = new ArrayList();
	private String logLevel = "info";

	public synchronized void addListener(EventListener listener)
	{
		if (listener != null && !listeners.contains(listener))
			listeners.add(listener);
	}

	public synchronized void removeListener(EventListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * The level the log lines are reported with ("info" until set).
	 */
	public synchronized void setLogLevel(String logLevel)
	{
		this.logLevel = logLevel;
	}

	public void begin(String message)
	{
		ProgressEvent pe = newEvent("", message, "", -1);
		RestoreListenerAdapter[] all = getListeners();
		for (int i = 0; i < all.length; i++)
			all[i].onBegin(pe);
	}

	public void info(String message)
	{
		ProgressEvent pe = newEvent("", message, "", -1);
		RestoreListenerAdapter[] all = getListeners();
		for (int i = 0; i < all.length; i++)
			all[i].onInfo(pe);
	}

	public void warn(String message)
	{
		ProgressEvent pe = newEvent("", message, "", -1);
		RestoreListenerAdapter[] all = getListeners();
		for (int i = 0; i < all.length; i++)
			all[i].onWarn(pe);
	}

	public void error(String message)
	{
		ProgressEvent pe = newEvent("", message, "", -1);
		RestoreListenerAdapter[] all = getListeners();
		for (int i = 0; i < all.length; i++)
			all[i].onError(pe);
	}

	/**
	 * A line for the job's log about the file at path; percent is -1 where it doesn't apply.
	 */
	public void log(String message, String path, int percent)
	{
		ProgressEvent pe;
		synchronized (this)
		{
			pe = newEvent(logLevel, message, path, percent);
		}
		RestoreListenerAdapter[] all = getListeners();
		for (int i = 0; i < all.length; i++)
			all[i].onLog(pe);
	}

	public void cancelled(String message)
	{
		ProgressEvent pe = newEvent("", message, "", -1);
		RestoreListenerAdapter[] all = getListeners();
		for (int i = 0; i < all.length; i++)
			all[i].onCancel(pe);
	}

	public void completed(String message)
	{
		ProgressEvent pe = newEvent("", message, "", 100);
		RestoreListenerAdapter[] all = getListeners();
		for (int i = 0; i < all.length; i++)
			all[i].onComplete(pe);
	}

	/**
	 * The start, end and error events of a task the job runs, passed on as its own.
	 */
	public void fireStarted(Event event)
	{
		begin(event.toString());
	}

	public void fireCompleted(Event event)
	{
		completed(event.toString());
	}

	public void fireErrorEvent(Event event)
	{
		error(event.toString());
	}

	public void fireInfoEvent(Object message)
	{
		info(String.valueOf(message));
	}

	public void fireWarnEvent(Object message)
	{
		warn(String.valueOf(message));
	}

	public void fireErrorEvent(Object message)
	{
		error(String.valueOf(message));
	}

	public void setStatus(String message)
	{
		setCurrentAction(message, "");
	}

	/**
	 * Shows what is being done (action) to which file (path).
	 */
	public void setCurrentAction(String action, String path)
	{
		ProgressEvent pe = newEvent(action, action, path, -1);
		RestoreListenerAdapter[] all = getListeners();
		for (int i = 0; i < all.length; i++)
			all[i].onStatus(pe);
	}

	/**
	 * An item done: a message or the item itself.
	 */
	public void notifyProgress(Object item)
	{
		Event event = new Event(this, item);
		RestoreListenerAdapter[] all = getListeners();
		for (int i = 0; i < all.length; i++)
			all[i].onDeleteProgress(event);
	}

	public void notifyFailure(Object item)
	{
		Event event = new Event(this, item);
		RestoreListenerAdapter[] all = getListeners();
		for (int i = 0; i < all.length; i++)
			all[i].onDeleteFailed(event);
	}

	private static ProgressEvent newEvent(String type, String message, String path, int percent)
	{
		return new ProgressEvent(type, message == null ? "" : message, path == null ? "" : path, "", percent);
	}

	private synchronized RestoreListenerAdapter[] getListeners()
	{
		ArrayList adapters = new ArrayList();
		for (int i = 0; i < listeners.size(); i++)
		{
			if (listeners.get(i) instanceof RestoreListenerAdapter)
				adapters.add(listeners.get(i));
		}
		return (RestoreListenerAdapter[]) adapters.toArray(new RestoreListenerAdapter[adapters.size()]);
	}
}
