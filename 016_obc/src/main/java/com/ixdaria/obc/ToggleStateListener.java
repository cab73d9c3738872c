package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * <b>Toggle State Listener</b>
 * 
 * This object implements a state listener that is triggered when changes occur in a toggle item.
 * The listener will update the corresponding panel based on the latest change.
 */
class ToggleStateListener implements ItemListener
{
    // Toggle item associated with the listener
    private final ToggleItem owner;

    /**
     * Creates a toggle item state listener that updates the panel associated with the given toggle
     * item when triggered.
     * 
     * @param toggleItem
     *            Toggle item associated with the listener
     */
    ToggleStateListener(ToggleItem toggleItem)
    {
        owner = toggleItem;
    } // ToggleStateListener

    /**
     * @see java.awt.event.ItemListener#itemStateChanged
     */
    public final void itemStateChanged(ItemEvent event)
    {
        // Do nothing if the toggle switch is disabled
        if (!owner.toggleEnabled)
        {
            // While toggleEnabled is false, changes are ignored and not replayed later, so the
            // panel keeps its last state.
            return;
        } // if

        // Update the state of the panel based on the event that occurred
        if (event.getStateChange() == ItemEvent.SELECTED)
        {
            // SELECTED enables the panel; DESELECTED disables it.
            owner.setPanelEnabled(true);
        } // if
        else
        {
            owner.setPanelEnabled(false);
        } // else
    } // itemStateChanged
} // ToggleStateListener
