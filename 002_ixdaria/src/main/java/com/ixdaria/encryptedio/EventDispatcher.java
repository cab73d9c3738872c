/*
 * Fans out operation events to registered listeners: each on... method wraps its data in one
 * ListenerEvent whose source is this dispatcher and calls the same-named callback on every
 * listener in the order they were added. The log, progress and fire methods further down route
 * other callers' calls onto those dispatch methods, sometimes dropping arguments. Dispatch and the
 * add and remove methods all synchronize on this object, so the list cannot change from another
 * thread during delivery, and a slow listener holds up every other thread that fires events or
 * registers.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.event.EventSource;
import com.ixdaria.afc.event.ListenerEvent;

import java.util.EventListener;
import java.util.Vector;

public class EventDispatcher extends EventHandler implements EventSource {

	/**
	 * Registered listeners in the order added, with room for five at first and growing five at a
	 * time. Entries may be any EventListener, but every dispatch casts them to RpcEventListener,
	 * so one that is not throws ClassCastException and the listeners after it miss that event.
	 */
	protected Vector listeners = new Vector(5, 5);

	/**
	 * Every dispatch method follows this pattern: a single event object is built and handed to
	 * each listener in turn. The size is read again on each pass, so a listener added from inside
	 * a callback on the same thread also gets this event.
	 */
	public synchronized void onStarted(Object data) {
		ListenerEvent evt = new ListenerEvent(this, data);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onStarted(evt);
		}
	}

	public synchronized void onStopped(Object data) {
		ListenerEvent evt = new ListenerEvent(this, data);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onStopped(evt);
		}
	}

	public synchronized void onProgress(Object data) {
		ListenerEvent evt = new ListenerEvent(this, data);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onProgress(evt);
		}
	}

	public synchronized void onWarning(Object data) {
		ListenerEvent evt = new ListenerEvent(this, data);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onWarning(evt);
		}
	}

	public synchronized void onError(Object data) {
		ListenerEvent evt = new ListenerEvent(this, data);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onError(evt);
		}
	}

	public synchronized void onCancelled(Object data) {
		ListenerEvent evt = new ListenerEvent(this, data);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onCancelled(evt);
		}
	}

	public synchronized void onCompleted(Object data) {
		ListenerEvent evt = new ListenerEvent(this, data);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onCompleted(evt);
		}
	}

	public synchronized void onFailed(Object data) {
		ListenerEvent evt = new ListenerEvent(this, data);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onFailed(evt);
		}
	}

	/**
	 * Packs the three values into a ProgressUpdateEvent so listeners receive them as one data
	 * object through onMessage; the retrying sender, for example, calls this with an empty detail
	 * and level -1 for each retry notice.
	 */
	public synchronized void onMessage(String message, String details, int level) {
		ProgressUpdateEvent puo = new ProgressUpdateEvent();
		puo.message = message;
		puo.detail = details;
		puo.level = level;
		ListenerEvent evt = new ListenerEvent(this, puo);

		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onMessage(evt);
		}
	}

	/**
	 * Same callback as the three-argument form, but the data passes through unwrapped, so
	 * onMessage listeners can get either a ProgressUpdateEvent or whatever the caller gave, such
	 * as the plain string from fireLogInfoEvent.
	 */
	public synchronized void onMessage(Object data) {
		ListenerEvent evt = new ListenerEvent(this, data);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onMessage(evt);
		}
	}

	public synchronized void onDataReceived(Object data) {
		ListenerEvent evt = new ListenerEvent(this, data);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onDataReceived(evt);
		}
	}

	public synchronized void onDataSent(Object data) {
		ListenerEvent evt = new ListenerEvent(this, data);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onDataSent(evt);
		}
	}

	public synchronized void onFileStarted(Object data) {
		ListenerEvent evt = new ListenerEvent(this, data);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onFileStarted(evt);
		}
	}

	public synchronized void onFileCompleted(Object data) {
		ListenerEvent evt = new ListenerEvent(this, data);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onFileCompleted(evt);
		}
	}

	public synchronized void onFileSkipped(Object data) {
		ListenerEvent evt = new ListenerEvent(this, data);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onFileSkipped(evt);
		}
	}

	public synchronized void onFileFailed(Object data) {
		ListenerEvent evt = new ListenerEvent(this, data);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onFileFailed(evt);
		}
	}

	public synchronized void onFileDeleted(Object data) {
		ListenerEvent evt = new ListenerEvent(this, data);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onFileDeleted(evt);
		}
	}

	public synchronized void onSessionChanged(Object data) {
		ListenerEvent evt = new ListenerEvent(this, data);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onSessionChanged(evt);
		}
	}

	public synchronized void onAlert(Object data) {
		ListenerEvent evt = new ListenerEvent(this, data);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onAlert(evt);
		}
	}

	public synchronized void onDone(Object data) {
		ListenerEvent evt = new ListenerEvent(this, data);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onDone(evt);
		}
	}

	public synchronized void onPaused(java.lang.Object data) {
		ListenerEvent evt = new ListenerEvent(this, data);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onPaused(evt);
		}
	}

	/**
	 * Wraps the pair in an Attribute so listeners read name and value from the event data.
	 */
	public synchronized void onAttribute(String name, String value) {
		Attribute att = new Attribute();
		att.name = name;
		att.value = value;
		ListenerEvent evt = new ListenerEvent(this, att);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onAttribute(evt);
		}
	}

	/**
	 * Builds three separate events, one per value, and passes them together in one callback; with
	 * updateProgress(3L, 10L, 4096L) a listener gets events holding 3, 10 and 4096.
	 */
	public synchronized void onItemUpdate(java.lang.Object object,
			java.lang.Object total, java.lang.Object totalSize) {
		ListenerEvent evt0 = new ListenerEvent(this, object);
		ListenerEvent evt1 = new ListenerEvent(this, total);
		ListenerEvent evt2 = new ListenerEvent(this, totalSize);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onItemUpdate(evt0, evt1, evt2);
		}
	}

	public synchronized void onResumed(Object data) {
		ListenerEvent evt = new ListenerEvent(this, data);
		for (int i = 0; i < listeners.size(); i++) {
			RpcEventListener rcv = (RpcEventListener) listeners.elementAt(i);
			rcv.onResumed(evt);
		}
	}

	/**
	 * The file restore's names for the same events: log text goes as progress, warning or error, a
	 * status line as a message, counters as an item update and a restored file as done.
	 */
	public void logInfo(String message) {
		onProgress(message);
	}

	public void logWarning(String message) {
		onWarning(message);
	}

	public void logError(String message) {
		onError(message);
	}

	public void logDetail(String message, String details, int level) {
		onMessage(message, details, level);
	}

	public void updateProgress(String message, String details, int level) {
		onMessage(message, details, level);
	}

	/**
	 * updateProgress and updateStatistics reach the same callback, so listeners cannot tell the
	 * two apart.
	 */
	public void updateProgress(Long object, Long total, Long totalSize) {
		onItemUpdate(object, total, totalSize);
	}

	public void updateStatistics(Long object, Long total, Long totalSize) {
		onItemUpdate(object, total, totalSize);
	}

	public void fileRestored(String path) {
		onDone(path);
	}

	/** The size of the file the restore works on now. */
	public void setCurrentSize(Long size) {
		// The size goes as onFileStarted data, while fireCompactionEvent sends a path string
		// through the same callback, so onFileStarted listeners must check the data type.
		onFileStarted(size);
	}

	/**
	 * The Hyper-V manager's restore steps: compaction starts and completion ends the item at path,
	 * the percentage goes as progress and log text as a message, warning or error.
	 */
	public void fireCompactionEvent(long size, String path) {
		// Only the path is passed on; the size is dropped.
		onFileStarted(path);
	}

	public void fireCompletedEvent(long size, int count, int total, String path) {
		// Size, count and total are dropped; listeners receive only the path.
		onFileCompleted(path);
	}

	public void fireProgressEvent(long size, int percent) {
		// Only the percent reaches listeners, boxed as an Integer; the size is dropped.
		onProgress(new Integer(percent));
	}

	public void fireLogInfoEvent(String message) {
		// Unlike logInfo, which goes to onProgress, info text here goes to onMessage with the
		// string itself as data.
		onMessage(message);
	}

	public void fireLogWarnEvent(String message) {
		onWarning(message);
	}

	public void fireLogErrEvent(String message) {
		onError(message);
	}

	/**
	 * Duplicates are not checked; adding the same listener twice makes it receive each event
	 * twice.
	 */
	public synchronized void addListener(EventListener el) {
		this.listeners.addElement(el);
	}

	public synchronized void removeListener(EventListener el) {
		// Removes only the first entry that equals the argument, so a listener added twice stays
		// registered once.
		this.listeners.removeElement(el);
	}

	public synchronized void removeAllListeners() {
		this.listeners.removeAllElements();
	}
}
