package com.ixdaria.backup;

/**
 * The messages of the user interface, read from the resource bundle named at construction.
 * The language is shared by all instances (see LocalizedResources.setLanguage/getLanguage).
 */
public class UIResourceBase extends LocalizedResources
{
	/**
	 * @param resourceName	name of the resource bundle, e.g. "ObcUIRes"
	 */
	public UIResourceBase(String resourceName)
	{
		super(resourceName);
	}
}
