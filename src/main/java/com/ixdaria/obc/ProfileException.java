/*
 * ProfileResponse throws this checked exception for unparsable XML, a missing USER, or an unmapped
 * ERROR.
 */
package com.ixdaria.obc;

public class ProfileException extends Exception
{
	public ProfileException(String message)
	{
		super(message);
	}
}
