package com.ixdaria.afc.util;

import java.util.ArrayList;

import com.ixdaria.afc.event.UtilEventListener;
import com.ixdaria.afc.event.UtilEventObject;

/**
 * The event source that the utility classes and their native code report to while they work,
 * for example of a file that could not be read. Each fire makes one UtilEventObject with this as
 * source and hands it to every listener in the order they were added.
 */
public class UtilEvent {
    private final ArrayList listeners = new ArrayList();

    public synchronized void addListener(UtilEventListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(UtilEventListener listener) {
        listeners.remove(listener);
    }

    public void fireInfoEvent(Object message) {
        UtilEventObject e = new UtilEventObject(this, message);
        Object[] copy = copy();
        for (int i = 0; i < copy.length; i++) ((UtilEventListener) copy[i]).onInfo(e);
    }

    public void fireWarnEvent(Object message) {
        UtilEventObject e = new UtilEventObject(this, message);
        Object[] copy = copy();
        for (int i = 0; i < copy.length; i++) ((UtilEventListener) copy[i]).onWarning(e);
    }

    public void fireErrorEvent(Object message) {
        UtilEventObject e = new UtilEventObject(this, message);
        Object[] copy = copy();
        for (int i = 0; i < copy.length; i++) ((UtilEventListener) copy[i]).onError(e);
    }

    private synchronized Object[] copy() {
        return listeners.toArray();
    }
}
