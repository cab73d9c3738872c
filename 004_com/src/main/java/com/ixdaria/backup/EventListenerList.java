/*
 * Keeps listeners in insertion order and tells each one of a start, stop or completion in that
 * order; a listener added twice is called twice.
 */
package com.ixdaria.backup;

import java.util.EventListener;
import java.util.LinkedList;

public class EventListenerList implements EventSource {

	private LinkedList listeners = new LinkedList();

	public EventListenerList() {
		;
	}

	public final void addListener(EventListener eventListener) {
		listeners.add(eventListener);
	}

	public final void notifyStart() {
		// Each notify loops over an array snapshot, so a listener added during notification is not
		// called in that round; every entry must be a BackupListener or the cast fails.
		Object[] listener = listeners.toArray();

		for (int i = 0; i < listener.length; i++) {
			((BackupListener)listener[i]).onStart();
		}
	}

	public final void notifyStop() {
		Object[] listener = listeners.toArray();

		for (int i = 0; i < listener.length; i++) {
			((BackupListener)listener[i]).onStop();
		}
	}

	public final void notifyComplete() {
		Object[] listener = listeners.toArray();

		for (int i = 0; i < listener.length; i++) {
			((BackupListener)listener[i]).onComplete();
		}
	}
}
