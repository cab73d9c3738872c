/*
 * All reads and writes of the shared static session state in getSession happen under one lock. It
 * connects on first use and replaces the session when any connection detail differs. It refreshes
 * the session once isExpired reports it past the age limit.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.vmware.VMwareBackupManager;

import java.util.Objects;

/**
 * Keeps one cached hypervisor connection, reconnecting when the connection details change
 * and refreshing it when it gets old.
 */
public class ConnectionCache 
{
	private static VSphereConnection cachedSession = null;
	private static long cachedTime = -1;
	private static String cachedProtocol = null;
	private static final Object lock = new Object();
	
	private ConnectionCache() {}

	public static VSphereConnection getSession(String expectedVersionInfo, String host, String protocol, String username, String password, VMwareBackupManager driverTester) throws HypervisorException 
	{
		synchronized (lock) 
		{
			if (cachedSession == null)
			{
				VSphereConnection newConnection = new VSphereConnection();
				
				newConnection.connect(expectedVersionInfo, host, protocol, username, password, driverTester);
				cachedTime = System.currentTimeMillis();
				
				cachedProtocol = protocol;
				cachedSession = newConnection;
			}
			else
			if (   !cachedSession.expectedVersion.equals(expectedVersionInfo)
				|| !cachedSession.host.equals(host)
				|| !Objects.equals(cachedProtocol, protocol)
				|| !cachedSession.username2.equals(username)
				|| !cachedSession.password.equals(password)
				)
			{
				// The new connection is made before the old one is closed. If connect throws, the
				// old session and its timestamp stay cached unchanged.
				VSphereConnection newConnection = new VSphereConnection();
				
				newConnection.connect(expectedVersionInfo, host, protocol, username, password, driverTester);
				cachedTime = System.currentTimeMillis();
				
				cachedSession.close();
				cachedProtocol = protocol;
				cachedSession = newConnection;
			}
			
			// Both connect branches have just reset cachedTime. So in practice this fires only for
			// a reused session older than 720000 ms, which is refreshed and re-timestamped.
			if (isExpired())
			{
				cachedSession.refresh();
				cachedTime = System.currentTimeMillis();
			}
			
			return cachedSession;
		}
	}

	/**
	 * @return true if the cached connection is older than 12 minutes
	 */
	public static boolean isExpired() 
	{
		return System.currentTimeMillis() - cachedTime > (12 * 60 * 1000); // 720000 ms
	}
}
