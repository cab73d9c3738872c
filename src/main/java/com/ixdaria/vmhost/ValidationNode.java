package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.FileNodeBase;
import java.util.Collection;

/**
 * A node of a ValidationItemList: the job key of an entry and the key of the job it hangs under
 * (null for a full backup).
 */
public abstract class ValidationNode extends FileNodeBase
{
	public ValidationNode()
	{
	}

	public ValidationNode(JobKey jobKey, JobKey parentKey, ValidationNode parent, Collection children, boolean flag)
	{
		super(jobKey, parentKey, parent, children, flag);
	}

	public abstract ValidationNode copy();

	public JobKey getJobKey()
	{
		return (JobKey) getData();
	}
}
