/*
 * Passes mouse clicks on the search explorer to its static click handler. Clicks are dropped while
 * the explorer's eventsEnabled flag is off.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SearchExplorerMouseListener extends MouseAdapter
{
	private final JRestoreSearchExplorer explorer;

	SearchExplorerMouseListener( final JRestoreSearchExplorer explorer )
	{
		this.explorer = explorer;
	}

	public void mouseClicked( MouseEvent e )
	{
		if( explorer.eventsEnabled )
			JRestoreSearchExplorer.handleMouseClick( explorer, e );
	} /* End of mouseClicked() */
}
