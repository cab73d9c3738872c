/*
 * Implements accept as a no-op, so a subclass need not handle every result.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

/**
 * Adapter for StringListener
 */
public abstract class StringListenerAdapter
				implements StringListener
{
	public void accept(String result) {
	}
}
