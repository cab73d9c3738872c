/*
 * Names the permission request as the getTypeWPrefix prefix, "UpdatePermission.", the request
 * suffix and the inherited query string. It differs from UpdatePermission only in which prefix
 * getter it calls.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.CoreConstants;

public class AltUpdatePermission extends PermissionRequest {

	public AltUpdatePermission(String userName, String backupSet, String jobName, String accessId, int timeout,
			String request_kind, AppContext context) {
		super(userName, backupSet, jobName, accessId, timeout, request_kind, context);
	}

	@Override
	public String buildPermissionName() {
		String permissionName = context.getConfig().getTypeWPrefix() + "UpdatePermission." + CoreConstants.REQUEST_SUFFIX;

		return permissionName + this.buildQueryString();
	}
	
}
