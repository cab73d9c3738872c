package com.ixdaria.encryptedio;

import com.ixdaria.obc.core.BackupContext;

/**
 * Request to reset the user's password.
 * 
 */
public class ResetPasswordRequest extends ServerRequest {

	/**
	 * Reset the specified user's password. <br>
	 * <br>
	 * The RPC name of this request is "ResetPassword".
	 * 
	 * @param context The application context.
	 * @param userName The user's login name.
	 */
	public ResetPasswordRequest(BackupContext context, String userName) {
		// The password is the literal "dummy"; the login name alone identifies the account.
		super(userName, "dummy", context);
	}

	/**
	 * Returns the server-side RPC name to call for this request.
	 * 
	 * @return The server-side RPC name to call for this request.
	 */
	public String getStubURI() {
		// trim() leaves "ResetPassword"; the path form also carries the login name as "u".
		return getRPCPathStubURI(" ResetPassword".trim());
	}
}
