/*
 * Connects to a hypervisor's /sdk endpoint, loads its VMs and datastores through the vim25
 * inventory, and maps between datastore paths ("[ds] dir/file") and datastore URLs. initInstance
 * must run first, because loadRegisteredVMs, loadDatastoreMap, findVm and openHttpConnection use
 * the serviceInstance, inventoryNavigator and vms it and they set. A keep-alive thread started in
 * the constructor probes the inventory when its timeout elapses, and disconnect stops it. The
 * static block builds a shared socket factory and hostname verifier that accept any certificate
 * and host name, and sets the HTTP read timeout.
 */
package com.ixdaria.vmhost;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GuestVmListener;
import com.ixdaria.afc.util.LogHelper;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.TimeoutWatcher;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import lombok.SneakyThrows;

public class VmHostServer extends VmHostWorkstationFusion
{
	/**
	 * Null until login succeeds, and null again after disconnect.
	 */
	protected ServiceInstance serviceInstance;
	/**
	 * Rooted at the SDK root folder; every inventory search in this class goes through it.
	 */
	protected InventoryNavigator inventoryNavigator;

	/**
	 * Filled by loadRegisteredVMs; findVm searches it by UUID.
	 */
	protected VirtualMachine[] vms;

	/**
	 * 180000 ms is 3 minutes; on timeout the watcher calls isConnectionLost.
	 */
	private TimeoutWatcher keepAliveTimer = new KeepAliveTimer(this, 180000);

