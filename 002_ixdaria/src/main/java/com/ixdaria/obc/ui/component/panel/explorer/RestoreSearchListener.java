/*
 * Search-progress adapter for JRestoreSearchExplorer: batches delivered as ArrayList data through
 * onFileFailed are appended to the results, and onFileDeleted returns the search controls to idle.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.encryptedio.EventAdapter;
import com.ixdaria.obc.ui.HelpIdBinder;

import java.util.ArrayList;

class RestoreSearchListener extends EventAdapter
{
	private final JRestoreSearchExplorer jRestoreSearchExplorer;

	RestoreSearchListener (JRestoreSearchExplorer a)
	{
		jRestoreSearchExplorer = a;
	}

	/** Override Event Adapter method **/

	public void onFileFailed(ListenerEvent aListenerEvent)
	{
		Object aObj = aListenerEvent.getData();
		// Data of any other type is ignored.
		if (aObj instanceof ArrayList)
			jRestoreSearchExplorer.addSearchResults((ArrayList) aObj);
	}

	public void onFileDeleted(ListenerEvent aListenerEvent)
	{
		jRestoreSearchExplorer.jStopButton.setEnabled(false);
		jRestoreSearchExplorer.jSearchButton.setEnabled(true);
		HelpIdBinder.setEnabled(jRestoreSearchExplorer, true);
		jRestoreSearchExplorer.jSearchProgressBar.setIndeterminate(false);
		jRestoreSearchExplorer.jSearchProgressBar.setValue(0);
		// Also drops the explorer's reference to the search task.
		jRestoreSearchExplorer.searchTask = null;
	}
}
