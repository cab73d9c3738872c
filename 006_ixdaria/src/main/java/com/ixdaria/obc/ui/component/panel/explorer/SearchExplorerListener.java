/*
 * Relays search progress to the decrypt search explorer. Updates append results as they arrive,
 * and completion puts the search controls back into their idle state.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.event.UtilEventObject;
import com.ixdaria.backup.BaseEventListener;
import com.ixdaria.obc.ui.ComponentAccessHelper;

import java.util.ArrayList;

class SearchExplorerListener extends BaseEventListener
{
	private final JDecryptSearchExplorer explorer;

	SearchExplorerListener(JDecryptSearchExplorer explorer)
	{
		this.explorer = explorer;
	}

	public void onUpdate(UtilEventObject event)
	{
		// Only ArrayList payloads are added as results; any other data is ignored.
		Object obj = event.getData();
		if (obj instanceof ArrayList)
		{
			this.explorer.addSearchResults((ArrayList) obj);
		}
	}

	/**
	 * Disables Stop, re-enables Search and the explorer's components, resets the progress bar to 0
	 * in determinate mode, and clears searchTask so that a new search can be started.
	 */
	public void onComplete(UtilEventObject event)
	{
		this.explorer.jStopButton.setEnabled(false);
		this.explorer.jSearchButton.setEnabled(true);
		ComponentAccessHelper.setEnabledState(this.explorer, true);
		this.explorer.jSearchProgressBar.setIndeterminate(false);
		this.explorer.jSearchProgressBar.setValue(0);
		this.explorer.searchTask = null;
	}
}
