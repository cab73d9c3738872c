package com.ixdaria.obc;

/**
 * The settings a replication receiver keeps for the server that sends to it: the login it accepts
 * (user name and domain), the socket timeout of a connection in milliseconds (0 waits without end)
 * and the bandwidth limits by time of the week (TimeWindowSchedule; no window, no limit).
 */
public class ServerSettings
{
	private String userName = "";
	private String domain = "";
	private long ttl = 0L;
	private final TimeWindowSchedule proxy = new TimeWindowSchedule();

	public String getUserName()
	{
		return userName;
	}

	public String getDomain()
	{
		return domain;
	}

	public long getTtl()
	{
		return ttl;
	}

	public TimeWindowSchedule getProxy()
	{
		return proxy;
	}
}
