/*
 * Sends log and file-progress events out to registered listeners. Each fire method wraps its
 * argument in a new LogEvent whose source is this dispatcher. It then walks the listener list in
 * the order listeners were added and calls the matching LogEventListener callback on each one.
 * Every fire method shares the one list, and nothing is ever removed from it, so each listener
 * receives every type of event.
 */
package com.ixdaria.obc;

import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;

public class LogEventDispatcher implements Marker3
{
	private static final ConfigDefaults sharedSink = new ConfigDefaults();
	//LinkedList: not syn
	private LinkedList listeners = new LinkedList();

	private AbstractJobSetting parentHandler = null;

	/**
	 * Listeners are stored as plain EventListener, but every fire method casts each one to
	 * LogEventListener, so a listener that does not implement it makes the next fire call throw
	 * ClassCastException. Adding the same listener twice makes it receive each event twice.
	 */
	public final void addListener(EventListener evtLst)
	{
		listeners.add(evtLst);
	}

	/**
	 * A listener that throws ends the loop, so listeners added after it miss this event.
	 */
	public final void fireInfo(Object source)
	{
		LogEvent evt = new LogEvent(this, source);
		for(Iterator list = listeners.iterator(); list.hasNext(); )
		{
			((LogEventListener)list.next()).doInfo(evt);
		}

	}

	public final void fireWarn(Object source)
	{
		LogEvent evt = new LogEvent(this, source);
		for(Iterator list = listeners.iterator(); list.hasNext();)
		{
			((LogEventListener)list.next()).doWarn(evt);
		}
	}

	public final void fireError(Object source)
	{
		LogEvent evt = new LogEvent(this, source);
		for(Iterator list = listeners.iterator(); list.hasNext();)
		{
			((LogEventListener)list.next()).doError(evt);
		}
	}

	public final void fireDebug(Object source)
	{
		// The thread name is joined directly in front of the text, so on thread main a source of
		// "ready" becomes "mainready". The source must be non-null because toString is called on
		// it.
		source = Thread.currentThread().getName() + source.toString();
		LogEvent evt = new LogEvent(this, source);
		for(Iterator list = listeners.iterator(); list.hasNext();)
		{
			((LogEventListener)list.next()).doDebug(evt);
		}
  	}
	public final void fireStartRefreshFile(Object source)
	{
		LogEvent evt = new LogEvent(this, source);
		for(Iterator list = listeners.iterator(); list.hasNext();)
		{
			((LogEventListener)list.next()).doStartRefreshFile(evt);
		}
	}
	public final void fireEndRefreshFile(Object source)
	{
		LogEvent evt = new LogEvent(this, source);
		for(Iterator list = listeners.iterator(); list.hasNext();)
		{
			((LogEventListener)list.next()).doEndRefreshFile(evt);
		}
	}
  	public final void fireStartReplicateFileUnsync(Object source)
	{
		LogEvent evt = new LogEvent(this, source);
		for(Iterator list = listeners.iterator(); list.hasNext();)
		{
			((LogEventListener)list.next()).doStartReplicateFileUnsync(evt);
		}
  	}
	public final void fireEndReplicateFileUnsync(Object source)
	{
		LogEvent evt = new LogEvent(this, source);
		for(Iterator list = listeners.iterator(); list.hasNext();)
		{
			((LogEventListener)list.next()).doEndReplicateFileUnsync(evt);
		}
  	}

  	public final void fireFileReplicated(Object source)
	{
		LogEvent evt = new LogEvent(this, source);
		for(Iterator list = listeners.iterator(); list.hasNext(); )
		{
			((LogEventListener)list.next()).onFileReplicated(evt);
		}
  	}

  	public final void fireFileSkipped(Object source)
	{
		LogEvent evt = new LogEvent(this, source);
		for(Iterator list = listeners.iterator(); list.hasNext(); )
		{
			((LogEventListener)list.next()).onFileSkipped(evt);
		}
  	}

	public final void firePreReplicateFile(Object source)
	{
		LogEvent evt = new LogEvent(this, source);
		for (Iterator list = listeners.iterator(); list.hasNext();)
		{
			((LogEventListener) list.next()).doPreReplicateFile(evt);
		}
	}

	public final void firePostReplicateFile(Object source)
	{
		LogEvent evt = new LogEvent(this, source);
		for (Iterator list = listeners.iterator(); list.hasNext();)
		{
			((LogEventListener) list.next()).doPostReplicateFile(evt);
		}
	}
	public final void fireListFile(Object source)
	{
		LogEvent evt = new LogEvent(this, source);
		for (Iterator list = listeners.iterator(); list.hasNext();)
		{
			((LogEventListener) list.next()).doListFile(evt);
		}
	}
  	public final void fireDeleteFile(Object source)
	{
		LogEvent evt = new LogEvent(this, source);
		for(Iterator list = listeners.iterator(); list.hasNext(); )
		{
			((LogEventListener)list.next()).doDeleteFile(evt);
		}
  	}
  	public final void fireFileRestored(Object source)
	{
		LogEvent evt = new LogEvent(this, source);
		for(Iterator list = listeners.iterator(); list.hasNext(); )
		{
			((LogEventListener)list.next()).onFileRestored(evt);
		}
  	}
	/**
	 * This routes to onFileEvent, so a listener must implement that callback to receive these
	 * notices.
	 */
	public final void fireFileNotice(Object source)
	{
		LogEvent evt = new LogEvent(this, source);
		for(Iterator list = listeners.iterator(); list.hasNext(); )
		{
			((LogEventListener)list.next()).onFileEvent(evt);
		}
	}
  	/**
  	 * Like the other file events, a failure is delivered with the raw source object, and no
  	 * thread-name prefix is added as fireDebug does.
  	 */
  	public final void fireFileFailed(Object source)
	{
		LogEvent evt = new LogEvent(this, source);
		for(Iterator list = listeners.iterator(); list.hasNext(); )
		{
			((LogEventListener)list.next()).onFileFailed(evt);
		}
  	}
}
