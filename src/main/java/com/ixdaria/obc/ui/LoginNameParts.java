package com.ixdaria.obc.ui;

/**
 * A login name split into the name and the domain: "user@sales" gives "user" and "sales"; a name
 * without "@" has an empty domain.
 */
public class LoginNameParts
{
	private String name = "";
	private String domain = "";

	public LoginNameParts()
	{
	}

	public LoginNameParts(String loginName)
	{
		if (loginName == null)
		{
			return;
		}
		int at = loginName.lastIndexOf('@');
		if (at == -1)
		{
			name = loginName;
		}
		else
		{
			name = loginName.substring(0, at);
			domain = loginName.substring(at + 1);
		}
	}

	public String getName()
	{
		return name;
	}

	public String getDomain()
	{
		return domain;
	}
}
