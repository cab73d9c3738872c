/*
 * Base for server requests. It takes the home's user login and password at construction and opens
 * download streams with them and the home's request options.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcHome;

import java.io.InputStream;

public class ServerRequestBase
{
	/**
	 * Read once in the constructor, so a later password change on the user is not seen here.
	 */
	private String loginName;
	private String password;
	
	protected  ObcHome connection;
	
	public ServerRequestBase(ObcHome obh)
	{
		connection = obh;
		UserInfo user  = obh.getUser();
		loginName = user.getLoginName();
		password  = user.getPassword();
	}

	public InputStream openStream(String bin)
	{
		return (new DownloadFileRequest(connection, loginName, password, bin, connection.getSettings().getRequestOption())).send();
	}
	
	public InputStream openStreamPair(String atSign, String uri)
	{
		return (new DownloadFileEntryRequest(connection, loginName, password, atSign, uri, connection.getSettings().getRequestOption())).send();
	}	
}
