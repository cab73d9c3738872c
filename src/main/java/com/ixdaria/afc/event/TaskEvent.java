package com.ixdaria.afc.event;

/**
 * An event of a task, carrying the task's data (for a search, its result).
 */
public class TaskEvent extends ListenerEvent {

    public TaskEvent(Object source, Object data) {
        super(source, data);
    }

    /** The data, as the result of the task. */
    public Object getResult() {
        return getData();
    }
}
