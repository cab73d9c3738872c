/*
 * Keeps a single process-wide VmwareHypervisor behind one static lock. It is created on the first
 * getInstance call, and a new connection replaces it whenever any given parameter differs from the
 * cached values. A disconnected instance is refreshed before it is returned.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.vmware.VMwareBackupManager;

public class SessionManager
{

	private SessionManager()
	{
	}
	
	public static VmwareHypervisor getInstance(String sshUserName, String ip, String apiPort, String username, String password, String sshPort, VMwareBackupManager vmwareBackupManager) throws HypervisorException
	{
		synchronized(mutex)
		{		
			if(instance == null ) 
			{
			    VmwareHypervisor session = new VmwareHypervisor();
			    // If connect throws HypervisorException, the cached instance is not replaced,
			    // because it is assigned only after connect returns.
			    session.connect(sshUserName, ip, apiPort, username, password, sshPort, vmwareBackupManager);
			    instance = session;
			}
			else
			{
				// The first parameter is compared with appVersion, and sshPort is compared as
				// text, so "22" matches a stored 22 but "022" does not.
				if(!instance.appVersion.equals(sshUserName) || !instance.host.equals(ip) || !instance.user.equals(username) || !instance.password.equals(password) || !instance.port.equals(apiPort) || !(new StringBuilder()).append("").append(instance.sshPort).toString().equals(sshPort))
				{
				    VmwareHypervisor session = new VmwareHypervisor();
				    session.connect(sshUserName, ip, apiPort, username, password, sshPort, vmwareBackupManager);
				    instance = session;
				}
			}

			// The connection check and refresh run under the lock.
			if (needsRefresh())
				instance.refresh();
			return instance;
		}
	}	

	private static boolean needsRefresh()
	{
		return !instance.isConnected();
	}
	
	private static VmwareHypervisor instance = null;
	private static final Object mutex = new Object();
}
