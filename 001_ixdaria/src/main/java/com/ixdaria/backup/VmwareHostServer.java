package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.ProgressListener;
import com.ixdaria.afc.util.PeriodicTask;
import com.ixdaria.afc.util.StringUtil;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import lombok.SneakyThrows;

/**
 * represents a vmware host accessed through a service instance. the inventory navigator is used to navigate information.
 */
public class VmwareHostServer extends VMHostWksFus
{
	/**
	 * server version and build, taken from the about info
	 */
	protected String version = "";
	protected String build = "";

	/**
	 * service instance
	 */
	protected volatile ServiceInstance serviceInstance;

	/**
	 * the inventory navigator
	 */
	protected volatile InventoryNavigator inventoryNavigator;

	/**
	 * virtual machines found by the last load
	 */
	protected VirtualMachine[] machines;

	/*******************************************************************************************************************
	 * Constants
	 */

	protected static int		readTimeoutMs;	// Read timeout in milli-seconds
	protected static int		writeTimeoutMs;	// Write timeout in milli-seconds
	protected static int	chunkLengthBytes;	// HttpURLConnection: chunk buffer length in bytes
	protected static final HostnameVerifier	hostnameVerifier;
	protected static final SSLSocketFactory socketFactory;

	static
	{
		try
		{
			String	sRead	= System.getProperty("com.ixdaria.afc.vmware.http.read.timeout");

			// The property is given in minutes and stored in milliseconds, so 45 gives 45 * 60 *
			// 1000 = 2,700,000. When it is unset the default is 30 minutes, and a non-numeric
			// value throws NumberFormatException, which is caught so the same default applies.
			readTimeoutMs	= (sRead != null) ? (Integer.parseInt(sRead) * 60 * 1000) : (30 * 60 * 1000);
		}
		catch(Throwable t)
		{
			readTimeoutMs	= 30 * 60 * 1000;
		}

		try
		{
			String	sWrite	= System.getProperty("com.ixdaria.afc.vmware.http.write.timeout");

			// Same minutes-to-milliseconds rule as the read timeout, with a default of 10 minutes
			// (600,000 ms).
			writeTimeoutMs	= (sWrite != null) ? (Integer.parseInt(sWrite) * 60 * 1000) : (10 * 60 * 1000);
		}
		catch(Throwable t)
		{
			writeTimeoutMs	= 10 * 60 * 1000;
		}

		try
		{
			String	sChunk			= System.getProperty("com.ixdaria.afc.vmware.http.write.chunkLenKB");

			// Given in kilobytes, so 512 becomes 524,288 bytes. Unset or unparsable values fall
			// back to 2 MiB (2,097,152 bytes).
			chunkLengthBytes	= (sChunk != null) ? (Integer.parseInt(sChunk) * 1024) : (2 * 1024 * 1024);
		}
		catch(Throwable t)
		{
			chunkLengthBytes	= 2 * 1024 * 1024;
		}

		try
		{
			hostnameVerifier	= new AcceptAllHostnameVerifier();

			// Create an SSL context used to generate our socket factory.
			TrustManager[]	trustAllCerts	= { new TrustAllManager() };
			SSLContext			sc					= SSLContext.getInstance("SSL");

			sc.init(null, trustAllCerts, null);

			socketFactory	= sc.getSocketFactory();
		}
		catch(NoSuchAlgorithmException ex)
		{
			String	sMsg	= "[VMHostServer2.init] Unable to initialize HttpsURLConnection. Error=" + ex.getMessage();

			RuntimeException	rtex	= new RuntimeException(sMsg, ex);

			rtex.initCause(ex);

			throw rtex;
		}
		catch(KeyManagementException ex)
		{
			String	sMsg	= "[VMHostServer2.init] Unable to initialize HttpsURLConnection. Error=" + ex.getMessage();

			RuntimeException	rtex	= new RuntimeException(sMsg, ex);

			rtex.initCause(ex);

			throw rtex;
		}
	}

	/*******************************************************************************************************************
	 * Constructor
	 */

