/*
 * Sets the dirty flag of the given FolderFileSet on skipped, failed, aborted and error events;
 * this class never clears the flag, and all other callbacks stay as inherited.
 */
package com.ixdaria.obc;

public class ErrorFlagListener extends LogAdapter {

	private final FolderFileSet fileSet;

	public ErrorFlagListener(FolderFileSet fileSet) {
		this.fileSet = fileSet;
	}

	public final void onSkipped(LogEvent ev) {
		this.fileSet.dirty = true;
	}

	public final void onFailed(LogEvent ev) {
		this.fileSet.dirty = true;
	}

	public final void onAborted(LogEvent ev) {
		this.fileSet.dirty = true;
	}

	public final void onError(LogEvent ev) {
		this.fileSet.dirty = true;
	}
}
