/*
 * Callback set that EventDispatcher invokes, one method per event kind; EventAdapter gives empty
 * bodies so a listener overrides only what it needs, as AbortListener does with onCancelled.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.ListenerEvent;

import java.util.EventListener;

public interface RpcEventListener extends EventListener {
	public void onStarted(ListenerEvent oRCVEvent);

	public void onStopped(ListenerEvent oRCVEvent);

	public void onProgress(ListenerEvent oRCVEvent);

	public void onWarning(ListenerEvent oRCVEvent);

	public void onError(ListenerEvent oRCVEvent);

	public void onCancelled(ListenerEvent oRCVEvent);

	public void onCompleted(ListenerEvent oRCVEvent);

	public void onFailed(ListenerEvent oRCVEvent);

	public void onMessage(ListenerEvent oRCVEvent);

	public void onDataReceived(ListenerEvent oRCVEvent);

	public void onDataSent(ListenerEvent oRCVEvent);

	public void onFileStarted(ListenerEvent oRCVEvent);

	public void onFileCompleted(ListenerEvent oRCVEvent);

	public void onFileSkipped(ListenerEvent oRCVEvent);

	public void onFileFailed(ListenerEvent oRCVEvent);

	public void onFileDeleted(ListenerEvent oRCVEvent);

	
	/**
	 * The only callback taking three events; each wraps one of the three values given to the
	 * dispatcher's onItemUpdate.
	 */
	public void onItemUpdate(ListenerEvent item, ListenerEvent total, ListenerEvent totalSize);
	
	public void onDone(ListenerEvent oRCVEvent);
	
	public void onSessionChanged(ListenerEvent oRCVEvent);
	
	public void onAlert(ListenerEvent oRCVEvent);
	
	public void onAttribute(ListenerEvent oRCVEvent);
	
	public void onPaused(ListenerEvent oRCVEvent);
	
	public void onResumed(ListenerEvent oRCVEvent);
}
