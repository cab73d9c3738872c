package com.ixdaria.obc;

import java.util.EventListener;

/**
 * Interface for listening to selection and deselection of option
 */
public interface OptionSelectionListener
	extends EventListener
{
	/**
	 * Called with the option that was just selected or deselected.
	 */
	public void onOptionSelected(NamedValue option);
	public void onOptionDeselected(NamedValue option);
}
