/*
 * Each fire method wraps its argument in a ValueEvent whose source is this dispatcher and calls
 * the matching RestoreListener method on every inherited listener in index order. Every listener
 * is cast to RestoreListener, so registering any other type makes the fire methods throw
 * ClassCastException.
 */
package com.ixdaria.backup;

/** Dispatches decrypt and restore events to the registered listeners.
 */
public class DecryptEventDispatcher extends JobListener {
	public DecryptEventDispatcher(){;}

	public final void fireStartDecrypt(Object source) {
		ValueEvent event = new ValueEvent(this, source);
		// The size is read again on each pass, so the loop walks the live listener list rather
		// than a copy.
		for (int i = 0; i < listeners.size(); ++i) {
			((RestoreListener) listeners.elementAt(i)).doStartDecrypt(event);
		}
	}

	public final void fireStopDecrypt(Object source) {
		ValueEvent event = new ValueEvent(this, source);
		for (int i = 0; i < listeners.size(); ++i) {
			((RestoreListener) listeners.elementAt(i)).doStopDecrypt(event);
		}
	}

	public final void fireRestorePaused(Object source) {
		ValueEvent event = new ValueEvent(this, source);
		for (int i = 0; i < listeners.size(); ++i) {
			((RestoreListener) listeners.elementAt(i)).onRestorePaused(event);
		}
	}

	public final void fireRestoreFileSkip(Object source) {
		ValueEvent event = new ValueEvent(this, source);
		for (int i = 0; i < listeners.size(); ++i) {
			((RestoreListener) listeners.elementAt(i)).onRestoreFileSkip(event);
		}
	}

	public final void fireRestoreComplete(Object source) {
		ValueEvent event = new ValueEvent(this, source);
		for (int i = 0; i < listeners.size(); ++i) {
			((RestoreListener) listeners.elementAt(i)).onRestoreComplete(event);
		}
	}

	/**
	 * Packs the two paths and the fail code into one FileFailInfo so listeners receive them as a
	 * single event value through onRestoreResumed.
	 */
	public final void fireDecryptInfo(String path2, String path3, int failCode) {
		FileFailInfo fileFailInfo = new FileFailInfo();
		fileFailInfo.path2 = path2;
		fileFailInfo.path3 = path3;
		fileFailInfo.failCode = failCode;

		ValueEvent event = new ValueEvent(this, fileFailInfo);
		for (int i = 0; i < listeners.size(); ++i) {
			((RestoreListener) listeners.elementAt(i)).onRestoreResumed(event);
		}
	}
}
