/*
 * Marks its DeltaBuilder interrupted on a delta info event; other events fall through to
 * EmptyEventListener.
 */
package com.ixdaria.obc;

class BackupStopAdapter extends EmptyEventListener {
    private final DeltaBuilder owner;

    BackupStopAdapter(DeltaBuilder owner) {
        this.owner = owner;
    }

    public final void onDeltaInfo(PayloadEvent arg) {
        DeltaBuilder.setInterrupted(owner, true);
    }
}
