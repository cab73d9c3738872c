package com.ixdaria.obc.ui.lookandfeel;

import com.ixdaria.backup.ConfigKey;

public class PanelKey extends ConfigKey
{
	/** The package path and class name of this class **/
	public final static String className = com.ixdaria.obc.ui.lookandfeel.PanelKey.class.getName();
	
	/**
	 * Default constructor.
	 */
	public PanelKey()
	{
		super(className);
	}
}
