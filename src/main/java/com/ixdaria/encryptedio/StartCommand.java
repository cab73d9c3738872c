/*
 * Encodes a delta's start as the single byte 'S', which is the one byte getLength reports.
 */
package com.ixdaria.encryptedio;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Begins a delta.
 */
public class StartCommand extends DeltaCommand
{
	public int getLength()
	{
		return 1;
	}

	public void writeTo(DataOutputStream out) throws IOException
	{
		out.writeByte('S');
	}
}
