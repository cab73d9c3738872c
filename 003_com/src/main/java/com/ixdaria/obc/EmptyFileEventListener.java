/*
 * Gives no-op handlers for every log event listed here, so subclasses override only the events
 * they care about.
 */
package com.ixdaria.obc;

public abstract class EmptyFileEventListener implements LogEventListener {

	public void doInfo (LogEvent event) {
	}

	public void doWarn (LogEvent event) {
	}

	public void doError (LogEvent event) {
	}

	public void doDebug (LogEvent event) {
	}

	public void doStartRefreshFile (LogEvent event) {
	}

	public void doEndRefreshFile (LogEvent event) {
	}

	public void doStartReplicateFileUnsync (LogEvent event) {
	}

	public void doEndReplicateFileUnsync (LogEvent event) {
	}

	/**
	 * This handler and the other final ones here can't be overridden, so subclasses always ignore
	 * these events.
	 */
	public final void onFileReplicated (LogEvent event) {
	}

	public final void onFileSkipped (LogEvent event) {
	}

	public void doPreReplicateFile (LogEvent event) {
	}

	public void doPostReplicateFile (LogEvent event) {
	}

	public void doListFile (LogEvent event) {
	}

    public void doDeleteFile (LogEvent event) {
    }

	public final void onFileRestored (LogEvent event) {
	}

	public final void onFileUpdated (LogEvent event) {
	}

	public final void onFileFailed (LogEvent event) {
	}

}
