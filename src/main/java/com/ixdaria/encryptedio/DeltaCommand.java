package com.ixdaria.encryptedio;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One command of an in-file delta: a one-byte code followed by the command's values. A delta is
 * a StartCommand, then BlockMatchCommands (a block of the old copy) and AppendCommands (new bytes)
 * in file order, then an EndCommand.
 */
public abstract class DeltaCommand
{
	/** The bytes the command takes in the delta. */
	public abstract int getLength();

	public abstract void writeTo(DataOutputStream out) throws IOException;
}
