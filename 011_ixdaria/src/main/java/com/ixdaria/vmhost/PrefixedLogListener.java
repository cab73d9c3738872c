/*
 * Forwards log events to the owner's event channel, each formatted as "[prefix] data", so prefix
 * "vm1" and text "done" give "[vm1] done". Info goes to the info and server info channels and
 * errors to the error channel, while verbose events are dropped. Nothing is sent while owner.event
 * is null.
 */
package com.ixdaria.vmhost;

import com.ixdaria.afc.event.ListenerEvent;

import java.text.MessageFormat;

class PrefixedLogListener extends LogListener {

    private final String prefix;
    private final LogTarget owner;

    PrefixedLogListener(LogTarget owner, String prefix) {
        super();
        this.owner = owner;
        this.prefix = prefix;
    }

    public void logInfo(ListenerEvent data) {
        String message;

        message = MessageFormat.format("[{0}] {1}", prefix, data);
        if (owner.event != null) {
            owner.event.fireLogInfoEvent(message);
        }
        if (owner.event != null) {
            owner.event.fireLogServerInfoEvent(message);
        }
    }

    public void logVerbose(ListenerEvent data) {
    }

    public void logError(ListenerEvent data) {
        String message;

        message = MessageFormat.format("[{0}] {1}", prefix, data);
        if (owner.event != null) {
            owner.event.fireLogErrorEvent(message);
        }
    }
}
