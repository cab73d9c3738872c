package com.ixdaria.backup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * A record of a file table, written and read back field by field; the table reads each stored
 * record into an empty one that newInstance makes.
 */
public interface TableRecord
{
	TableRecord newInstance();

	void writeFields(DataOutput output) throws IOException;

	void readFields(DataInput input) throws IOException;
}