	public VmwareHostServer(String sHost, String sPort, String sUser, String sPwd, String sDir, BackupSetEvent backupSetEvent, HostContext hostType)
	{
		super(sHost, sPort, sUser, sPwd, sDir, backupSetEvent, hostType);

		// Instance field initializers, including keepAliveTask, run after the super constructor
		// returns and before this line, so the task exists when the thread starts.
		// disconnectSession calls its stop.
		new Thread(keepAliveTask, "[VMHostServer2.KeepAlive]").start();
	}

	/*******************************************************************************************************************
	 * Implementation fns
	 */

	@Override
	public ServiceInstance getServiceInstance()
	{
		return serviceInstance;
	}

	/**
	 * get inventory navigator, use to find inventory.
	 */
	@Override
	public InventoryNavigator getInventoryNavigator()
	{
		return this.inventoryNavigator;
	}

	/**
	 * initializes the service instance
	 */
	@Override
	protected void initialize()
	{
		initInstance();
	}

	/**
	 * Connects to the SDK url of the host, creates the service instance and inventory navigator and checks that the
	 * server type matches the expected host type. The server name, version and build are stored from the about info.
	 *
	 * @throws HostServerException
	 *         if the login fails, the url is malformed or the server mismatches the expected host type.
	 */
	@SneakyThrows
	protected void initInstance()
	{
		AboutInfo	aboutInfo	= null;
		try
		{
			// VMHost and VCenterConnection instances skip the superclass initialization; every
			// other instance runs it before the SDK login.
			if(!(this instanceof VMHost || this instanceof VCenterConnection))
			{
				super.initialize();
			}
			String	sSdkUrl	= "https://" + host + ":" + port + "/sdk";

			if(debugEnabled)
				System.out.println(com.ixdaria.afc.util.LogUtil.getPrefix() + "[VMHostServer2.initInstance] " + "sSdkUrl=" + sSdkUrl);

			// create VM service instance
			try
			{
				// The navigator built from the root folder serves every later inventory search in
				// this class, so those searches cannot work until this succeeds.
				serviceInstance		= new ServiceInstance(new URL(sSdkUrl), this.user, this.password, true);
				Folder	rootFolder	= serviceInstance.getRootFolder();
				inventoryNavigator	= new InventoryNavigator(rootFolder);
			}
			catch(RemoteException ex)
			{
				String	sMsg	= "[VMHostServer2.initInstance] Login failed. Error=" + ex.getMessage();

				throw new HostServerException(sMsg);
			}
			catch(MalformedURLException ex)
			{
				throw new HostServerException("Login URL corrupted. (" + sSdkUrl + ")");
			}

			// check server name
			aboutInfo		= serviceInstance.getAboutInfo();
			String	sName	= aboutInfo.getName() + " " + aboutInfo.getVersion();

			// Only the branch for the current hostType is checked. Host types not listed, such as
			// VM_WORKSTATION, pass with no product check, and the V2 ESX and ESXI types reuse the
			// checks of their base types.
			if(this.hostType == HostContext.VM_ESX && !ServerVersionCheck.isEsx(sName))
			{
				throw new HostServerException("Server mismatches (code 1023) the expected: " + this.name);
			}
			else if(this.hostType == HostContext.VM_ESXI && !ServerVersionCheck.isEsxi(sName))
			{
				throw new HostServerException("Server mismatches (code 1023) the expected: " + this.name);
			}
			else if(this.hostType == HostContext.VM_SERVER2 && !ServerVersionCheck.isServer2(sName))
			{
				throw new HostServerException("Server mismatches (code 1023) the expected: " + this.name);
			}
			else if(this.hostType == HostContext.VM_SERVER1 && !ServerVersionCheck.isServer1(sName))
			{
				throw new HostServerException("Server mismatches (code 1023) the expected: " + this.name);
			}
			else if(this.hostType == HostContext.VM_VCENTER && !ServerVersionCheck.isVCenter(sName))
			{
				throw new HostServerException("Server mismatches (code 1023) the expected: " + this.name);
			}
			else if(this.hostType == HostContext.VM_ESX_V2 && !ServerVersionCheck.isEsx(sName))
			{
				throw new HostServerException("Server mismatches (code 1023) the expected: " + this.name);
			}
			else if(this.hostType == HostContext.VM_ESXI_V2 && !ServerVersionCheck.isEsxi(sName))
			{
				throw new HostServerException("Server mismatches (code 1023) the expected: " + this.name);
			}
		}
		finally
		{
			if(aboutInfo != null)
			{
				// The name becomes the full product name followed by @host:port.
				this.name	= aboutInfo.getFullName() + "@" + host + ":" + port;
				this.version= aboutInfo.getVersion();
				this.build	= aboutInfo.getBuild();
			}
		}
	}

