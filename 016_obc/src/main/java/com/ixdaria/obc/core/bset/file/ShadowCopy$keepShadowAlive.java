package com.ixdaria.obc.core.bset.file;

import java.util.ArrayList;

/**
 * Runs on the "ShadowCopy Monitor" thread started by getVolumeShadowName.
 */
public class ShadowCopy$keepShadowAlive implements Runnable {
    ArrayList paths;
    private final ShadowCopy owner;

    public ShadowCopy$keepShadowAlive(ShadowCopy owner, ArrayList paths) {
        this.owner = owner;
        this.paths = paths;
    }

    // checks the snapshots every 60 seconds while monitoring is on
    public final void run() {
        try {
            monitorShadow();
        }
        catch (Exception e) { /* no implementation */ }
    }

    private final void monitorShadow() {
        // The loop ends when monitoring is cleared or a snapshot is gone. SetBackupfinish wakes
        // the sleep early.
        while (owner.monitoring && owner.isSnapShotExist()) {
            ShadowCopy.getWaiter(owner).sleep(60000L);
        }
    }
}
