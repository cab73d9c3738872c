package com.ixdaria.afc.util;

/**
 * Reads values of the Windows registry through the native helper.
 */
public class WindowsRegistry
{
	private final ProgressHandler handler = new ProgressHandler();

	/**
	 * The value at the key path ("HKEY_LOCAL_MACHINE\\...\\Name"), with the registry view and value
	 * kind flags the native helper takes.
	 */
	public String getRegistryValue(String key, int view, int kind)
	{
		return handler.getRegistryValue(key, view, kind);
	}
}
