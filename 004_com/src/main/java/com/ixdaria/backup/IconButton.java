/*
 * Icon-and-text panel whose mouse handler opens the owning profile dialog's contact dialog for
 * every mouse event it receives, without checking the event type.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class IconButton extends AbstractIconTextPanel
{
    private final UserProfileDialog dialog;
    
    IconButton( UserProfileDialog parent, String text, Icon icon )
    {
        super( text, icon);
        
        dialog = parent;
    }
    
    public final void handleMouse( MouseEvent ev )
    {
        dialog.showContactDialog();
    }
}
