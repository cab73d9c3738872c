/*
 * Calls FilterPanel.accessSelectDirTypeRadio on its panel whenever the watched item is deselected;
 * selection events are ignored.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CheckedStateListener implements ItemListener
{
    private final FilterPanel owner;

    CheckedStateListener(FilterPanel panel)
    {
        owner = panel;
    }

    public final void itemStateChanged(ItemEvent e)
    {
        if (e.getStateChange() == ItemEvent.DESELECTED)
        {
            FilterPanel.accessSelectDirTypeRadio(owner);

        }
    }
}
