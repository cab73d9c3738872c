/*
 * No-op base implementation, so subclasses override onChanged only when they need it.
 */
package com.ixdaria.obc.ui.component.panel;

public abstract class ChangeListenerAdapter implements ChangeListener
{
	public void onChanged()
	{
	}
}
