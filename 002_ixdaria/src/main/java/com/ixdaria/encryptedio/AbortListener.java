/*
 * On a cancel event, wakes the retrying sender from its retry wait and sets its interrupted flag
 * so its loop stops.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.ListenerEvent;

class AbortListener extends EventAdapter
{
    private final RetryingSender outer;

    AbortListener(RetryingSender outer)
    {
        this.outer = outer;
    }

    public void onCancelled(ListenerEvent listenerEvent)
    {
        RetryingSender.getSleeper(outer).signal();
        RetryingSender.setInterrupted(outer, true);
    }
}
