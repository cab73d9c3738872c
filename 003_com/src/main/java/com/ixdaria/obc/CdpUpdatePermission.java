/*
 * Passes all credentials and context to UpdatePermissionLocation and names its file as the default
 * home path, "CdpUpdatePermission.", ClientInfo.NAME and getFileSuffix() joined with no separator
 * added.
 */
package com.ixdaria.obc;

public class CdpUpdatePermission
	extends UpdatePermissionLocation
{
	public
	CdpUpdatePermission( String alias, String username, String password, String email, int filteredFlags, String loginName, BackupContext context)
	{
		super( alias, username, password, email, filteredFlags, loginName, context);
	}	

	public final String
	buildPath()
	{
		StringBuffer buff = new StringBuffer();
		return buff.append( context.getDefault().getHomePath()).append( "CdpUpdatePermission.").append( ClientInfo.NAME).toString() + getFileSuffix();
	}
}
