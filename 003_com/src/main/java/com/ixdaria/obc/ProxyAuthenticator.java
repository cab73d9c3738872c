package com.ixdaria.obc;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

// Supplies a fixed user name and password when authentication is requested
class ProxyAuthenticator extends Authenticator
{
	private String user, password;

	public ProxyAuthenticator(String user, String password)
	{
		this.user = user;
		this.password = password;
	}

	/**
	 * Returns the same fixed credentials for every request, whatever the requester.
	 */
	public final PasswordAuthentication getPasswordAuthentication()
	{
		return new PasswordAuthentication(user, password);
	}
}
