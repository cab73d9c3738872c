package com.ixdaria.obc.ui.lookandfeel;

import com.ixdaria.backup.ConfigKey;

public class HeaderKey extends ConfigKey
{
	/** The package path and class name of this class **/
	public final static String className = com.ixdaria.obc.ui.lookandfeel.HeaderKey.class.getName();
	
	/**
	 * Default constructor.
	 */
	public HeaderKey()
	{
		super(className);
	}
	
}
