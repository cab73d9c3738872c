/*
 * Holds a single BindingTable reference passed in at construction.
 */
package com.ixdaria.obc;

public class SettingsHolder
{
	private final BindingTable settings;

	public SettingsHolder(BindingTable settings)
	{
		this.settings = settings;
	}

}
