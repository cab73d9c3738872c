package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.JobId;

/**
 * A backup job given by its time as a long; two keys of the same job are equal.
 */
public class LongJobKey extends JobId implements JobKey
{
	public LongJobKey(long value)
	{
		super(value);
	}
}
