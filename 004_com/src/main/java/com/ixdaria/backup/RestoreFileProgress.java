/*
 * Reports restore progress for one file to the owning restorer's progress listener, and derives
 * byte and percentage figures from the owner's counting stream.
 */
package com.ixdaria.backup;

import java.io.File;

class RestoreFileProgress implements FileSizeStats {
    File file;
    long totalSize;
    private final GuiRestorer owner;

    RestoreFileProgress(GuiRestorer owner, File file, long totalSize) {
        this.owner = owner;
        this.file = file;
        this.totalSize = totalSize;
    }

    public final void handle(long base, long delta) {
        // The absolute position is base plus delta, boxed as a Long for the listener.
        owner.progressListener.setProgressValue(new Long(base + delta));
    }

    public final void handle(int percent) {
        owner.progressListener.setProgressMessage(GuiRestorer.res.formatMessage("BS_GENERAL_MSG_WITH_SYMBOL", GuiRestorer.res.getMessage("BS_RESTORE_FILE")), this.file.getAbsolutePath(), percent);
    }

    public final long getSizeBytes() {
        // Bytes read so far from the owner's counting stream, minus 2.
        return GuiRestorer.getCountingStream(this.owner).getBytesRead() - 2L;
    }

    public final long getTimestamp() {
        return GuiRestorer.bytesRestored;
    }

    public final int getFileCount() {
        // Percentage of totalSize read so far, computed in float; 500 of 2000 bytes gives 25. With
        // a totalSize of zero, the int cast turns infinity into Integer.MAX_VALUE and NaN into 0.
        return (int)((float)this.getSizeBytes() / (float)this.totalSize * 100.0F);
    }
}
