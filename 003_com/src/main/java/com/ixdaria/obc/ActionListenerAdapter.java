/*
 * Forwards an action event to its ActionPanel, which shows the backup set dialog; the event itself
 * is not read.
 */
package com.ixdaria.obc;

import java.awt.event.ActionEvent;

class ActionListenerAdapter extends AddButton
{
    private final ActionPanel target;

    ActionListenerAdapter(ActionPanel target)
    {
        this.target = target;
    }

    public final void onAction(ActionEvent evt)
    {
        target.showBackupSetDialog();
    }
}
