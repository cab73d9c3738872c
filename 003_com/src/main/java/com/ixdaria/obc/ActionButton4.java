/*
 * An icon button that, on a mouse event, asks the RestorePanel it was built with to show file
 * information.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ActionButton4 extends IconButton3
{
	private final RestorePanel owner;

    ActionButton4( RestorePanel owner, String title, Icon icon )
    {
        super( title, icon );
        this.owner = owner;
    }
    
	public final void handleMouse( MouseEvent e )
    {
        owner.showFileInfo();
    }
}
