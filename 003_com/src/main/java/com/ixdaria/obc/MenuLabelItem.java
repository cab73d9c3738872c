/*
 * Menu label that opens its ActionPanel's encryption panel on any mouse event passed to
 * handleMouse, without checking the event type.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class MenuLabelItem extends BaseLabel
{
    private final ActionPanel owner;
    
    MenuLabelItem(ActionPanel actionPanel, String text, Icon icon)
    {
        super(text, icon);
        
        owner= actionPanel;
    }
    
    public final void handleMouse(MouseEvent event)
    {
        owner.showEncryptionPanel();
    }
}
