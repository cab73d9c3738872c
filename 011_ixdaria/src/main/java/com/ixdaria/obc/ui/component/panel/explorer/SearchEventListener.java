/*
 * Reacts to search events for the restore search explorer. Each batch of results is handed to the
 * explorer, and on completion the search controls are reset so a new search can start.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.vmhost.ExplorerEventAdapter;
import com.ixdaria.obc.ui.DialogUtil;

import java.util.ArrayList;

class SearchEventListener extends ExplorerEventAdapter
{
	private final JRestoreSearchExplorer explorer;

	SearchEventListener( final JRestoreSearchExplorer explorer )
	{
		this.explorer = explorer;
	}

	public void onSearchResults( ListenerEvent ed )
	{
		Object obj = ed.getData();
		// Event data that is not an ArrayList is ignored.
		if( obj instanceof ArrayList )
		{
			ArrayList list = (ArrayList)obj;
			explorer.showResults(list);
		}
	} /* End of onSearchResults() */


	public void onSearchComplete( ListenerEvent ed )
	{
		explorer.jStopButton.setEnabled( false );
		explorer.jSearchButton.setEnabled( true );
		DialogUtil.setComponentsEnabled( explorer, true );
		explorer.jSearchProgressBar.setIndeterminate( false );
		explorer.jSearchProgressBar.setValue( 0 );
		// Clearing the task reference marks that no search is running.
		explorer.searchTask = null;
	} /* End of onSearchComplete() */
}
