/*
 * Ends a delta with a single command byte, the letter E.
 */
package com.ixdaria.encryptedio;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Ends a delta.
 */
public class EndCommand extends DeltaCommand
{
	public int getLength()
	{
		// Must match the one byte that writeTo writes.
		return 1;
	}

	public void writeTo(DataOutputStream out) throws IOException
	{
		out.writeByte('E');
	}
}
