/*
 * Callback interface for delta generation events; each DeltaEventSource fire method calls one of
 * these with a ListenerEvent carrying its data.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.ListenerEvent;
import java.util.EventListener;

public interface DeltaListener extends EventListener
{
	public void onError(ListenerEvent e);

	public void onFinish(ListenerEvent e);

	public void onStart(ListenerEvent e);

	public void onProgress(ListenerEvent e);

	public void onInterrupt(ListenerEvent e);

	public void onWarning(ListenerEvent e);

	public void onDone(ListenerEvent e);
}
