/*
 * A BaseException whose no-argument form looks up ErrorCodes.DEFAULT_ERROR_KEY for its message.
 */
package com.ixdaria.obc;

public class DefaultMessageException2 extends BaseException
{

	public DefaultMessageException2()
	{
		this(getMessageSource().getMessage( ErrorCodes.DEFAULT_ERROR_KEY ));
	}

	public DefaultMessageException2(String msg)
	{
		super( msg );
	}

}
