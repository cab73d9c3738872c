/*
 * Forwards the output and error stream events of an operation to the owning task's log events,
 * tagging each message with the caption in brackets.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.ListenerEvent;

import java.text.MessageFormat;

/**
 * A class to pipe the stream of message from an operation to logging.
 */
class LogStreamListener
        extends StreamListenerBase
{

    private final BaseTask owner;

    private final String prefix;

    LogStreamListener(BaseTask bt, String caption)
    {
        super();
        this.owner = bt;
        this.prefix = caption;
    }

    public void doOutputStream(ListenerEvent e)
    {
        // With caption DISK and an event whose text is x, the message reads [DISK] x. Output lines
        // go to both the info log and the server info log.
        String msg = MessageFormat.format("[{0}] {1}", this.prefix, e);
        if(this.owner.taskEvent != null)
        {
            this.owner.taskEvent.fireLogInfoEvent(msg);
        }
        if(this.owner.taskEvent != null)
        {
            this.owner.taskEvent.fireLogServerInfoEvent(msg);
        }
    }

    public void doErrorStream(ListenerEvent e)
    {
        // Error lines go to the error log only, and nothing is logged while the owner has no task
        // event.
        String msg = MessageFormat.format("[{0}] {1}", this.prefix, e);
        if(this.owner.taskEvent != null)
        {
            this.owner.taskEvent.fireLogErrorEvent(msg);
        }
    }

    public void doEnded(ListenerEvent e)
    {}

}
