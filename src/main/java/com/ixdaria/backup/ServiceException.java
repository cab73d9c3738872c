package com.ixdaria.backup;

import com.ixdaria.obc.core.ObcRes;

/**
 * Thrown when the backup service refuses the request of a user.
 */
public class ServiceException extends Exception
{
	public ServiceException(String message)
	{
		super(message);
	}

	/**
	 * The messages the refusals are worded from.
	 */
	static final ObcRes getResources()
	{
		return ObcConfig.getRes();
	}
}
