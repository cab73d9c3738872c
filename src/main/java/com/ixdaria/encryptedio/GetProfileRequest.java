package com.ixdaria.encryptedio;

import com.ixdaria.obc.core.BackupContext;

/**
 * Asks the GetProfile RPC for the user's profile: the USER element and the backup sets, or a USER
 * element whose ERROR tells why the login was refused.
 */
public class GetProfileRequest extends ServerRequest
{
	public GetProfileRequest(BackupContext context, String loginName, String loginPassword)
	{
		super(loginName, loginPassword, context);
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("GetProfile");
	}
}
