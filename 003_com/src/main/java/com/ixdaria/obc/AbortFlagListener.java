/*
 * Listener that, when doSetCurrentFile fires, sets the interrupted flag on the TarExtractor it was
 * built with.
 */
package com.ixdaria.obc;

class AbortFlagListener extends RestoreEventAdapter2 {
    private final TarExtractor owner;

    private AbortFlagListener(TarExtractor tarextractor) {
        owner = tarextractor;
    }

    public final void doSetCurrentFile(PayloadEvent payloadevent) {
        owner.interrupted = true;
    }

    AbortFlagListener(TarExtractor tarextractor, TaskRunner taskRunner) {
        this(tarextractor);
    }
}
