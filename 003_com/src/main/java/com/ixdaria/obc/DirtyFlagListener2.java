package com.ixdaria.obc;

/**
 * Sets the owner's flag on file events.<br>
 */
public class DirtyFlagListener2 extends AbstractLogListener {
    private final DirectoryList owner;

    /**
     * @param owner     The directory list whose flag is set.
     */
    public DirtyFlagListener2(DirectoryList owner) {
        super();
        this.owner = owner;
    }

    /**
     * Any file start, end, skip or error sets the flag. Nothing here ever clears it.
     */
    public final void onFileStart(LogEvent event) {
        owner.aborted = true;
    }

    public final void onFileEnd(LogEvent event) {
        owner.aborted = true;
    }

    public final void onFileSkip(LogEvent event) {
        owner.aborted = true;
    }

    public final void onFileError(LogEvent event) {
        owner.aborted = true;
    }
}
