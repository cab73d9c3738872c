package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.FileRecord;

/**
 * A row of the backup file maps: one string unless a subclass writes more.
 */
public class BaseRecord extends FileRecord
{
	public BaseRecord()
	{
	}

	public BaseRecord(String data)
	{
		super(data);
	}

	public BaseRecord(BaseRecord copy)
	{
		super(copy);
	}
}
