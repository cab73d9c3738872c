package com.ixdaria.obc;

import java.io.IOException;

/**
 * Contains the exception occurred during a bad HTTP header parsing.
 */
public class HttpHeaderException extends IOException
{
	/**
	 * Create the exception for unknown cause.
	 */
	public HttpHeaderException()
	{
		this("Unknown exception");
	}

	/**
	 * Constructor.
	 */
	public HttpHeaderException(String message)
	{
		// Every message gets this prefix, so the no-argument form reads "[Http.HttpHeaderExpt]
		// Unknown exception".
		super(new StringBuffer().append("[Http.HttpHeaderExpt] ").append(message).toString());
	}
}
