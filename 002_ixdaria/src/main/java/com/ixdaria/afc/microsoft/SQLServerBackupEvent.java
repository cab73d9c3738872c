/*
 * Sends info, warning and error messages to registered listeners. Database and log start/end
 * notices are formatted through SQLServerRes and sent as info. Each fire method builds one
 * ListenerEvent with this object as its source and passes it to every listener in the order they
 * were added.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.event.EventSource;
import com.ixdaria.afc.event.ListenerEvent;

import java.util.EventListener;
import java.util.LinkedList;

public class SQLServerBackupEvent implements EventSource
{
	private static final SQLServerRes i18n = new SQLServerRes();
	private LinkedList listeners = new LinkedList();

	public SQLServerBackupEvent()
	{
	}

	public final void fireStartBackupEvent(Object o)
	{
	}

	public final void fireEndBackupEvent(Object o)
	{
	}

	public final void fireStartBackupDatabaseEvent(Object o)
	{
		// Uses o.toString() to fill the message, so o must not be null.
		fireInfoEvent(i18n.getMessage(SQLServerRes.START_BACKUP_DATABASE, o.toString()));
	}

	public final void fireEndBackupDatabaseEvent(Object o)
	{
		fireInfoEvent(i18n.getMessage(SQLServerRes.END_BACKUP_DATABASE, o.toString()));
	}

	public final void fireStartBackupLogEvent(Object o)
	{
		fireInfoEvent(i18n.getMessage(SQLServerRes.START_BACKUP_LOG, o.toString()));
	}

	public final void fireEndBackupLogEvent(Object o)
	{
		fireInfoEvent(i18n.getMessage(SQLServerRes.END_BACKUP_LOG, o.toString()));
	}

	public void fireInfoEvent(Object message)
	{
		ListenerEvent listenerEvent = new ListenerEvent(this, message);
		// Copies the list first, so a listener that adds or removes listeners during dispatch does
		// not disturb this loop.
		Object[] listeners = this.listeners.toArray();

		for (int i = 0; i < listeners.length; i++)
		{
			((Listener) listeners[i]).doInfo(listenerEvent);
		}
	}

	public void fireWarnEvent(Object message)
	{
		ListenerEvent listenerEvent = new ListenerEvent(this, message);
		Object[] listeners = this.listeners.toArray();

		for (int i = 0; i < listeners.length; i++)
		{
			((Listener) listeners[i]).doWarn(listenerEvent);
		}
	}

	public void fireErrorEvent(Object message)
	{
		ListenerEvent listenerEvent = new ListenerEvent(this, message);
		Object[] listeners = this.listeners.toArray();

		for (int i = 0; i < listeners.length; i++)
		{
			((Listener) listeners[i]).doError(listenerEvent);
		}
	}

	/**
	 * Accepts any EventListener, but the fire methods cast every entry to Listener, so only
	 * Listener instances should be added.
	 */
	public final void addListener(EventListener listener)
	{
		listeners.add(listener);
	}

	public final void removeListener(EventListener listener)
	{
		listeners.remove(listener);
	}

	public final void removeAllListeners()
	{
		listeners.clear();
	}

	public LinkedList getAllListeners()
	{
		// Returns the live list, not a copy.
		return listeners;
	}

	public static interface Listener extends EventListener
	{
		void doInfo(ListenerEvent listenerEvent);

		void doWarn(ListenerEvent listenerEvent);

		void doError(ListenerEvent listenerEvent);
	}

	/**
	 * Empty defaults, so a subclass overrides only the levels it needs.
	 */
	public static abstract class Adapter implements Listener
	{
		public void doInfo(ListenerEvent listenerEvent)
		{
		}

		public void doWarn(ListenerEvent listenerEvent)
		{
		}

		public void doError(ListenerEvent listenerEvent)
		{
		}
	}
}
