/*
 * Keeps listeners in the order they were added and forwards node events and end signals to each of
 * them in that order.
 */
package com.ixdaria.obc;

import java.util.EventListener;
import java.util.LinkedList;

public class BackupEventDispatcher2 implements com.ixdaria.obc.NodeEventSource
{
    private LinkedList listeners = new LinkedList();

    public final void fireLogEvent(DatabaseTreeNodeBase n)
    {
        // addListener accepts any EventListener, but each one is cast to NodeEventListener here,
        // so any other type throws ClassCastException at the next fire.
        for (int i = 0; i < listeners.size(); i++)
            ((NodeEventListener) listeners.get(i)).handleNodeEvent(n);
    }

    public final void fireEndEvent()
    {
        for (int i = 0; i < listeners.size(); i++)
            ((NodeEventListener) listeners.get(i)).handleEndEvent();
    }

    public final void addListener(EventListener eventListener)
    {
        listeners.add(eventListener);
    }
}
