package com.ixdaria.backup;

/**
 * Holds connection settings and exposes them through VmState. isRunning reports the enabled flag,
 * and the status text is just the host name.
 */
class ConnectionSettings implements VmState 
{
	boolean enabled;
	int port; 
	String host;
	String userName, secret;
	
	private final VmSnapshotBackup owner; 

	ConnectionSettings(VmSnapshotBackup owner, boolean running, int portParam, String hostName, String theUserName, String theSecret) 
	{
		this.owner = owner; 
		enabled = running;
		port = portParam;
		host = hostName;
		userName = theUserName;
		secret = theSecret;
	}

	@Override public boolean isRunning() 
	{
		return enabled; 
	}

	@Override public String getStatusText() 
	{
		return host; 
	}
}
