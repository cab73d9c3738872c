/*
 * Request that sends the login credentials plus a byte payload and a Y or N report flag to the
 * SetProfile RPC.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.obc.core.BackupContext;

public class SetProfileRequest extends ServerRequest {

	public SetProfileRequest(BackupContext context, String loginName, String loginPassword,
			byte[] others, boolean sendReport) {
		
		super(loginName, loginPassword, context);
		add("OTHERS", others);
		add("SEND_REPORT", sendReport ? "Y" : "N");
	}

	public String getStubURI() {
		return getRPCPathStubURI(" SetProfile".trim());
	}	
}
