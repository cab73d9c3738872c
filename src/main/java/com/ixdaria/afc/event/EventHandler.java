package com.ixdaria.afc.event;

import java.util.LinkedList;

/**
 * Fires log messages to its listeners. Each fire makes one ListenerEvent with this handler as
 * source and the message as data, and hands it to every LogEventListener in the order they were
 * added, and to every MessageListener as a MessageEvent; listeners of other kinds are kept but not told. Debug messages are printed too when the
 * system property com.ixdaria.afc.event.EventHandler.debug is true. A handler is itself an
 * EventListener, so native code that reports back can be given one.
 */
public class EventHandler implements EventSource, EventListener {
    private static final boolean DEBUG = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.event.EventHandler.debug"));

    private static final int DEBUG_LOG = 0;
    private static final int INFO_LOG = 1;
    private static final int WARN_LOG = 2;
    private static final int ERROR_LOG = 3;

    protected LinkedList listeners = new LinkedList();

    public synchronized void addListener(java.util.EventListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public synchronized void removeListener(java.util.EventListener listener) {
        listeners.remove(listener);
    }

    public synchronized void removeAllListeners() {
        listeners.clear();
    }

    public synchronized LinkedList getAllListeners() {
        return new LinkedList(listeners);
    }

    public void fireDebugEvent(Object message) {
        if (DEBUG) System.out.println("[EventHandler.fireDebugEvent] " + message);
        fire(DEBUG_LOG, message);
    }

    public void fireInfoEvent(Object message) {
        fire(INFO_LOG, message);
    }

    public void fireWarnEvent(Object message) {
        fire(WARN_LOG, message);
    }

    public void fireErrorEvent(Object message) {
        fire(ERROR_LOG, message);
    }

    public void fireSystemInfoEvent(Object message) {
        fire(INFO_LOG, message);
    }

    public void fireSystemErrorEvent(Object message) {
        fire(ERROR_LOG, message);
    }

    private void fire(int level, Object message) {
        ListenerEvent e = new ListenerEvent(this, message);
        Object[] copy;
        synchronized (this) {
            copy = listeners.toArray();
        }
        for (int i = 0; i < copy.length; i++) {
            if (copy[i] instanceof MessageListener) {
                MessageListener m = (MessageListener) copy[i];
                MessageEvent me = new MessageEvent("", message);
                switch (level) {
                    case DEBUG_LOG: m.onInfoEvent(me); break;
                    case INFO_LOG: m.onLogEvent(me); break;
                    case WARN_LOG: m.onWarnEvent(me); break;
                    default: m.onErrorEvent(me);
                }
            }
            if (!(copy[i] instanceof LogEventListener)) continue;
            LogEventListener l = (LogEventListener) copy[i];
            switch (level) {
                case DEBUG_LOG: l.onDebugLog(e); break;
                case INFO_LOG: l.onInfoLog(e); break;
                case WARN_LOG: l.onWarning(e); break;
                default: l.onError(e);
            }
        }
    }
}
