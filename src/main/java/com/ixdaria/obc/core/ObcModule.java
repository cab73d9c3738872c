package com.ixdaria.obc.core;

/**
 * The message resources under the name the backup modules use; see AppContext.
 */
public class ObcModule
{
	public static ObcRes getResources()
	{
		return AppContext.getResources();
	}
}
