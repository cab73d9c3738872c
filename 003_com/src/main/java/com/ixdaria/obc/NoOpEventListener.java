/*
 * Gives empty bodies for task start, finish, failure and property change events, so a subclass
 * overrides only the ones it handles.
 */
package com.ixdaria.obc;

public abstract class NoOpEventListener implements TaskEventListener {

    public void taskStarted(LogEvent event) {
    }

    public void taskFinished(LogEvent event) {
    }

    public void taskFailed(LogEvent event) {
    }

    public void propertyChanged(String key, String value) {
    }

}
