package com.ixdaria.obc.ui;

import java.awt.Component;

/**
 * Enables or disables a panel and what it holds, by ComponentAccessHelper's rule.
 */
public class UiUtil
{
	public static void setComponentsEnabled(Component component, boolean enabled)
	{
		ComponentAccessHelper.setEnabledState(component, enabled);
	}
}
