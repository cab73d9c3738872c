/*
 * Receives events from a running search task and updates the search explorer. Result lists are
 * shown as they arrive, and when the search finishes the controls return to their idle state.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.backup.TaskListener;
import com.ixdaria.afc.event.TaskEvent;
import com.ixdaria.obc.ui.ComponentAccessHelper;

import java.util.ArrayList;

class RestoreSearchTaskListener extends TaskListener {

	private final JRestoreSearchExplorer explorer;

	RestoreSearchTaskListener(JRestoreSearchExplorer explorer) {
		this.explorer = explorer;
	}

	public void onSearchResult(TaskEvent event) {
		Object result = event.getResult();
		// A result of any other type is dropped without notice.
		if (result instanceof ArrayList) {
			this.explorer.showSearchResults((ArrayList) result);
		}
	}

	public void onSearchFinished(TaskEvent event) {
		// The Stop button is disabled, Search is re-enabled, the explorer is enabled as a whole,
		// and the progress bar leaves indeterminate mode at zero.
		this.explorer.jStopButton.setEnabled(false);
		this.explorer.jSearchButton.setEnabled(true);
		ComponentAccessHelper.setEnabledState(this.explorer, true);
		this.explorer.jSearchProgressBar.setIndeterminate(false);
		this.explorer.jSearchProgressBar.setValue(0);
		this.explorer.searchTask = null;
	}

}
