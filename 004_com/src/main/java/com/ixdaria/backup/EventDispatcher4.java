/*
 * Keeps a list of listeners and hands a backup set to each of them in the order they were added.
 */
package com.ixdaria.backup;

import java.util.EventListener;
import java.util.LinkedList;

public class EventDispatcher4 implements EventSource {
	
	private LinkedList listeners = new LinkedList();
	
	public final void fireEvent(BackupSet backupSet) {
		// Copying to an array first lets a listener add or remove listeners during dispatch
		// without disturbing this loop.
		Object[] snapshot = this.listeners.toArray();
		for (int i = 0; i < snapshot.length; i++)
			((StateListener) snapshot[i]).onEvent(backupSet);
	}
	
	public final void addListener(EventListener stateListener) {
		this.listeners.add(stateListener);
	}
	
	public final void removeListener(EventListener stateListener) {
		// A null listener is ignored; for a listener added twice, only its first occurrence is
		// removed.
		if (stateListener != null)
			this.listeners.remove(stateListener);
	}	
}
