/*
 * An IOException subtype, so any handler that catches IOException also catches it.
 */
package com.ixdaria.obc;

import java.io.IOException;

public class ScheduleIOException extends IOException
{
	public ScheduleIOException(String message)
	{
		super(message);
	}
}
