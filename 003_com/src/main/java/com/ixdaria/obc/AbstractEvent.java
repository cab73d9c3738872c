/*
 * Keeps a list of EventListener objects that callers join and leave through addListener and
 * removeListener, which both lock the list while changing it. getListeners returns the live list
 * itself, not a copy. When the debug system property is "true" (case ignored), each add or remove
 * first prints a line with a timestamp, the thread name, the listener and the list size.
 */
package com.ixdaria.obc;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.EventListener;
import java.util.LinkedList;

public abstract class AbstractEvent implements Marker3
{

    public static final String DEBUG_PROPERTY = System.getProperty("com.ixdaria.afc.event.AbstractEvent.debug");
    /**
     * A property that is unset (null) or has any other value leaves debugging off.
     */
    public static final boolean DEBUG = "true".equalsIgnoreCase(DEBUG_PROPERTY);

    protected LinkedList listeners;

    public AbstractEvent()
    {
        this.listeners = new LinkedList();
    }

    public final Collection getListeners()
    {
        return this.listeners;
    }

    public void addListener(EventListener l)
    {
        if (DEBUG)
        {
            String debugMsg = "{0} [AbstractEvent.addListener] TotalListeners=''{3}'' Thread=''{1}'' EventListener=''{2}(@{4})''";
            // The size is read before the add and outside the lock, so it shows the count before
            // this listener joins.
            debugMsg = MessageFormat.format(debugMsg, new String[]{DateUtil.getTimestamp(), Thread.currentThread().getName(), l.toString(), Integer.toString(listeners.size()), Integer.toString(l.hashCode())});
            System.out.println(debugMsg);
        }

        synchronized (this.listeners)
        {
            this.listeners.add(l);
        }
    }


    public void removeListener(EventListener l)
    {
        if (DEBUG)
        {
            String debugMsg = "{0} [AbstractEvent.removeListener] TotalListeners=''{3}'' Thread=''{1}'' EventListener=''{2}(@{4})''";
            debugMsg = MessageFormat.format(debugMsg, new String[]{DateUtil.getTimestamp(), Thread.currentThread().getName(), l.toString(), Integer.toString(listeners.size()), Integer.toString(l.hashCode())});
            System.out.println(debugMsg);
        }

        synchronized (this.listeners)
        {
            this.listeners.remove(l);
        }
    }
}
