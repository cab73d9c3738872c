package com.ixdaria.obc.ui;

import java.awt.Component;

/**
 * The function-area checks under the names the explorer, restore and decrypt windows use; each
 * one is ComponentAccessHelper's rule for the same area id.
 */
public class HelpIdBinder
{
	public static boolean isAllowed(String areaId)
	{
		return ComponentAccessHelper.canRead(areaId);
	}

	public static boolean isEnabled(String areaId)
	{
		return ComponentAccessHelper.canRead(areaId);
	}

	public static boolean hasHelpId(String areaId)
	{
		return ComponentAccessHelper.canRead(areaId);
	}

	public static boolean bindId(Component component, String areaId)
	{
		return ComponentAccessHelper.applyAccess(component, areaId);
	}

	public static boolean bindHelpId(Component component, String areaId)
	{
		return ComponentAccessHelper.applyAccess(component, areaId);
	}

	public static void setEnabled(Component component, boolean enabled)
	{
		ComponentAccessHelper.setEnabledState(component, enabled);
	}

	/**
	 * A page of an area the user may not use is shown but not edited.
	 */
	public static void setHelpShown(Component component, boolean shown)
	{
		ComponentAccessHelper.setEnabledRecursive(component, shown);
	}

	public static void setEnabledAll(Component component, boolean enabled)
	{
		ComponentAccessHelper.setEnabledRecursive(component, enabled);
	}
}
