/*
 * Relays delete events to its JDecryptDeleteFileProgressDialog. An attribute event calls
 * handleAttribute only when its data is an Attribute, and anything else is ignored. The done event
 * always calls handleDone.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.encryptedio.Attribute;
import com.ixdaria.encryptedio.EventAdapter;

class DecryptDeleteFileProgressListener extends EventAdapter
{
	private final JDecryptDeleteFileProgressDialog dialog;
	
	DecryptDeleteFileProgressListener(JDecryptDeleteFileProgressDialog dialog)
	{
		super();
		this.dialog = dialog;
	}
	
	public void onAttribute(ListenerEvent e)
	{
		Object obj = e.getData();

		if (obj instanceof Attribute)
			dialog.handleAttribute((Attribute)obj);
	}

	public void onDone(ListenerEvent e)
	{
		dialog.handleDone();
	}
}
