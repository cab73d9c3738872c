package com.ixdaria.obc;

import java.util.Collection;

/**
 * <b>EventDispatcher</b> extends EventSource and fires
 * LogEvent objects to its ProgressListener instances.
 */

public class EventDispatcher extends EventSource {
    /**
     * creates an instance of EventDispatcher.
     */
    public EventDispatcher() {
    }

    /**
     * Fires an error event to the listeners.
     * 
     * @param msg is the error
     * @see ProgressListener#doError(LogEvent)
     */
    public final void fireError(Object msg) {
        // Each fire method builds one LogEvent and delivers that same instance to every listener
        // in getListeners() order. The cast assumes every listener is a ProgressListener.
        LogEvent event = new LogEvent(this, msg);
        for (ProgressListener l : (Collection<ProgressListener>) getListeners()) {
            l.doError(event);
        }
    }

    /**
     * Fires a status event to the listeners.
     * 
     * @param msg is the event data
     * @see ProgressListener#doStatus(LogEvent)
     */
    public final void fireStatus(Object msg) {
        LogEvent left = new LogEvent(this, msg);
        for (ProgressListener listener : (Collection<ProgressListener>) getListeners()) {
            listener.doStatus(left);
        }
    }

    /**
     * Fires a show-diff event to the listeners.
     * 
     * @see ProgressListener#doShowDiff(LogEvent)
     */
    public final void fireShowDiff(Object msg) {
        LogEvent left = new LogEvent(this, msg);
        for (ProgressListener listener : (Collection<ProgressListener>) getListeners()) {
            listener.doShowDiff(left);
        }
    }

    /**
     * Fires a stop-evaluation event to the listeners.
     * 
     * @see ProgressListener#doStopEvaluation(LogEvent)
     */
    public final void fireStopEvaluation(Object call) {
        LogEvent event = new LogEvent(this, call);
        for (ProgressListener listener : (Collection<ProgressListener>) getListeners()) {
            listener.doStopEvaluation(event);
        }
    }

    /**
     * Fires a progress event to the listeners.
     * 
     * @param data is the event data
     * @see ProgressListener#doProgress(LogEvent)
     */
    public synchronized final void fireProgress(Object data) {
        // Only progress events are synchronized, so a whole progress batch reaches the listeners
        // before another progress fire starts. The other events are not serialized.
        LogEvent event = new LogEvent(this, data);
        for (ProgressListener listener : (Collection<ProgressListener>) getListeners()) {
            listener.doProgress(event);
        }
    }

}