	@Override
	public String getRootPath()
	{
		return "/";
	}

	/**
	 * loads the virtual machines from the inventory and adds the connected ones to the registered VMs
	 * 
	 * @throws HostServerException
	 */
	@Override
	@SneakyThrows
	protected void loadRegisteredVMs(String sFusionUser, String sFusionPwd, ProgressListener listener)
	{
		if(debugEnabled)
			System.out.println(com.ixdaria.afc.util.LogUtil.getPrefix() + "[VMHostServer2.loadRegisteredVMs] " + "sFusionUser=" + sFusionUser + " sFusionPwd=" + "******");

		try
		{
			// Each run rebuilds machines from a fresh search, but a null result returns early and
			// leaves the previous array in place.
			ManagedEntity	mes[]	= inventoryNavigator.searchManagedEntities("VirtualMachine");

			if(mes == null)
			{
				return;
			}

			machines	= new VirtualMachine[mes.length];

			for(int i = 0; i < mes.length; i++)
			{
				// The cast holds because the search was limited to the VirtualMachine type.
				machines[i]	= (VirtualMachine) mes[i];
			}

			for(VirtualMachine vm : machines)
			{
				VirtualMachineConfigInfo	vminfo	= vm.getConfig();

				// only connected VMs with a configuration are added
				if(this.getVmState(vm) == DiskType.Connected && vminfo != null)
				{
					String	VmPath						= vminfo.getFiles().getVmPathName();
					RegisteredVm2	vmInstance				= new RegisteredVm2(VmPath, this, vm, listener);

					// Entries are appended to the inherited list; nothing here clears it first.
					registeredVms.add(vmInstance);
				}
			}
		}
		catch(RemoteException ex)
		{
			// The RemoteException is attached as the cause, so callers see the original server
			// error.
			String	sMsg	= "[VMHostServer2.loadRegisteredVMs] Unable to load registered VMs. Error=" + ex.getMessage();
			HostServerException he = new HostServerException(sMsg);
			he.initCause(ex);
			throw he;
		}

	}

	public DiskType getVmState(VirtualMachine vm)
	{
		if(vm != null) {
			VirtualMachineRuntimeInfo runtime = vm.getRuntime();
			VirtualMachineConnectionState status = ((VirtualMachineRuntimeInfo)runtime).getConnectionState();

			// Each vSphere connection state maps to one DiskType. An unrecognised or null state
			// gives Unknown, as does a null vm.
			if(status == VirtualMachineConnectionState.connected) return DiskType.Connected;
			else if(status == VirtualMachineConnectionState.disconnected) return DiskType.Disconnected;
			else if(status == VirtualMachineConnectionState.orphaned) return DiskType.Orphaned;
			else if(status == VirtualMachineConnectionState.inaccessible) return DiskType.InAccessible;
			else if(status == VirtualMachineConnectionState.invalid) return DiskType.InValid;
			else return DiskType.Unknown;
			}
		return DiskType.Unknown;
	}

	public String escapeShell(String sPath)
	{
		// Strips a leading datastore prefix: "[ds1] vm/a.vmx" gives iStart 4 and returns
		// "vm/a.vmx". Paths not starting with "[" come back unchanged.
		if(sPath.startsWith("["))
		{
			try
			{
				int		iStart	= sPath.indexOf("] ");

				String	sNew	= sPath.substring(iStart + 2);

				return sNew;
			}
			catch(Exception ex)
			{
				return sPath;
			}
		}
		else
			return sPath;
	}

	public String addBracketPrefix(String sText)
	{
		// "ds1" becomes "[ds1] " with a trailing space, the key form used by both datastore maps.
		// Text already starting with "[" is returned as is.
		return (sText.startsWith("[")) ? (sText) : ("[" + sText + "] ");
	}

