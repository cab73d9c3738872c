package com.ixdaria.obc;

/**
 * One entry of a BindingTable: the settings object and the table bound to it.
 */
class Binding
{
	private final BindingTable owner;

	private final SettingsHolder settings;

	private BindingTable table;

	Binding(BindingTable owner, SettingsHolder settings, BindingTable table)
	{
		this.owner = owner;
		this.settings = settings;
		this.table = table;
	}

	public final SettingsHolder getSettings()
	{
		return settings;
	}

	public final BindingTable getTable()
	{
		return table;
	}

	public final void setTable(BindingTable table)
	{
		this.table = table;
	}
}
