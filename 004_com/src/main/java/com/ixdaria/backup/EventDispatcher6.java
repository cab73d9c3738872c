/*
 * Dispatches state notifications to registered listeners in the order they were added. Each fire
 * method wraps the given value in a ValueEvent whose source is this dispatcher. It then calls the
 * matching StateListener method on a snapshot of the listener list.
 */
package com.ixdaria.backup;

import java.util.EventListener;
import java.util.LinkedList;

public class EventDispatcher6
    implements EventSource
{

    public EventDispatcher6()
    {
        listeners = new LinkedList();
    }

    public final void fireStarted(Object obj)
    {
        ValueEvent changeevent = new ValueEvent(this, obj);
        // The array snapshot lets a listener add or remove listeners during dispatch without
        // disturbing the loop.
        Object aobj[] = listeners.toArray();
        for(int i = 0; i < aobj.length; i++)
            ((StateListener)aobj[i]).onStarted(changeevent);

    }

    public final void fireUpdated(Object obj)
    {
        ValueEvent changeevent = new ValueEvent(this, obj);
        Object aobj[] = listeners.toArray();
        for(int i = 0; i < aobj.length; i++)
            ((StateListener)aobj[i]).onUpdated(changeevent);

    }

    public final void fireFinished(Object obj)
    {
        ValueEvent changeevent = new ValueEvent(this, obj);
        Object aobj[] = listeners.toArray();
        for(int i = 0; i < aobj.length; i++)
            ((StateListener)aobj[i]).onFinished(changeevent);

    }

    public final void addListener(EventListener eventlistener)
    {
        // Duplicates are kept, so a listener added twice is notified twice.
        listeners.add(eventlistener);
    }

    public final void removeAllListeners()
    {
        listeners.clear();
    }

    private LinkedList listeners;
}
