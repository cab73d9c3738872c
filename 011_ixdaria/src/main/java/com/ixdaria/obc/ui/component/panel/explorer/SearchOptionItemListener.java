/*
 * Tells the search explorer that the search option changed. It acts only on SELECTED events while
 * eventsEnabled is set, so the matching deselection is ignored.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class SearchOptionItemListener implements ItemListener
{
	private final JRestoreSearchExplorer explorer;

	SearchOptionItemListener( final JRestoreSearchExplorer explorer )
	{
		this.explorer = explorer;
	}

	public void itemStateChanged( ItemEvent e )
	{
		if( e.getStateChange() == ItemEvent.SELECTED && explorer.eventsEnabled )
			explorer.optionChanged( e );
	} /* End of itemStateChanged() */
}
