package com.ixdaria.obc.ui;

import java.awt.Component;

/**
 * The function-area checks under the names the restore and decrypt windows of the explorer use;
 * each one is ComponentAccessHelper's rule for the same area id.
 */
public class DialogUtil
{
	public static boolean isAllowed(String areaId)
	{
		return ComponentAccessHelper.canRead(areaId);
	}

	public static boolean applyCustomization(Component component, String areaId)
	{
		return ComponentAccessHelper.applyAccess(component, areaId);
	}

	public static void setEnabled(Component component, boolean enabled)
	{
		ComponentAccessHelper.setEnabledState(component, enabled);
	}

	public static void setComponentsEnabled(Component component, boolean enabled)
	{
		ComponentAccessHelper.setEnabledState(component, enabled);
	}

	public static void setInputEnabled(Component component, boolean enabled)
	{
		ComponentAccessHelper.setEnabledRecursive(component, enabled);
	}
}
