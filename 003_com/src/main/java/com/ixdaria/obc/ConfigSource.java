/*
 * Describes a titled configuration source whose values can be enumerated or looked up by name.
 */
package com.ixdaria.obc;

import java.util.Enumeration;

public interface ConfigSource
{
	public abstract String getTitle();

	public abstract String getDescription();

	public abstract Enumeration getNames();

	public abstract Enumeration getValues();

	public abstract String getValue(String string);
}
