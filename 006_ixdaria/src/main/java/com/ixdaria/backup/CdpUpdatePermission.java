/*
 * Names the permission request as the default prefix, "CdpUpdatePermission.", the request suffix
 * and the inherited query string. The constructor passes every argument unchanged to
 * PermissionRequest.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.CoreConstants;

public class CdpUpdatePermission extends PermissionRequest {

	public CdpUpdatePermission(String userName, String backupSet, String jobName, String accessId, int timeout,
			String request_kind, AppContext context) {
		super(userName, backupSet, jobName, accessId, timeout, request_kind, context);
	}

	@Override
	public String buildPermissionName() {
		String permissionName = context.getConfig().getDefaultPrefix() + "CdpUpdatePermission." + CoreConstants.REQUEST_SUFFIX;

		return permissionName + this.buildQueryString();
	}
	
}
