package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;

/**
 * A permission command of a backup job: the same fields as the other backup commands, with the
 * access id as BACKUP_SET... in the order the subclasses pass them, the timeout as SEQ and the
 * kind of request as OTHERS. Each subclass names its own path in buildPermissionName.
 */
public abstract class PermissionRequest extends AbstractServerCommand
{
	protected AppContext context;

	public PermissionRequest(String userName, String backupSet, String jobName, String accessId, int timeout,
		String requestKind, AppContext context)
	{
		super(userName, backupSet, jobName, accessId, timeout, requestKind, context);
		this.context = context;
	}

	public abstract String buildPermissionName();

	public String getPermissionPath()
	{
		return buildPermissionName();
	}
}
