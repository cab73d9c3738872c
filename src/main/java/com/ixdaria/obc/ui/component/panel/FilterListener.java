package com.ixdaria.obc.ui.component.panel;

/**
 * Told when the filter of a restore filter panel changes.
 */
public interface FilterListener
{
	public void filterChanged();
}
