/*
 * Forwards each toggle value unchanged to WeeklyYearlyVariationPanel.updateEnabledOf for its
 * owning panel.
 */
package com.ixdaria.obc;

class ViewToggleForwarder implements SelectionListener3
{
    private final WeeklyYearlyVariationPanel owner;

    ViewToggleForwarder(WeeklyYearlyVariationPanel panel)
    {
        owner = panel;
    }

    public final void onToggle(boolean newValue)
    {
        WeeklyYearlyVariationPanel.updateEnabledOf(owner, newValue);
    }
}
