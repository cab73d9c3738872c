/*
 * Fans backup events out to registered listeners. Each fire method wraps its message in a
 * ValueEvent whose source is this dispatcher and calls the matching BackupEventListener callback
 * on every listener, in the order they were added. All fire methods share one LinkedList of
 * listeners. A listener that throws stops delivery to the listeners after it, and the exception
 * reaches the caller of the fire method.
 */
package com.ixdaria.backup;

import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * <p>
 * The <b>EventDispatcher2</b> class dispatches the backup events among listeners.
 * </p>
 */
public class EventDispatcher2 implements EventSource2 {
	private final static TitleKeys sharedHelper = new TitleKeys();
	private LinkedList listeners = new LinkedList();
	private DataHeader owner = null;

	/**
	 * Accepts any EventListener, but every fire method casts to BackupEventListener, so a listener
	 * of another type fails with ClassCastException on the first event fired; a listener added
	 * twice is notified twice.
	 */
	public final void addListener(EventListener listener) {
		listeners.add(listener);
	}

	public final void fireInfo(Object message) {
		// One event object is passed to every listener of this call.
		final ValueEvent event = new ValueEvent(this, message);
		// A callback that calls addListener changes the list during this loop and makes the
		// iterator throw ConcurrentModificationException.
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((BackupEventListener) it.next()).doInfo(event);
		}
	}

	public final void fireWarn(Object message) {
		final ValueEvent event = new ValueEvent(this, message);
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((BackupEventListener) it.next()).doWarn(event);
		}
	}

	public final void fireError(Object message) {
		final ValueEvent event = new ValueEvent(this, message);
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((BackupEventListener) it.next()).doError(event);
		}
	}

	public final void fireDebug(Object message) {
		// The thread name is prepended with no separator, so message "start" on thread "main"
		// becomes "mainstart"; a null message throws NullPointerException here, before any
		// listener is called.
		final String s = new StringBuffer().append(Thread.currentThread().getName()).append(message.toString()).toString();
		final ValueEvent event = new ValueEvent(this, s);
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((BackupEventListener) it.next()).doDebug(event);
		}
	}

	public final void fireStartRefreshFile(Object message) {
		final ValueEvent event = new ValueEvent(this, message);
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((BackupEventListener) it.next()).doStartRefreshFile(event);
		}
	}

	public final void fireEndRefreshFile(Object message) {
		final ValueEvent event = new ValueEvent(this, message);
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((BackupEventListener) it.next()).doEndRefreshFile(event);
		}
	}

	public final void fireStartReplicateFileUnsync(Object message) {
		final ValueEvent event = new ValueEvent(this, message);
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((BackupEventListener) it.next()).doStartReplicateFileUnsync(event);
		}
	}

	public final void fireEndReplicateFileUnsync(Object message) {
		final ValueEvent event = new ValueEvent(this, message);
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((BackupEventListener) it.next()).doEndReplicateFileUnsync(event);
		}
	}

	/**
	 * Task and cleanup events go to the on... callbacks, while file events go to the do...
	 * callbacks.
	 */
	public final void fireStartTask(Object message) {
		final ValueEvent event = new ValueEvent(this, message);
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((BackupEventListener) it.next()).onStartTask(event);
		}
	}

	public final void fireEndTask(Object message) {
		final ValueEvent event = new ValueEvent(this, message);
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((BackupEventListener) it.next()).onEndTask(event);
		}
	}

	public final void firePreReplicateFile(Object message) {
		final ValueEvent event = new ValueEvent(this, message);
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((BackupEventListener) it.next()).doPreReplicateFile(event);
		}
	}

	public final void firePostReplicateFile(Object message) {
		final ValueEvent event = new ValueEvent(this, message);
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((BackupEventListener) it.next()).doPostReplicateFile(event);
		}
	}

	public final void fireListFile(Object message) {
		final ValueEvent event = new ValueEvent(this, message);
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((BackupEventListener) it.next()).doListFile(event);
		}
	}

	public final void fireDeleteFile(Object message) {
		final ValueEvent event = new ValueEvent(this, message);
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((BackupEventListener) it.next()).doDeleteFile(event);
		}
	}

	public final void fireStartCleanup(Object message) {
		final ValueEvent event = new ValueEvent(this, message);
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((BackupEventListener) it.next()).onStartCleanup(event);
		}
	}

	public final void fireEndCleanup(Object message) {
		final ValueEvent event = new ValueEvent(this, message);
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((BackupEventListener) it.next()).onEndCleanup(event);
		}
	}
	
	public final void fireStopTask(Object message) {
		final ValueEvent event = new ValueEvent(this, message);
		for (Iterator it = listeners.iterator(); it.hasNext();) {
			((BackupEventListener) it.next()).onStopTask(event);
		}
	}

}
