/*
 * Keeps listeners in the order they were added and calls handleEvent on each one in that order
 * when fireAll runs.
 */
package com.ixdaria.backup;

import java.util.EventListener;
import java.util.LinkedList;

public class EventDispatcher5 implements EventSource
{
    private LinkedList listeners = new LinkedList();

    public EventDispatcher5()
    {
        super();
    }

    public final void fireAll()
    {
        // Each listener is cast to BackupEventListener3, so adding any other EventListener makes
        // fireAll throw.
        for (int i = 0; i < this.listeners.size(); i++)
            ((BackupEventListener3) this.listeners.get(i)).handleEvent();
    }

    public final void addListener(EventListener aListener)
    {
        this.listeners.add(aListener);
    }
}
