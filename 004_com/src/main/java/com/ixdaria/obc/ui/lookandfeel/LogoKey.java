package com.ixdaria.obc.ui.lookandfeel;

import com.ixdaria.backup.ConfigKey;

public class LogoKey extends ConfigKey
{
	/** The package path and class name of this class **/
	public final static String className = com.ixdaria.obc.ui.lookandfeel.LogoKey.class.getName();
	
	/**
	 * Default constructor.
	 */
	public LogoKey()
	{
		super(className);
	}
}
