/*
 * Relays restore job events to the registered listeners. Each fire method wraps its value in a new
 * ValueEvent with this object as the source, then calls the matching RestoreListener method on
 * every listener in the order they were added. The helpers updateBytesRestored, updateProgress and
 * reportError forward to setProgressValue, setProgressMessage and fireLogError.
 */
package com.ixdaria.backup;

import java.util.EventListener;
import java.util.Vector;

/**
 * Dispatches the events of a restore job to the registered RestoreListeners, each as a ValueEvent
 * with this dispatcher as its source. Listeners are called in the order they were added.
 */
public class JobListener
{
	/**
	 * The type here is EventListener, but every fire method casts each element to RestoreListener,
	 * so only RestoreListeners may be added.
	 */
	protected Vector listeners = new Vector();

	public JobListener()
	{
	}

	public final void addListener(EventListener listener)
	{
		// A listener that is already present is not added again, so it is called once per event.
		if (!listeners.contains(listener))
			listeners.addElement(listener);
	}

	public final void removeListener(EventListener listener)
	{
		listeners.removeElement(listener);
	}

	public final void addRestoreListener(RestoreListener listener)
	{
		addListener(listener);
	}

	public final void removeRestoreListener(RestoreListener listener)
	{
		removeListener(listener);
	}

	public final void fireStartRestore(Object value)
	{
		ValueEvent event = new ValueEvent(this, value);
		// The size is read on each pass, so a listener added or removed during dispatch changes
		// which later listeners are reached.
		for (int i = 0; i < listeners.size(); ++i)
			((RestoreListener) listeners.elementAt(i)).doStartRestore(event);
	}

	public final void fireStopRestore(Object value)
	{
		ValueEvent event = new ValueEvent(this, value);
		for (int i = 0; i < listeners.size(); ++i)
			((RestoreListener) listeners.elementAt(i)).doStopRestore(event);
	}

	public final void fireLogInfo(Object value)
	{
		ValueEvent event = new ValueEvent(this, value);
		for (int i = 0; i < listeners.size(); ++i)
			((RestoreListener) listeners.elementAt(i)).doLogInfo(event);
	}

	public final void fireLogWarn(Object value)
	{
		ValueEvent event = new ValueEvent(this, value);
		for (int i = 0; i < listeners.size(); ++i)
			((RestoreListener) listeners.elementAt(i)).doLogWarn(event);
	}

	public final void fireLogError(Object value)
	{
		ValueEvent event = new ValueEvent(this, value);
		for (int i = 0; i < listeners.size(); ++i)
			((RestoreListener) listeners.elementAt(i)).doLogError(event);
	}

	public final void fireSetCurrentFileSize(Long size)
	{
		ValueEvent event = new ValueEvent(this, size);
		for (int i = 0; i < listeners.size(); ++i)
			((RestoreListener) listeners.elementAt(i)).doSetCurrentFileSize(event);
	}

	public final void fireSetTotalSize(Long size)
	{
		ValueEvent event = new ValueEvent(this, size);
		for (int i = 0; i < listeners.size(); ++i)
			((RestoreListener) listeners.elementAt(i)).doSetTotalSize(event);
	}

	public final void fireFileDone(Object value)
	{
		ValueEvent event = new ValueEvent(this, value);
		for (int i = 0; i < listeners.size(); ++i)
			((RestoreListener) listeners.elementAt(i)).onRestoreFileDone(event);
	}

	/**
	 * The bytes restored so far in the whole job.
	 */
	public final void updateBytesRestored(Long bytes)
	{
		// The running byte total reaches listeners through onRestoreProgress.
		setProgressValue(bytes);
	}

	public final void setProgressValue(Long bytes)
	{
		ValueEvent event = new ValueEvent(this, bytes);
		for (int i = 0; i < listeners.size(); ++i)
			((RestoreListener) listeners.elementAt(i)).onRestoreProgress(event);
	}

	/**
	 * The message and path of the file being restored and its percentage done.
	 */
	public final void updateProgress(String message, String path, int percent)
	{
		setProgressMessage(message, path, percent);
	}

	public final void setProgressMessage(String message, String path, int percent)
	{
		// For example, "Restoring", "C:\a.txt" and 40 give "Restoring C:\a.txt (40%)"; a null
		// message or path shows as "null".
		ValueEvent event = new ValueEvent(this, message + " " + path + " (" + percent + "%)");
		for (int i = 0; i < listeners.size(); ++i)
			((RestoreListener) listeners.elementAt(i)).onRestoreFileStart(event);
	}

	public final void reportError(Exception e)
	{
		// The exception itself, not its message, becomes the event value.
		fireLogError(e);
	}
}
