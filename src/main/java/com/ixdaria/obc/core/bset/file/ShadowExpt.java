/*
 * An unchecked exception with a message; its nested subclass takes its message from the
 * application's resources.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.obc.core.AppContext;

public class ShadowExpt extends RuntimeException
{
	public ShadowExpt(String message)
	{
		super(message);
	}

	/**
	 * The message is the resource text under the key UNABLE_LOAD_DLL, formatted with the given
	 * name.
	 */
	public static class UnableToLoadLibrary extends ShadowExpt
	{
	    public UnableToLoadLibrary(String name)
	    {
	        super(AppContext.getObcRes().formatMessage("UNABLE_LOAD_DLL", name));
	    }

	}
}
