package com.ixdaria.backup;

import java.util.EventListener;
import java.util.LinkedList;

public class EventDispatcher3 implements EventSource{
    private LinkedList listeners=new LinkedList();
    /**
     * use for fire notification to its recipients
     */
    public final void fireEvent(Object source){
        ValueEvent evt=new ValueEvent(this,source);
        // Dispatch iterates over a snapshot, so listeners added during a callback are not called
        // in this pass. Every listener must implement ChangeEventListener.
        Object[] aListeners=listeners.toArray();
        for(int i=0;i<aListeners.length;i++){
            ((ChangeEventListener)aListeners[i]).eventFired(evt);
        }
    }

    /**
     * use by recipients to add themselves into notification list
     */
    public final void addListener(EventListener listener){
        // Any EventListener is accepted here, but one that is not a ChangeEventListener makes
        // fireEvent throw ClassCastException.
        listeners.add(listener);
    }
}
