package com.ixdaria.obc.ui.component.panel.explorer;

import java.util.EventListener;

/**
 * Listener for String type
 */
public interface StringListener extends EventListener {

	/**
	 * Called with one string result.
	 */
	public void accept(String result);
}
