/*
 * Copies an item's selected state into a SettingsPanel flag through SettingsPanel.setFlag.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class StateChangeListener implements ItemListener
{
    private final SettingsPanel owner;

    StateChangeListener(SettingsPanel owner)
    {
        this.owner = owner;
    }

    public final void itemStateChanged(ItemEvent event)
    {
        // 1 is ItemEvent.SELECTED; any other change, such as DESELECTED, clears the flag.
        if (event.getStateChange() == 1)
        {
            SettingsPanel.setFlag(this.owner, true);
        }
        else
        {
            SettingsPanel.setFlag(this.owner, false);
        }
    }
}
