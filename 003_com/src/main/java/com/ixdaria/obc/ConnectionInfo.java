/*
 * Holds six connection description strings, each defaulting to empty; the copy constructor copies
 * every field from another instance, and the six-argument constructor stores its arguments
 * unchanged.
 */
package com.ixdaria.obc;

class ConnectionInfo
{
	String protocol  = "";
	String domain = "";
	String account = "";
	String name = "";
	String version = "";
	String ip = "";

	public ConnectionInfo()
	{
		// do nothing
	}

	public ConnectionInfo(ConnectionInfo connInfo)
	{
		this(	connInfo.protocol,
				connInfo.domain,
				connInfo.account,
				connInfo.name,
				connInfo.version,
				connInfo.ip);
	}

	public ConnectionInfo(	String protocol,
							String domain,
							String account, 
							String name, 
							String version, 
							String ip)
	{
		this.protocol = protocol;
		this.domain = domain;
		this.account = account;
		this.name = name;
		this.version = version;
		this.ip = ip;
	}
}
