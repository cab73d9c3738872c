/*
 * Forwards check-box item events to FilterOptionsPanel.updateOptionState, passing true on
 * selection and false otherwise, but only while the owner's optionCheckBox is enabled.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CheckBoxItemListener implements ItemListener
{
    CheckBoxItemListener(FilterOptionsPanel filteroptionspanel)
    {
        owner = filteroptionspanel;
    }

    public final void itemStateChanged(ItemEvent itemevent)
    {
        if (!owner.optionCheckBox.isEnabled())
            return;
        // State change 1 is ItemEvent.SELECTED; a deselection falls through to the else branch.
        if (itemevent.getStateChange() == 1)
            FilterOptionsPanel.updateOptionState(owner, true);
        else
            FilterOptionsPanel.updateOptionState(owner, false);
    }

    private final FilterOptionsPanel owner;
}
