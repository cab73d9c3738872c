package com.ixdaria.encryptedio;

/**
 * The login a backup job's log messages are sent to the server with.
 */
public class UserCredentials extends ClientCredentials
{
	public UserCredentials(String loginName, String password)
	{
		super(loginName, password);
	}
}
