/*
 * Turns decrypt events into calls on a JDecryptProgressDialog, unpacking each event's data into
 * plain values. A handler that needs the data checks its type first. On a mismatch or on null it
 * skips the dialog call, so a payload of the wrong type is dropped instead of raising a
 * ClassCastException.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.encryptedio.EventAdapter;
import com.ixdaria.encryptedio.ProgressUpdateEvent;
import com.ixdaria.encryptedio.TransferStats;
import com.ixdaria.encryptedio.TransferTotals;

class DecryptProgressListener extends EventAdapter
{
	private final JDecryptProgressDialog dialog;
	
	DecryptProgressListener(JDecryptProgressDialog dialog)
	{
		super();
		this.dialog = dialog;
	}
	
	public void onStarted(ListenerEvent e)
	{
		dialog.handleStarted();
	}

	public void onFileSkipped(ListenerEvent e)
	{
		// The skip is reported for every skipped file, even when the data carries no reason or a
		// reason other than the two that are passed on.
		dialog.handleFileSkipped();

		Object obj = e.getData();
		if (!(obj instanceof String))
			return;

		String text = (String)obj;

		// Only "warn" and "erro" are passed on
		if ("warn".equals(text) || "erro".equals(text))
			dialog.handleSkipReason(text);
	}

	public void onMessage(ListenerEvent e)
	{
		Object obj = e.getData();
		if (obj instanceof ProgressUpdateEvent)
			dialog.handleMessage(((ProgressUpdateEvent)obj).getMessage(), ((ProgressUpdateEvent)obj).getCurrent(), ((ProgressUpdateEvent)obj).getTotal());
	}

	public void onDataReceived(ListenerEvent e)
	{
		Object obj = e.getData();

		// The amount must arrive boxed as an Integer, and is passed on as an int. A Long or other
		// numeric payload would be ignored here.
		if (obj instanceof Integer)
			dialog.handleDataReceived(((Integer)obj).intValue());
	}

	public void onDataSent(ListenerEvent e)
	{
		Object obj = e.getData();

		if (obj instanceof TransferTotals)
			dialog.handleDataSent(((TransferTotals)obj).getTransferred(), ((TransferTotals)obj).getTotal());
	}

	public void onFileStarted(ListenerEvent e)
	{
		Object obj = e.getData();

		if (obj instanceof TransferStats)
			dialog.handleFileStarted(((TransferStats)obj).getName(), ((TransferStats)obj).getSize());
	}
	
	public void onFileCompleted(ListenerEvent e)
	{
		Object obj = e.getData();

		if (obj instanceof Long)
			dialog.handleFileCompleted(((Long)obj).longValue());
	}
}
