/*
 * Turns abort, failure, interrupt and stop notifications from a running operation into a halt of
 * the watcher's scan: each handler sets the watcher's aborted flag through its static accessor and
 * then calls abort on the watcher's source handler when one is present. The watcher registers this
 * listener on its event only while a local scan runs, and the handlers are synchronized on the
 * listener instance.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.OperationAdapter;
import com.ixdaria.afc.event.ListenerEvent;

class ShallUploadListener extends OperationAdapter {
    private final ShallUploadWatcher watcher;

    ShallUploadListener(ShallUploadWatcher watcher) {
        super();
        this.watcher = watcher;
    }

    public synchronized void onAbortRequested(ListenerEvent operationevent) {
        // The flag is set before the source is aborted, so the watcher's loops stop at their next
        // check even if abort() on the source throws.
        ShallUploadWatcher.setAborted(watcher, true);
        
        if (ShallUploadWatcher.getSourceHandler(watcher) != null) {
        	ShallUploadWatcher.getSourceHandler(watcher).abort();
        }
    }

    public synchronized void onFailureReported(ListenerEvent operationevent) {
        ShallUploadWatcher.setAborted(watcher, true);
        
        if (ShallUploadWatcher.getSourceHandler(watcher) != null) {
        	ShallUploadWatcher.getSourceHandler(watcher).abort();
        }
    }

    public synchronized void onInterruptRequested(ListenerEvent operationevent) {
        ShallUploadWatcher.setAborted(watcher, true);
        
        if (ShallUploadWatcher.getSourceHandler(watcher) != null) {
        	ShallUploadWatcher.getSourceHandler(watcher).abort();
        }
    }

    public synchronized void onStopRequested(ListenerEvent operationevent) {
        ShallUploadWatcher.setAborted(watcher, true);
        
        if (ShallUploadWatcher.getSourceHandler(watcher) != null) {
        	ShallUploadWatcher.getSourceHandler(watcher).abort();
        }
    }
}
