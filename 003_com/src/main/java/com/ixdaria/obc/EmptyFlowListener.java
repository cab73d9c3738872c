/*
 * Base option listener with empty handlers: subclasses may override selection, while deselection
 * stays final and empty.
 */
package com.ixdaria.obc;

public abstract class EmptyFlowListener implements OptionSelectionListener
{
	public void onOptionSelected(NamedValue value) {}

	public final void onOptionDeselected(NamedValue value) {}
}
