/*
 * Cancels a running local scan when the backup set reports a file added, removed, modified or
 * renamed: each handler sets the owning scanner's cancelled flag, which the scan loops poll, and
 * stops the scanner's file source if it has one.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetListenerAdapter;
import com.ixdaria.afc.event.FileEvent;

class LocalFileScanListener extends BackupSetListenerAdapter {

    private final LocalFileScanner owner;

    LocalFileScanListener(LocalFileScanner uploadScanner) {
        this.owner = uploadScanner;
    }

    public synchronized void onFileAdded(FileEvent fve) {

        // The flag is set first; the source is stopped only when the scanner holds one, because
        // getFileSource can return null.
        LocalFileScanner.setCancelled(owner, true);

        if (LocalFileScanner.getFileSource(owner) != null)
            LocalFileScanner.getFileSource(owner).stop();
    }

    public synchronized void onFileRemoved(FileEvent fve) {

        LocalFileScanner.setCancelled(owner, true);

        if (LocalFileScanner.getFileSource(owner) != null)
            LocalFileScanner.getFileSource(owner).stop();
    }

    public synchronized void onFileModified(FileEvent fve) {

        LocalFileScanner.setCancelled(owner, true);

        if (LocalFileScanner.getFileSource(owner) != null)
            LocalFileScanner.getFileSource(owner).stop();
    }

    public synchronized void onFileRenamed(FileEvent fve) {

        LocalFileScanner.setCancelled(owner, true);

        if (LocalFileScanner.getFileSource(owner) != null)
            LocalFileScanner.getFileSource(owner).stop();
    }
}
