/*
 * Links an event source to a request generator so that any error, fatal, exception, failure,
 * connection or interrupt callback aborts generation.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.event.UtilEventAdapter;
import com.ixdaria.afc.event.UtilEventObject;

/**
 * <b>GenerateEventAdapter</b> is a helper class that is used to abort
 * the <b>FileRequestGenerator</b> when any of the handled events is fired.
 *
 */
class GenerateEventAdapter extends UtilEventAdapter
{
    /**
     * Generator that every handler aborts. The handlers ignore what the event contains.
     */
    private final FileRequestGenerator parent;
    
    /**
     * @param owner <b>FileRequestGenerator</b> to which this object belongs to
     */
    GenerateEventAdapter(FileRequestGenerator owner)
    {
        super();
        this.parent = owner;
    }
    
    /**
     * Each handler ignores the event object and calls abort, so repeated failures call abort once
     * for each event.
     */
    public void onError(UtilEventObject evt)
    {
        parent.abort();
    }
    
    public void onLocalError(UtilEventObject evt)
    {
        parent.abort();
    }
    
    public void onServerError(UtilEventObject evt)
    {
        parent.abort();
    }
    
    public void onFatal(UtilEventObject evt)
    {
        parent.abort();
    }
    
    public void onLocalFatal(UtilEventObject evt)
    {
        parent.abort();
    }

    public void onServerFatal(UtilEventObject evt)
    {
        parent.abort();
    }

    public void onException(UtilEventObject evt)
    {
        parent.abort();
    }

    public void onBackupError(UtilEventObject evt)
    {
        parent.abort();
    }

    public void onBackupFatal(UtilEventObject evt)
    {
        parent.abort();
    }

    public void onRequestError(UtilEventObject evt)
    {
        parent.abort();
    }

    public void onRequestFailed(UtilEventObject evt)
    {
        parent.abort();
    }

    public void onConnectionError(UtilEventObject evt)
    {
        parent.abort();
    }
    /**
     * An interrupt is handled the same way as an error: generation is aborted.
     */
    public void onInterrupt(UtilEventObject evt)
    {
        parent.abort();
    }
}
