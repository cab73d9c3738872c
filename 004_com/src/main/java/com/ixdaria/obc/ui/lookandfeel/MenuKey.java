package com.ixdaria.obc.ui.lookandfeel;

import com.ixdaria.backup.ConfigKey;

public class MenuKey extends ConfigKey
{
	/** The package path and class name of this class **/
	public final static String className = com.ixdaria.obc.ui.lookandfeel.MenuKey.class.getName();
	/**
	 * Default constructor.
	 */
	public MenuKey()
	{
		super(className);
	}
}
