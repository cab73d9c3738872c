/*
 * Adapts ItemListener callbacks to a static handler on ItemSelectionPanel, passing along the owner
 * and the event unchanged.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

// forwards item state changes to the owning panel
class ItemChangeListener4 implements ItemListener
{
    private final ItemSelectionPanel owner;

    ItemChangeListener4(final ItemSelectionPanel owner)
    {
        this.owner = owner;
    }

    public final void itemStateChanged(ItemEvent e)
    {
        ItemSelectionPanel.handleItemStateChanged(this.owner, e);
    }
}
