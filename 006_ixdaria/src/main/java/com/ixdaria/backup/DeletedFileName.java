/*
 * Base deleted-file request: a BackupBlock aimed at the default servlet path, which subclasses
 * retarget by overriding getRequestPath.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ServletConstants;

public class DeletedFileName extends BackupBlock {
	static {
		new DeletedFileName("", "", "", "", 0, null);
		new DeletedFileNameN("", "", "", "", 0, null);
		new DeletedFileNameO("", "", "", "", 0, null);
		new DeletedFileNameK("", "", "", "", 0, null);
		new DeletedFileNameL("", "", "", "", 0, null);
		new DeletedFileNameM("", "", "", "", 0, null);
		new DeletedFileNameP("", "", "", "", 0, null);
		new DeletedFileNameQ("", "", "", "", 0, null);
		new DeletedFileNameR("", "", "", "", 0, null);
		new DeletedFileNameS("", "", "", "", 0, null);
		new DeletedFileNameT("", "", "", "", 0, null);
		new CdpDeletedFileName("", "", "", "", 0, null);
		new DeletedFileNameV("", "", "", "", 0, null);
		new DeletedFileNameW("", "", "", "", 0, null);
	}

	public DeletedFileName(String alias, String host, String ip, String user, int port, AppContext c) {
		super(alias, host, ip, user, port, c);
	}

	/**
	 * Default servlet path plus "DeletedFile.", the extension and the inherited query string.
	 */
	public String getRequestPath() {
		String p = context.getServletPaths().getDefaultPath() + "DeletedFile." + ServletConstants.EXTENSION;
		return p + buildQueryString();
	}
}
