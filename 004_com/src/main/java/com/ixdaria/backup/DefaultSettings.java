/*
 * Exposes the value of the inherited getDefaultName() as a constant, computed once when the class
 * initializes.
 */
package com.ixdaria.backup;

class DefaultSettings extends LocaleUtil
{
	public static final String defaultName = getDefaultName();

	public DefaultSettings()
	{
	}
}