	public String extractBracketPrefix(String sText)
	{
		if(sText.startsWith("["))
		{
			try
			{
				// "[ds1] vm/a.vmx" yields "ds1". If "] " is absent, substring gets an end index of
				// -1 and throws, and the text is returned unchanged.
				return sText.substring(sText.indexOf("[") + 1, sText.indexOf("] "));
			}
			catch(Exception ex)
			{
				return sText;
			}
		}
		else
			return sText;
	}

	/**
	 * loads all datastores on the server. looks for each datacenter and then find all its stores.
	 */
	@Override
	@SneakyThrows
	protected void loadDatastoreMap()
	{
		if(debugEnabled)
			System.out.println(com.ixdaria.afc.util.LogUtil.getPrefix() + "[VMHostServer2.loadDatastoreMap]");

		try
		{
			// Datastores are gathered per datacenter; a null search result leaves both maps as
			// they are.
			ManagedEntity[]	mes	= inventoryNavigator.searchManagedEntities("Datacenter");

			if(mes == null)
			{
				return;
			}

			for(ManagedEntity me : mes)
			{
				Datacenter	dc	= (Datacenter) me;

				if(dc != null)
				{
					Datastore	ds[]	= dc.getDatastores();

					for(Datastore d : ds)
					{
						DatastoreInfo	info	= d.getInfo();
						String sName= info.name;
						String sUrl = info.getUrl();

						// Trims a trailing separator so that URLs compare exactly with file paths
						// in getLogicalPath. The length guards keep a lone "/" and a
						// three-character value such as "C:\" untouched.
						if((sUrl.length() > 1) && sUrl.endsWith("/"))
						{
							sUrl	= StringUtil.replaceLastChar(sUrl, "");
						}
						if((sUrl.length() > 3) && sUrl.endsWith("\\"))
						{
							sUrl	= StringUtil.replaceLastChar(sUrl, "");
						}

						// Both maps share the "[name] " key, so one logical-path prefix finds the
						// URL in one map and the Datastore object in the other. A datastore name
						// repeated across datacenters overwrites the earlier entry.
						datastoreUrls.put(addBracketPrefix(sName), sUrl);
						datastores.put(addBracketPrefix(sName), d);
					}
				}
			}
		}
		catch(RemoteException ex)
		{
			String	sMsg	= "[VMHostServer2.loadDatastoreMap] Unable to load datastore map. Error=" + ex.getMessage();
			HostServerException he = new HostServerException(sMsg);
			he.initCause(ex);
			throw he;
		}
	}

	@Override
	public boolean isPoweredOn(GuestVm guestvm) throws HostServerException
	{
		if(debugEnabled)
			System.out.println(com.ixdaria.afc.util.LogUtil.getPrefix() + "[VMHostServer2.isPoweredOn] " + "" + ((guestvm == null) ? ("null") : getVmPath(guestvm)));

		// findVirtualMachine runs outside the try, but a null result fails on getRuntime inside
		// it, so an unknown VM surfaces as HostServerException.
		VirtualMachine	machine	= findVirtualMachine(guestvm);

		try
		{
			VirtualMachineRuntimeInfo	info	= machine.getRuntime();

			// A null runtime is treated as powered off.
			if(info == null)
			{
				return false;
			}

			return info.getPowerState().equals(VirtualMachinePowerState.poweredOn);
		}
		catch(Throwable t)
		{
			throw new HostServerException("[VMHostServer2.isPoweredOn] Failed to obtain the power state of the guest VM", t);
		}
	}

	/**
	 * unregister a VM
	 * 
	 * @param guestvm
	 */
	@Override
	public void unregisterVm(GuestVm guestvm) throws HostServerException
	{
		if(debugEnabled)
			System.out.println(com.ixdaria.afc.util.LogUtil.getPrefix() + "[VMHostServer2.unregisterVm] " + "" + ((guestvm == null) ? ("null") : getVmPath(guestvm)));

		// Uses the escaped form from this class's getVmPath override, so % appears as %25 and +
		// signs are removed.
		String	sVmxPath	= getVmPath(guestvm);

		vmRegistry.unregister(sVmxPath);
	}

	// registers the VM with the given VMX path
	@Override
	public void registerVm(String sVmxPath) throws HostServerException
	{
		if(debugEnabled)
			System.out.println(com.ixdaria.afc.util.LogUtil.getPrefix() + "[VMHostServer2.registerVm] " + "sVmxPath=" + sVmxPath);

		vmRegistry.register(sVmxPath);
	}

