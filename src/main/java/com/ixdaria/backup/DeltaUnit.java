package com.ixdaria.backup;

import java.io.DataOutput;
import java.io.IOException;

/**
 * One unit of a delta file: opening it (type 0), appending new data (1), using a range of the
 * base file (2) or closing it (3). Each unit writes its type byte followed by its own fields.
 */
public abstract class DeltaUnit
{
	/**
	 * False while an append unit holds data that still has to be written out.
	 */
	protected boolean complete = false;

	public abstract void writeUnit(DataOutput out) throws IOException;
}
