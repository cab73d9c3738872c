package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Hands the contact list's item events to the user profile dialog.
 */
class CheckItemListener implements ItemListener
{
    private final UserProfileDialog owner;

    CheckItemListener(UserProfileDialog owner)
    {
        this.owner = owner;
    }

    public final void itemStateChanged(ItemEvent e)
    {
        UserProfileDialog.dispatchItemEvent(owner, e);
    }
}