	@Override
	public void disconnect()
	{
		disconnectSession();
	}

	protected void disconnectSession()
	{
		try
		{
			super.disconnect();
		}
		finally
		{
			// Runs even when the superclass disconnect throws. serviceInstance is set to null
			// after logout, so a second call skips the logout.
			keepAliveTask.stop();

			if(serviceInstance != null)
			{
				serviceInstance.getServerConnection().logout();
				serviceInstance	= null;
			}
		}
	}

	public String normalizePath(String sPath)
	{
		// Identity mapping here, so getLogicalPath compares raw file paths against datastore URLs.
		return sPath;
	}

	/**
	 * from the filePath to get the logical path.
	 * 
	 * @param sFilePath
	 * @return
	 */
	@Override
	public String getLogicalPath(String sFilePath)
	{
		if(debugEnabled)
			System.out.println(com.ixdaria.afc.util.LogUtil.getPrefix() + "[VMHostServer2.getLogicalPath] " + "sFilePath=" + sFilePath);

		for(Map.Entry<String, String> datastore : datastoreUrls.entrySet())
		{
			String	sValue	= datastore.getValue();
			String	sPath	= normalizePath(sFilePath);

			// With "[ds1] " mapped to "/vmfs/volumes/abc", the path "/vmfs/volumes/abc/vm/a.vmx"
			// leaves "/vm/a.vmx", drops its leading slash and becomes "[ds1] vm/a.vmx". An exact
			// match returns just "[ds1] ".
			if(sPath.equals(sValue))
			{
				// returns the datastore key
				return datastore.getKey();
			}
			else if(sPath.startsWith(sValue))
			{
				String	sSubPath	= StringUtil.removePrefix(sPath, sValue);

				if(sSubPath.startsWith("/") || sSubPath.startsWith("\\"))
				{
					sSubPath	= sSubPath.substring(1);
				}

				// prefix the sub path with the datastore key
				String	sKey		= datastore.getKey();

				sPath	= sKey + sSubPath;

				return sPath;
			}
		}

		// Paths under no known datastore are returned unchanged.
		return sFilePath;
	}

	@Override
	public String getPhysicalPath(String sLogicalPath)
	{
		if(debugEnabled)
			System.out.println(com.ixdaria.afc.util.LogUtil.getPrefix() + "[VMHostServer2.getPhysicalPath] " + "sFilePath=" + sLogicalPath);

		for(Map.Entry<String, String> datastore : datastoreUrls.entrySet())
		{
			String	sKey	= datastore.getKey();
			// The first key in map iteration order that prefixes the path wins. "[ds1] vm/a.vmx"
			// gives the sub path "vm/a.vmx" and, on a "/" host, "/vmfs/volumes/abc/vm/a.vmx".
			if(sLogicalPath.startsWith(sKey))
			{
				String	sSubPath	= StringUtil.removePrefix(sLogicalPath, sKey);

				String	sPhysicPath	= datastore.getValue();
				return this.joinPaths(sPhysicPath, sSubPath);
			}
		}

		return sLogicalPath;	
	}

	/**
	 * joins the trimmed parent and child with the separator of the host type
	 */
	public String joinPaths(String sParent, String sChild)
	{
		String			sPath	= null;

		// A null or blank parent returns the child untouched, and a null or blank child returns
		// the trimmed parent. Each value is trimmed only in the test that checks it.
		if(sParent != null && (!"".equals(sParent = sParent.trim())))
		{
			if(sChild != null && (!"".equals(sChild = sChild.trim())))
			{
				// VM_SERVER2 and VM_WORKSTATION use the local platform separator, and every other
				// host type uses "/". The replace that follows rewrites every separator in the
				// joined path to the chosen one, so "C:\a" joined with "b/c" on an ESX host gives
				// "C:/a/b/c".
				String sSeparator = (hostType == HostContext.VM_SERVER2 || hostType == HostContext.VM_WORKSTATION) ? File.separator : "/";
				
				sPath	= sParent + sSeparator + sChild;

				sPath	= "/".equals(sSeparator) ?
							StringUtil.replace(sPath, "\\", "/") :
							StringUtil.replace(sPath, "/", "\\");
			}
			else
				sPath	= sParent;
		}
		else
			sPath	= sChild;

		return sPath;
	}