	public VmHostServer(String sHost, String sUser, String sPwd, String sPort, String sFilePath, BackupSetEvent event, HostType t)
	{
		super(sHost, sUser, sPwd, sPort, sFilePath, event, t);

		// The thread starts before any subclass constructor body has run; isConnectionLost treats
		// a null inventoryNavigator as still connected.
		new Thread(keepAliveTimer, "[VMHostServer2.KeepAlive]").start();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@SneakyThrows
	protected void initInstance()
	{
		String sSdkUrl;
		AboutInfo aboutInfo = null;

		try
		{
			// VSphereHost instances skip the parent's vmrun setup; every other type gets
			// vmrunClient and a first host description before the login.
			if (!(this instanceof VSphereHost))
				super.initInstance();
			// Connect and get the AboutInfo info.
			sSdkUrl = "https://" + host + ":" + port + "/sdk";
			if (debugMode)
				System.out.println(LogHelper.getLinePrefix() + "[VMHostServer2.initInstance] sSdkUrl=" + sSdkUrl);

			try
			{
				serviceInstance = new ServiceInstance(new URL(sSdkUrl), user, password, true);
				Folder rootFolder = serviceInstance.getRootFolder();
				inventoryNavigator = new InventoryNavigator(rootFolder);
			}
			catch (java.rmi.RemoteException e)
			{
				// Login errors become VmException; VmHostMixed relies on this type to ignore a
				// failed login.
				throw new VmException("[VMHostServer2.initInstance] Login failed. Error=" + e.getMessage());
			}
			catch (MalformedURLException ex)
			{
				throw new VmException("Login URL corrupted. (" + sSdkUrl + ")");
			}

			aboutInfo = serviceInstance.getAboutInfo();

			String sVersion = aboutInfo.getName() + " " + aboutInfo.getVersion();

			// Verify if the server type or version matches the expected.
			if (hostType == HostType.VM_ESX && !VersionCheck.isEsxVersion(sVersion)
			|| hostType == HostType.VM_ESXI && !VersionCheck.isEsxiVersion(sVersion)
			|| hostType == HostType.VM_SERVER2 && !VersionCheck.isServer2Version(sVersion)
			|| hostType == HostType.VM_SERVER1 && !VersionCheck.isServer1Version(sVersion))
				throw new VmException("Server mismatches (code 1023) the expected: " + hostDescription);
		}
		finally
		{
			// This runs even when the check throws, so hostDescription then names the server
			// actually found, as "<full name>@host:port". pathSeparator is set even after a failed
			// login.
			if (aboutInfo != null)
				hostDescription = aboutInfo.getFullName() + "@" + host + ":" + port;

			pathSeparator = "/";
		}
	}

	@Override
	@SneakyThrows
	protected void loadRegisteredVMs(String sFusionUser, String sFusionPwd, GuestVmListener event)
	{
		String sGuestVmxPath;
		GuestVm gvm;
		ManagedEntity[] vmMo;

		if (debugMode)
			System.out.println(LogHelper.getLinePrefix() + "[VMHostServer2.loadRegisteredVMs] sFusionUser=" + sFusionUser + " sFusionPwd=xxx");

		try
		{
			vmMo = inventoryNavigator.searchManagedEntities("VirtualMachine");
			// A null result leaves vms and guestVms unchanged.
			if (vmMo == null)
				return;

			// vms is replaced on each call, but guestVms is only appended to here and is not
			// cleared.
			vms = new VirtualMachine[vmMo.length];
			for (int i = 0; i < vmMo.length; i++)
				vms[i] = (VirtualMachine)vmMo[i];

			for (VirtualMachine vmMo1 : vms)
			{
				sGuestVmxPath = vmMo1.getConfig().getFiles().getVmPathName();
				gvm = new VSphereVm(sGuestVmxPath, this, vmMo1, event);
				guestVms.add(gvm);
			}
		}
		catch (RemoteException e)
		{
			// The RemoteException is chained as the cause; @SneakyThrows lets any checked
			// exception here propagate without a throws clause.
			VmException errorToThrow = new VmException("[VMHostServer2.loadRegisteredVMs] Unable to load registered VMs. Error=" + e.getMessage());

			errorToThrow.initCause(e);

			throw errorToThrow;
		}
	}

	@Override
	@SneakyThrows
	protected void loadDatastoreMap()
	{
		String sDsName, sUrl;
		ManagedEntity[] dcMo;
		Datacenter dc;

		if (debugMode)
			System.out.println(LogHelper.getLinePrefix() + "[VMHostServer2.loadDatastoreMap]");

		try
		{
			dcMo = inventoryNavigator.searchManagedEntities("Datacenter");
			if (dcMo == null)
				return;

			for (ManagedEntity mo : dcMo)
			{
				dc = (Datacenter)mo;
				if (dc != null)
				{
					for (Datastore ds : dc.getDatastores())
					{
						DatastoreInfo info = ds.getInfo();
						sDsName = info.name;
						sUrl = info.getUrl();

						// Trailing separators are stripped so joins add exactly one:
						// "/vmfs/volumes/abc/" becomes "/vmfs/volumes/abc", and "D:\vm\" (length
						// 6) becomes "D:\vm". The length guards keep "/" and a root like "C:\"
						// (length 3, not > 3) intact.
						if (sUrl.length() > 1 && sUrl.endsWith("/"))
							sUrl = StringUtil.removeSuffix(sUrl, "/");
						if (sUrl.length() > 3 && sUrl.endsWith("\\"))
							sUrl = StringUtil.removeSuffix(sUrl, "\\");

						// Keys are "[name] " with a trailing space, matching the prefix of a path
						// like "[ds1] vm/a.vmx"; getLogicalPath, getPhysicalPath and getDataStore
						// depend on this exact form. A datastore name seen again in a later
						// datacenter replaces the earlier entry.
						datastoreUrlMap.put("[" + sDsName + "] ", sUrl);
						datastoreMap.put("[" + sDsName + "] ", ds);
					}
				}
			}
		}
		catch (RemoteException e)
		{
			VmException errorToThrow = new VmException("[VMHostServer2.loadDatastoreMap] Unable to load datastore map. Error=" + e.getMessage());

			errorToThrow.initCause(e);

			throw errorToThrow;
		}
	}

	@Override
	public boolean isPoweredOn(GuestVm gvm)
	{
		if (debugMode)
			System.out.println(LogHelper.getLinePrefix() + "[VMHostServer2.isPoweredOn] gvm=" + (gvm == null ? "null" : gvm.getVmxPath()));

		// An unknown VM gives null here, and the catch below turns the resulting exception into
		// false.
		VirtualMachine vm = findVm(gvm);

		try
		{
			VirtualMachineRuntimeInfo runtime = vm.getRuntime();
			if (runtime == null)
				return false;

			// Any state other than poweredOn, and any remote error, yields false.
			return runtime.getPowerState().equals(VirtualMachinePowerState.poweredOn);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Override
	public void unregisterVm(GuestVm gvm) throws VmException
	{
		String sGuestVmxPath;

		if (debugMode)
			System.out.println(LogHelper.getLinePrefix() + "[VMHostServer2.unregisterVm] gvm=" + (gvm == null ? "null" : gvm.getVmxPath()));

		sGuestVmxPath = gvm.getVmxPath();
		// Unregistration goes through vmrun, not the SDK.
		vmrunClient.unregisterVm(sGuestVmxPath);
	}

	@Override
	public void registerVm(String sGuestVmxPath) throws VmException
	{
		if (debugMode)
			System.out.println(LogHelper.getLinePrefix() + "[VMHostServer2.registerVm] sVmxPath=" + sGuestVmxPath);

		vmrunClient.registerVm(sGuestVmxPath);
	}

	@Override
	public void disconnect()
	{
		try
		{
			super.disconnect();
		}
		finally
		{
			// Runs even if the parent disconnect throws. Clearing serviceInstance makes a second
			// disconnect skip the logout.
			keepAliveTimer.onTimeoutStop();
			if (serviceInstance != null)
			{
				serviceInstance.getServerConnection().logout();
				serviceInstance = null;
			}
		}
	}

	@Override
	public String getLogicalPath(String sFilePath)
	{
		if (debugMode)
			System.out.println(LogHelper.getLinePrefix() + "[VMHostServer2.getLogicalPath] sFilePath=" + sFilePath);

		// The first URL that equals the path, or is its directory prefix, wins. With URL
		// "/vmfs/volumes/ds1" and key "[ds1] ", the path "/vmfs/volumes/ds1/vm/a.vmx" becomes
		// "[ds1] vm/a.vmx". Appending "/" stops "/vmfs/volumes/ds10/x" from matching ds1. A path
		// with no match is returned unchanged.
		for (Map.Entry<String, String> entry : datastoreUrlMap.entrySet())
		{
			String sMatch = entry.getValue();
			if (sFilePath.equals(sMatch))
				return entry.getKey();

			sMatch += "/";
			if (sFilePath.startsWith(sMatch))
			{
				String sRight = StringUtil.removePrefix(sFilePath, sMatch);
				String sLeft = entry.getKey();
				return sLeft + sRight;
			}
		}

		return sFilePath;
	}

	@Override
	public String getPhysicalPath(String sFilePath)
	{
		if (debugMode)
			System.out.println(LogHelper.getLinePrefix() + "[VMHostServer2.getPhysicalPath] sFilePath=" + sFilePath);

		// VM_SERVER2 and VM_WORKSTATION use the local platform separator; every other type uses
		// "/".
		String sFs = (hostType == HostType.VM_SERVER2 || hostType == HostType.VM_WORKSTATION? File.separator : "/");
		for (Map.Entry<String, String> entry : datastoreUrlMap.entrySet())
		{
			String sMatch = entry.getKey();
			if (sFilePath.startsWith(sMatch))
			{
				String sRight = StringUtil.removePrefix(sFilePath, sMatch);
				String sLeft = entry.getValue();

				// With "/", "[ds1] vm/a.vmx" and URL "/vmfs/volumes/ds1" give
				// "/vmfs/volumes/ds1/vm/a.vmx". With "\" and URL "D:\vms" they give
				// "D:\vms\vm\a.vmx", because every separator is then normalised to the chosen one.
				String sRet = sLeft + sFs + sRight;
				if ("/".equals(sFs))
					sRet = StringUtil.replace(sRet, "\\", "/");
				else
					sRet = StringUtil.replace(sRet, "/", "\\");

				return sRet;
			}
		}

		return sFilePath;
	}

	protected VirtualMachine findVm(GuestVm gvm)
	{
		String sUuid = gvm.getUuid();

		// Returns the first VM whose configuration UUID matches, or null if none matches.
		for (VirtualMachine vm : vms)
		{
			if (vm.getConfig().getUuid().equals(sUuid))
				return vm;
		}

		return null;
	}

	final boolean isConnectionLost()
	{
		// The probe holds the shared lock so it does not run alongside other code that holds the
		// same lock. Any throwable from the search counts as a lost connection.
		synchronized (lock)
		{
			try
			{
				if (inventoryNavigator != null)
					inventoryNavigator.searchManagedEntities("VirtualMachine");
				return false;
			}
			catch (Throwable t)
			{
				return true;
			}
		}
	}

	protected Datastore getDataStore(String sLogicalPath)
	{
		if (debugMode)
			System.out.println(LogHelper.getLinePrefix() + "[VMHostServer2.getDataStore] sLogicalPath=" + sLogicalPath);

		for (Map.Entry<String, Datastore> entry : datastoreMap.entrySet())
		{
			// Returns the datastore whose "[name] " key prefixes the path, or null if none does.
			if (sLogicalPath.startsWith(entry.getKey()))
				return entry.getValue();
		}

		return null;
	}

	protected Datacenter getDataCenter(Datastore ds)
	{
		Datastore[] datastores;
		ManagedEntity[] dcMo;
		Datacenter dc;

		if (debugMode)
			System.out.println(LogHelper.getLinePrefix() + "[VMHostServer2.getDataCenter] ds=" + ds);

		try
		{
			// Searches the datacenters live and compares datastores by name. Any exception,
			// including a remote failure, yields null.
			dcMo = inventoryNavigator.searchManagedEntities("Datacenter");
			if (dcMo != null)
			{
				for (ManagedEntity mo : dcMo)
				{
					dc = (Datacenter)mo;
					if (dc != null)
					{
						datastores = dc.getDatastores();
						for (Datastore ds_i : datastores)
						{
							if (ds_i.getInfo().name.equals(ds.getInfo().name))
								return dc;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}

		return null;
	}

	@Override
	public String getPathSeparator(GuestVm gvm)
	{
		// Datastore paths use pathSeparator ("/" once initInstance has run); local paths use the
		// platform separator.
		return (gvm.getVmxPath().startsWith("[")? pathSeparator : File.separator);
	}

	@SneakyThrows
	protected HttpURLConnection openHttpConnection(String sUrlPath)
	{
		javax.net.ssl.HttpsURLConnection URLconnection;

		if (debugMode)
			System.out.println(LogHelper.getLinePrefix() + "[VMHostServer2.getHttpConnection] sURL='" + sUrlPath + "'");

		// sUrlPath must be an https URL, or the cast below fails.
		URL url = new URL(sUrlPath);

		URLconnection = (javax.net.ssl.HttpsURLConnection)url.openConnection();

		// The static verifier and socket factory replace the defaults for this connection only.
		URLconnection.setHostnameVerifier(hostnameVerifier);
		URLconnection.setSSLSocketFactory(socketFactory);

		URLconnection.setDoInput(true);
		URLconnection.setDoOutput(true);
		URLconnection.setAllowUserInteraction(true);

		URLconnection.setReadTimeout(readTimeoutMillis);
		// The Cookie carries the SDK session string, so serviceInstance must be logged in;
		// "Connection: close" asks the server not to keep the connection alive.
		URLconnection.setRequestProperty("Connection", "close");
		URLconnection.setRequestProperty("Cookie", serviceInstance.getServerConnection().getSessionStr());

		URLconnection.connect();
		return URLconnection;
	}

	static
	{
		try
		{
			// The value is in minutes: "5" gives 300000 ms, a missing property gives 600000 ms,
			// and a non-number falls back to 600000 ms through the catch. Values up to 35791
			// minutes fit in an int.
			String sTimeout = System.getProperty("com.ixdaria.afc.vmware.http.read.timeout"); // in minute(s)
			readTimeoutMillis = (sTimeout != null ? Integer.parseInt(sTimeout) * 60 * 1000 : 10 * 60 * 1000);
		}
		catch (Throwable t)
		{
			readTimeoutMillis = 10 * 60 * 1000;
		}

		try
		{
			hostnameVerifier = new TrustAllHostnameVerifier();

			// The SSLContext below uses this trust manager, so connections made with socketFactory
			// accept any server certificate.
			TrustManager[] trustAllCerts = new TrustManager[] {new TrustAllManager()};
			SSLContext sc;

			sc = SSLContext.getInstance("SSL");
			// Null key managers and a null SecureRandom make the context use its defaults.
			sc.init(null, trustAllCerts, null);
			socketFactory = sc.getSocketFactory();
		}
		catch (NoSuchAlgorithmException e)
		{
			// A failure to build the context aborts class initialisation, so the class cannot be
			// used.
			RuntimeException errorToThrow = new RuntimeException("[VMHostServer2.init] Unable to initialize HttpsURLConnection. Error=" + e.getMessage(), e);
			errorToThrow.initCause(e);
			throw errorToThrow;
		}
		catch (KeyManagementException e)
		{
			RuntimeException errorToThrow = new RuntimeException("[VMHostServer2.init] Unable to initialize HttpsURLConnection. Error=" + e.getMessage(), e);
			errorToThrow.initCause(e);
			throw errorToThrow;
		}
	}

	/**
	 * Shared by every instance; set from the system property in the static block.
	 */
	protected static int readTimeoutMillis;

	protected static final HostnameVerifier hostnameVerifier;
	protected static final SSLSocketFactory socketFactory;
}
