/*
 * Receives search events for a JRestoreSearchExplorer: result batches are appended to it, and when
 * the search ends its buttons, components and progress bar are reset and its searchThread
 * reference is cleared.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.obc.EventListenerBase;
import com.ixdaria.obc.ui.ComponentAccessHelper;

import java.util.ArrayList;

class SearchEventHandler extends EventListenerBase {
	private final JRestoreSearchExplorer parent;

	SearchEventHandler(JRestoreSearchExplorer parent)
	{
		super();
		this.parent = parent;
	}

	public void onResults(ListenerEvent event) {
		Object obj = event.getData();
		// Only ArrayList payloads are forwarded; any other data is ignored.
		if(obj instanceof ArrayList)
		{
			parent.addResults((ArrayList) obj);
		}
	}

	public void onSearchFinished(ListenerEvent event) {
		parent.jStopButton.setEnabled(false);
        parent.jSearchButton.setEnabled(true);
        ComponentAccessHelper.setEnabledState(parent, true);
		parent.jSearchProgressBar.setIndeterminate(false);
		parent.jSearchProgressBar.setValue(0);

		parent.searchThread = null;
	}
}
