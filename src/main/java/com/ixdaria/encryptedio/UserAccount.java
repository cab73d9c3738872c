package com.ixdaria.encryptedio;

/**
 * The login a backup job sends with its requests to the backup server.
 */
public class UserAccount extends ClientCredentials
{
	public UserAccount(String loginName, String password)
	{
		super(loginName, password);
	}
}