	/**
	 * @param guestVm
	 *        the virtual machine to be found, matched by its UUID
	 * 
	 * @return the virtual machine or null if not found
	 */
	protected VirtualMachine findVirtualMachine(GuestVm guestVm)
	{
		String	sUUID	= guestVm.getUuid();

		// machines must already be filled by loadRegisteredVMs. VMs whose config or UUID cannot be
		// read throw inside the loop and are skipped.
		for(VirtualMachine vm : machines)
		{
			try
			{
				if(vm.getConfig().getUuid().equals(sUUID))
				{
					return vm;
				}
			}
			catch(Exception ex)
			{
			}
		}

		return null;
	}

	/**
	 * called to check if a snap exist in the snaptree
	 * 
	 * @param tree
	 * @param sSnapShotName
	 * @return
	 */
	protected boolean hasSnapshot(VirtualMachineSnapshotTree tree[], String sSnapShotName)
	{
		if(tree == null)
		{
			return false;
		}

		// Depth-first: each node's name is compared before its child snapshot list is searched, so
		// the first match at any depth ends the search.
		for(VirtualMachineSnapshotTree t : tree)
		{
			if(t.name.equals(sSnapShotName))
			{
				return true;
			}
			else
			{
				if(hasSnapshot(t.getChildSnapshotList(), sSnapShotName))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * keeps the session alive
	 * 
	 * @return true if the session request failed
	 */
	private boolean maintainSession() {
		// Holding sessionLock serialises this probe with other users of the same lock. An
		// inventory search plus an HTTPS GET of /folder, read to the end, exercise the session.
		// Any failure is caught and reported as true, and success as false.
		synchronized(sessionLock)
		{
			if(debugEnabled)
				System.out.println(com.ixdaria.afc.util.LogUtil.getPrefix() + "[VMHostServer2.maintainSession] Called");

			try
			{
				if(inventoryNavigator != null)
				{
					inventoryNavigator.searchManagedEntities("VirtualMachine");
				}

				String						sUrl	= "https://" + host + ":" + port + "/folder";
				HttpURLConnection	conn	= openConnection2(sUrl);

				conn.connect();

				try
				{
					InputStream	is	= conn.getInputStream();

					try
					{
						// The body is discarded; reading it to the end lets the request complete
						// before the stream and connection are closed.
						byte[]	ba		= new byte[2048];
						int		iRead;

						while((iRead = is.read(ba)) != -1)
						{}
					}
					finally
					{
						is.close();
					}
				}
				finally
				{
					conn.disconnect();
				}
			}
			catch(Throwable t)
			{
				return true;
			}

			return false;
		}
	}

	/**
	 * get the datastore whose name prefixes this path
	 * 
	 * @param sLogicalPath
	 * @return
	 */
	public Datastore getDatastore(String sLogicalPath)
	{
		if(debugEnabled)
			System.out.println(com.ixdaria.afc.util.LogUtil.getPrefix() + "[VMHostServer2.getDataStore] " + "sLogicalPath=" + sLogicalPath);

		for(Map.Entry<String, Datastore> datastore : datastores.entrySet())
		{
			// Keys end in "] ", so "[ds1] " cannot match a path under "[ds10] ".
			if(sLogicalPath.startsWith(datastore.getKey()))
			{
				return datastore.getValue();
			}
		}

		return null;
	}

	/**
	 * find the datacenter that has a datastore of the same name
	 * 
	 * @param ds
	 * @return
	 */
	public Datacenter getDatacenter(Datastore ds)
	{
		if(debugEnabled)
			System.out.println(com.ixdaria.afc.util.LogUtil.getPrefix() + "[VMHostServer2.getDataCenter] " + "ds=" + ds);

		try
		{
			// Datastores are matched by name, not by identity. Any exception, including one from a
			// null ds, ends the search with null.
			ManagedEntity[]	mes	= inventoryNavigator.searchManagedEntities("Datacenter");

			if(mes == null)
			{
				return null;
			}

			for(ManagedEntity me : mes)
			{
				Datacenter	dc	= (Datacenter) me;

				if(dc != null)
				{
					Datastore	ds2[]	= dc.getDatastores();

					for(Datastore ds1 : ds2)
					{
						if(ds1.getInfo().name.equals(ds.getInfo().name))
						{
							return dc;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
		}

		return null;
	}

	@Override
	public String getRootOrSeparator(GuestVm guestVm)
	{
		String	sVmPath	= getVmPath(guestVm);
		if(sVmPath.startsWith("["))
		{
			// if vm path start with "[", use root, else use separator
			return this.getRootPath();
		}
		else
		{
			// Paths without a bracket still use the root for RegisteredVm2 instances; other guests
			// get the platform separator.
			if(guestVm instanceof RegisteredVm2)
			{
				return this.getRootPath();
			}
			else
				return File.separator;
		}
	}

	@SneakyThrows
	protected HttpURLConnection openConnection2(String sUrl) {
		if(debugEnabled) System.out.println(com.ixdaria.afc.util.LogUtil.getPrefix() + "[VMHostServer2.getHttpConnection] " + "sURL='" + sUrl + "'");

		HttpsURLConnection					ownerConnection	= (HttpsURLConnection)(new URL(sUrl)).openConnection();
		
		ownerConnection.setHostnameVerifier(hostnameVerifier);
		ownerConnection.setSSLSocketFactory(socketFactory);
		ownerConnection.setDoInput(true);
		ownerConnection.setDoOutput(true);
		ownerConnection.setAllowUserInteraction(true);
		// Reads wait up to readTimeoutMs and the connect timeout is fixed at 30 s. The session
		// cookie below needs serviceInstance, so initInstance must have succeeded first.
		ownerConnection.setReadTimeout(readTimeoutMs);
		ownerConnection.setConnectTimeout(30000);
		ownerConnection.setRequestProperty("Connection", "close");
		ownerConnection.setRequestProperty("Cookie", serviceInstance.getServerConnection().getSessionStr());   // set a cookie based on our session
		ownerConnection.connect();
		return ownerConnection;
	}

	@SneakyThrows
	protected HttpURLConnection openPutConnection(String sUrl, String sUser, String sPassword) {
		if(debugEnabled)
			System.out.println(com.ixdaria.afc.util.LogUtil.getPrefix() + "[VMHostServer2.getHttpConnectionPut] " + "sURL='" + sUrl + "'");
		HttpsURLConnection		ownerConnection	= (HttpsURLConnection)(new URL(sUrl)).openConnection();
		Authenticator.setDefault (new PutAuthenticator (this, sUser, sPassword));

		ownerConnection.setRequestMethod("PUT");
		ownerConnection.setHostnameVerifier(hostnameVerifier);
		ownerConnection.setSSLSocketFactory(socketFactory);
		ownerConnection.setDoInput(true);
		ownerConnection.setDoOutput(true);
		ownerConnection.setAllowUserInteraction(true);
		ownerConnection.setConnectTimeout(writeTimeoutMs);
		// Chunked streaming sends the body in chunkLengthBytes pieces without buffering it whole,
		// and it must be set before connect. writeTimeoutMs serves here as the connect timeout.
		ownerConnection.setChunkedStreamingMode(chunkLengthBytes);
		ownerConnection.setUseCaches(false);
		ownerConnection.setRequestProperty("Connection", "close");
		ownerConnection.setRequestProperty("Cookie", serviceInstance.getServerConnection().getSessionStr());   // set a cookie based on our session
		ownerConnection.connect();
		return ownerConnection;
	}

	@Override
	protected String getVmPath(GuestVm guestVm)
	{
		String	sVmPath	= super.getVmPath(guestVm);
		// Null or blank paths are returned without escaping. Otherwise "[ds1] a%b+c.vmx" becomes
		// "[ds1] a%25bc.vmx".
		if(sVmPath != null && (!"".equals(sVmPath = sVmPath.trim())))
		{
			// escape the % signs and remove the + signs
			sVmPath	= sVmPath.replaceAll("%", "%25").replaceAll("\\+", "");
		}
		
		return sVmPath;
	}

	/**
	 * keeps the session alive every 10 minutes
	 */
	private PeriodicTask	keepAliveTask	= new KeepAliveTask(this, 10 * 60 * 1000l);


}
