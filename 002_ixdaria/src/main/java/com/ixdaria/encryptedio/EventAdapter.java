package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.ListenerEvent;

/**
 * Abstract adapter can be used to listen various operational messages from machine.
 * 
 */
abstract public class EventAdapter implements RpcEventListener {

	/**
	 * Indicates the start of an operation.
	 * 
	 * @see RpcEventListener#onStarted(ListenerEvent)
	 * @param event The event that caused this callback.
	 */
	public void onStarted(ListenerEvent event) {
	}

	/**
	 * Indicates the stop of an operation.
	 * 
	 * @see RpcEventListener#onStopped(ListenerEvent)
	 * @param event The event that caused this callback.
	 */
	public void onStopped(ListenerEvent event) {
	}

	/**
	 * @see RpcEventListener#onProgress(ListenerEvent)
	 * @param event The event that caused this callback.
	 */
	public void onProgress(ListenerEvent event) {
	}

	

	/**
	 * @see RpcEventListener#onWarning(ListenerEvent)
	 * @param event The event that caused this callback.
	 */
	public void onWarning(ListenerEvent event) {
	}

	

	/**
	 * @see RpcEventListener#onError(ListenerEvent)
	 * @param event The event that caused this callback.
	 */
	public void onError(ListenerEvent event) {
	}

	

	/**
	 * @see RpcEventListener#onCancelled(ListenerEvent)
	 * @param event The event that caused this callback.
	 */
	public void onCancelled(ListenerEvent event) {
	}

	

	/**
	 * @see RpcEventListener#onCompleted(ListenerEvent)
	 * @param event The event that caused this callback.
	 */
	public void onCompleted(ListenerEvent event) {
	}

	

	/**
	 * @see RpcEventListener#onFailed(ListenerEvent)
	 * @param event The event that caused this callback.
	 */
	public void onFailed(ListenerEvent event) {
	}

	

	/**
	 * Like the callbacks above, the rest do nothing, so a subclass overrides only what it needs;
	 * AbortListener, for example, overrides only onCancelled.
	 */
	public void onMessage(ListenerEvent event) {
	}

	public void onDataReceived(ListenerEvent event) {
	}

	public void onDataSent(ListenerEvent event) {
	}

	public void onFileStarted(ListenerEvent event) {
	}

	public void onFileCompleted(ListenerEvent event) {
	}

	public void onFileSkipped(ListenerEvent event) {
	}

	public void onFileFailed(ListenerEvent event) {
	}

	public void onFileDeleted(ListenerEvent event) {
	}


	/**
	 * Receives the item, total and total size as three separate events in that order.
	 */
	public void onItemUpdate(ListenerEvent item, ListenerEvent total,
			ListenerEvent totalSize) {
	}
	
	public void onDone(ListenerEvent event) {
	}

	public void onSessionChanged(ListenerEvent event) {
	}

	public void onAlert(ListenerEvent event) {
	}

	public void onAttribute(ListenerEvent event) {
	}
	
	/**
	 * Paused and resumed are separate callbacks; neither does anything here.
	 */
	public void onPaused(ListenerEvent event) {	
	}
	
	public void onResumed(ListenerEvent event) {
	}

}
