package com.ixdaria.backup;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Opens the owner's link on any click; button and click count are not checked.
 */
class ItemClickAdapter extends MouseAdapter
{
	private final AdPanel owner;

	ItemClickAdapter( AdPanel owner )
	{
		this.owner = owner;
	}
	
	// When the user clicks on this item, we open the owner's link
	public final void mouseClicked( MouseEvent e )
	{
		// Owner knows about the linkUrl and allows us access to it
		AdPanel.callOpenUrl( owner, owner.linkUrl );
	}
}
