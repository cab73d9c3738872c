/*
 * Relays events from a backup-set delete to its JDecryptDeleteBSetProgressDialog. Attribute events
 * reach handleAttribute only when their data is an Attribute, and any other data is dropped. The
 * done event always calls handleDone.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.encryptedio.Attribute;
import com.ixdaria.encryptedio.EventAdapter;

class DecryptDeleteBSetProgressListener extends EventAdapter
{
	private final JDecryptDeleteBSetProgressDialog dialog;
	
	DecryptDeleteBSetProgressListener(JDecryptDeleteBSetProgressDialog dialog)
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
