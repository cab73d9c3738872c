package com.ixdaria.obc.ui.lookandfeel;

import com.ixdaria.backup.ConfigKey;

public class ButtonKey extends ConfigKey
{
	/** The package path and class name of this class **/
	public final static String className = com.ixdaria.obc.ui.lookandfeel.ButtonKey.class.getName();
	
	/**
	 * Default constructor.
	 */
	public ButtonKey()
	{
		super(className);
	}
	
}
