package com.ixdaria.vmbackup;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * An inventory record that writes its fields to a stream and reads them back in the same order.
 */
public interface Persistable
{
	void writeState(DataOutput out);

	void readState(DataInput in);
}
