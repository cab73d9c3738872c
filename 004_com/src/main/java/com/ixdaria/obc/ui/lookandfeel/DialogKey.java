package com.ixdaria.obc.ui.lookandfeel;

import com.ixdaria.backup.ConfigKey;

public class DialogKey extends ConfigKey
{
	/** The package path and class name of this class **/
	public final static String className = com.ixdaria.obc.ui.lookandfeel.DialogKey.class.getName();
	
	/**
	 * Default constructor.
	 */
	public DialogKey()
	{
		super(className);
	}
}
