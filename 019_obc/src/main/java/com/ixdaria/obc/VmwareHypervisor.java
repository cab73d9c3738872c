package com.ixdaria.obc;

import com.ixdaria.afc.vmware.VMwareBackupManager;
import com.ixdaria.afc.vmware.VmGate;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.VirtualMachineCapability;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;

// ------------------------------------------------------------------------------------------------
/**
 * This <code>VmwareHypervisor</code> class is responsible for API management to VMware ESX/ESXi host.
 * <p>
 */
public class VmwareHypervisor extends HypervisorBase
{
	/** The appVersion in domain, which could be APPVERSION_ESX, APPVERSION_ESXI */
	public String         appVersion;

	/** The host name or ip address to be remote accessed by ssh and Windows share */
	public String         host;

	/** The port for VMware API */
	public String         port;

	/** The url for VMware API */
	public String         apiUrl;

	/** The user name for remote access by ssh and Windows share */
	public String         user;

	/** The password for remote access by ssh and Windows share */
	public String         password;

	/** The port for ssh */
	public int            sshPort;

	/** The backup manager */
	VMwareBackupManager   backupManager;

	/** The connection object */
	ServiceInstance       serviceInstance;

	/** To search datastore and VM */
	InventoryNavigator    navigator;

	/** Contains the VMware host system information */
	AboutInfo             aboutInfo;

	/** An array of datastore volumes */
	Datastore2[]          datastores;

	/** An array of VMs */
	ExplorerItem[]        vms;

	/** An array of VM objects */
	VirtualMachine[]      vmObjects;

	/** To lock method exclusively */
	private final Object  lock          = new Object();

	/**
	 * Initializes some parameters and connects to VMware Host.
	 *
	 * @param appVersion The appVersion. e.g. APPVERSION_VMSERVER2
	 *
	 * @param host The host name or ip address to be remote accessed
	 *
	 * @param port The port for VMware API
	 *
	 * @param user The user name for remote access
	 *
	 * @param password The password for remote access
	 *
	 * @param sshPort The port for ssh
	 *
	 * @param backupManager Vmware backup manager
	 */
	protected void connect(String appVersion, String host, String port, String user, String password, String sshPort,
												 VMwareBackupManager backupManager) throws HypervisorException
	{
		validateHost(host);

		port = resolvePort(port, appVersion);

		sshPort = resolveSshPort(sshPort);

		this.appVersion = appVersion;

		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.apiUrl = "https://" + host + ":" + port + "/sdk";

		this.sshPort = Integer.parseInt(sshPort);

		this.backupManager = backupManager;

		login();

		// test remote access to the hypervisor
		String rc = createHypervisorSession().executeCommand(this.host, this.sshPort, this.user, this.password);
		if (rc != null)
			throw new HypervisorException(rc);

		logout2();
		login();
	}

	/**
	 * Validates the specified <i>host</i>.
	 *
	 * @param host the host name or ip address
	 *
	 * @throws HypervisorException if <i>host</i> is <code>null</code> or empty
	 */
	private void validateHost(String host) throws HypervisorException
	{
		if (host != null && !"".equals(host))
			return;

		throw new HypervisorException("Invalid VMware Host.");
	}

	/**
	 * Gets the port for VMware API according to the specified <i>port</i> and <i>appVersion</i>.
	 *
	 * If <i>port</i> is null or empty, returns default port based on <i>appVersion</i>.
	 *
	 * @param port the port for VMware API
	 * @param appVersion <code>APPVERSION_ESX</code> or <code>APPVERSION_ESXI</code>
	 *
	 * @return the port for VMware API
	 */
	private String resolvePort(String port, String appVersion) throws HypervisorException
	{
		if (port != null && !"".equals(port.trim()))
		{
			try
			{
				Integer.parseInt(port);
				return port;
			}
			catch (Throwable t)
			{
				throw new HypervisorException("Invalid VMware Port.");
			}
		}
		else
		{
			try
			{
				return VMwareBackupManager.getDefaultPort(appVersion);
			}
			catch (Throwable t)
			{
				throw new HypervisorException(t.getMessage());
			}
		}
	}

	/**
	 * Returns sshPort. If <code>sshPort</code> is not null, replace default sshPort. Default sshPort
	 * is 22.
	 *
	 * @param sshPort ssh port
	 *
	 * @return the real sshPort
	 */
	private String resolveSshPort(String sshPort) throws HypervisorException
	{
		if (sshPort != null && !"".equals(sshPort.trim()))
		{
			try
			{
				Integer.parseInt(sshPort);
				return sshPort;
			}
			catch (Throwable t)
			{
				throw new HypervisorException("Invalid VMware SSH Port.");
			}
		}
		else
			return "22";

	}

	/**
	 * Logins to VMware host.
	 */
	private void login()
	{
		synchronized (lock)
		{
			try
			{
				try
				{
					serviceInstance = new ServiceInstance(new URL(apiUrl), user, password, true); // note: <code>serviceInstance<code> must be released later by calling #logout2().
				}
				catch (RemoteException ex)
				{
					throw new HypervisorException("Login failed.");
				}
				catch (MalformedURLException ex)
				{
					throw new HypervisorException("Login URL corrupted. (" + apiUrl + ")");
				}

				aboutInfo = serviceInstance.getAboutInfo();
				String name = aboutInfo.getName() + " " + aboutInfo.getVersion();
				if (appVersion.equals("APPVERSION_ESX"))
				{
					if (!FileTypeUtil.isEsx(name))
						throw new HypervisorException("Server mismatches (code 1023) the expected: " + appVersion);
				}
				else if (appVersion.equals("APPVERSION_ESXI"))
				{
					if (!FileTypeUtil.isEsxi(name))
						throw new HypervisorException("Server mismatches (code 1023) the expected: " + appVersion);
				}
				else if (appVersion.equals("APPVERSION_VMSERVER2"))
				{
					if (!FileTypeUtil.isVmwareServer2(name))
						throw new HypervisorException("Server mismatches (code 1023) the expected: " + appVersion);
				}

				Folder rootFolder = serviceInstance.getRootFolder();

				navigator = new InventoryNavigator(rootFolder);

				name = aboutInfo.name + " " + aboutInfo.version + "@" + host;
				serverName = name;

				name = aboutInfo.fullName + " by " + aboutInfo.vendor + "@" + host;
				serverDescription = name;

				osType = aboutInfo.osType;
			}
			catch (Throwable t)
			{
				throw rethrow(t);
			}
		}
	}

	// call this method after logged in vmware.
	public Datastore2[] getDatastores() throws HypervisorException
	{
		synchronized (lock)
		{
			try
			{
				if (datastores == null)
				{
					ArrayList<DatastoreVolume> list = new ArrayList<DatastoreVolume>(30);

					ManagedEntity[] mes = null;
					try
					{
						mes = navigator.searchManagedEntities("Datacenter");
					}
					catch (RuntimeFault ex)
					{
						String detail = ex.getMessage();
						if (detail == null)
							detail = "";
						throw new HypervisorException("Cannot search Datacenter (code 3104), because " + ex.getClass().getName() + " " + detail);
					}
					catch (RemoteException ex)
					{
						String detail = ex.getMessage();
						if (detail == null)
							detail = "";
						throw new HypervisorException("Cannot search Datacenter (code 3106), because " + ex.getClass().getName() + " " + detail);
					}

					if (mes == null)
						return null;
					else
					{
						for (int i = 0; i < mes.length; i++)
						{
							Datacenter dc = (Datacenter)mes[i];

							Datastore[] ds = dc.getDatastores();
							if (ds != null)
							{
								for (int j = 0; j < ds.length; j++)
								{
									Datastore e = ds[j];
									DatastoreVolume dsv = new DatastoreVolume(this, dc, e);
									list.add(dsv);
								}
							}
						}

						datastores = new Datastore2[list.size()];

						for (int i = 0; i < datastores.length; i++)
						{
							datastores[i] = list.get(i);
						}
					}
				}
			}
			catch (Throwable t)
			{
				throw rethrow(t);
			}

			// return a copy
			Datastore2[] array = new Datastore2[datastores.length];
			System.arraycopy(datastores, 0, array, 0, datastores.length);
			return array;
		}
	}

	// call this method after logged in vmware.
	public ExplorerItem[] getVms()
	{
		synchronized (lock)
		{
			try
			{
				if (vms == null)
				{
					ManagedEntity[] mes = null;
					try
					{
						mes = navigator.searchManagedEntities("VirtualMachine");
					}
					catch (RuntimeFault ex)
					{
						String detail = ex.getClass().getName()+" "+ex.getMessage();
						if (detail == null)
							detail = "";
						throw new HypervisorException("Cannot search VM (code 3205), because " + ex.getClass().getName() + " " + detail);
					}
					catch (RemoteException ex)
					{
						String detail = ex.getClass().getName()+" "+ex.getMessage();
						if (detail == null)
							detail = "";
						throw new HypervisorException("Cannot search VM (code 3207), because " + ex.getClass().getName() + " " + detail);
					}

					if (mes == null)
						return null;
					else
					{
						vms = new ExplorerItem[mes.length];
						vmObjects = new VirtualMachine[mes.length];

						for (int i = 0; i < mes.length; i++)
						{
							VirtualMachine vm = (VirtualMachine)mes[i];

							VirtualMachineConfigInfo info = vm.getConfig();
							VirtualMachineCapability capability = vm.getCapability();
							vms[i] = new VMwareVmBackupTask(this, vm.getName(), info.getGuestFullName(), info.getUuid(), info.files.vmPathName, !capability.multipleSnapshotsSupported);
							vmObjects[i] = vm;
						}
					}
				}
			}
			catch (Throwable t)
			{
				throw rethrow(t);
			}

			// return a copy
			ExplorerItem[] copy = new ExplorerItem[vms.length];
			System.arraycopy(vms, 0, copy, 0, vms.length);
			return copy;
		}
	}

	/**
	 * Refreshes data of the connected VMware host.
	 */
	public void refresh() throws HypervisorException
	{
		synchronized (lock)
		{
			logout2();
			datastores = null;
			vms = null;

			login();
			getDatastores();
			getVms();
		}
	}

	/**
	 * Logouts VMware host.
	 */
	public void logout2()
	{
		synchronized (lock)
		{
			if (serviceInstance != null)
				serviceInstance.getServerConnection().logout();
		}
	}

	/**
	 * Returns if a VM's name or UUID is in VM list. This method is valid after method getVms() is
	 * called.
	 *
	 * @param id a VM name or UUID
	 *
	 * @return <code>true</code> when <i>id</i> is in VM list, otherwise <code>false</code>
	 */
	public boolean hasVm(String id)
	{
		return null != getVm(id);
	}

	/**
	 * Gets index of a virtual machine in VM list. This method is valid after method getVms() is called.
	 *
	 * @param id a VM name or UUID
	 *
	 * @return index of the virtual machine
	 */
	private int indexOfVm(String id)
	{
		synchronized (lock)
		{
			for (int i = 0; i < vms.length; i++)
			{
				if (vms[i].getId().equals(id))
					return i;
			}

			return -1;
		}
	}

	/**
	 * Returns VM according to the specified <i>id</i>. Returns <code>null</code> when not found at all.
	 * This method is valid after method getVms() is called.
	 *
	 * @param id a VM name or UUID
	 *
	 * @return the found VM
	 */
	public VMwareVmBackupTask getVm(String id)
	{
		synchronized (lock)
		{
			int index = indexOfVm(id);
			if (index > -1)
				return (VMwareVmBackupTask)vms[index];
			else
				return null;
		}
	}

	/**
	 * Gets VM Object. This method is valid after method getVms() is called.
	 *
	 * @param id a VM name or UUID
	 *
	 * @return VM Object
	 */
	public VirtualMachine getVirtualMachine(String id)
	{
		synchronized (lock)
		{
			int index = indexOfVm(id);
			if (index > -1)
				return vmObjects[index];
			else
				return null;
		}
	}

	/**
	 * Returns a boolean value to indicate if the specified VM is poweredOn.
	 *
	 * @param id a VM name or UUID
	 *
	 * @return <code>true</code> when the specified VM is poweredOn, otherwise <code>false</code>
	 */
	public boolean isPoweredOn(String id)
	{
		synchronized (lock)
		{
			VirtualMachine vm = getVirtualMachine(id);
			if (vm == null)
				return false;

			VirtualMachineRuntimeInfo vmri = null;
			try
			{
				vmri = vm.getRuntime();
			}
			catch (Exception ex)
			{
				return false;
			}

			if (vmri != null)
			{
				return (vm.getRuntime().getPowerState().equals(VirtualMachinePowerState.poweredOn));
			}
			else
				return false;
		}
	}

	/**
	 * Shutdown VM guest OS.
	 *
	 * @param id a VM name or UUID
	 */
	public void shutdownGuestOs(String id) throws HypervisorException
	{
		VMwareVmBackupTask vm = getVm(id);
		if (vm == null)
			throw new HypervisorException("Cannot search VM (code 3214) from id:  " + id);

		// login server
		VmGate vmGate = new VmGate();
		long[] hConn = new long[2];
		int rc = vmGate.loginHypervisor(apiUrl, user, password, hConn);
		if (rc != 0)
			throw new HypervisorException("Failed to shutdown guest operation system because cannot login server (9601). (" + rc + "," + hConn[1] + ")");

		// shutdown
		rc = vmGate.shutdownGuestOperatingSystem(vm.getVmxPath(), hConn);

		// logout server
		vmGate.logoutHypervisor(hConn);

		if (rc != 0)
			throw new HypervisorException("Failed to shutdown guest operation system (9605). (" + rc + "," + hConn[1] + ")");
	}


	/**
	 * Returns if the OS of the hypervisor is Esxi.
	 *
	 * @return <code>true</code> when VMware host is Esxi Host, otherwise <code>false</code>
	 */
	boolean isEsxi()
	{
		return FileTypeUtil.isEsxi(serverName);
	}

	/**
	 * Returns if the OS of the hypervisor is Esx.
	 *
	 * @return <code>true</code> when VMware host is Esx Host, otherwise <code>false</code>
	 */
	boolean isEsx()
	{
		return FileTypeUtil.isEsx(serverName);
	}

	/**
	 * Creates a RemoteAccess instance connected to the hypervisor by ssh or Windows share.
	 *
	 * @return a RemoteAccess instance
	 *
	 * @throws HypervisorException when VMWare host's OS is not Linux or Windows, or the connection
	 *         fails
	 */
	public RemoteAccess createHypervisorSession() throws HypervisorException
	{
		synchronized (lock)
		{
			RemoteAccess hypervisor = null;
			if (FileTypeUtil.isLinux(getOsType()))
			{
				SizeSummary hvssh = new SizeSummary();
				try
				{
					hvssh.uploadFile(host, sshPort, user, password);
				}
				catch (IOException ex)
				{
					String detail = ex.getMessage();
					if (detail == null)
						detail = "";
					throw new HypervisorException("Cannot remotely connect hypervisor via ssh (code 9012) because " + ex.getClass().getName() + " " + detail);
				}

				hypervisor = hvssh;
			}
			else if (FileTypeUtil.isWindows(getOsType()))
			{
				EntrySet hvwin = new EntrySet();
				try
				{
					hvwin.uploadFile(host, sshPort, user, password);
				}
				catch (IOException ex)
				{
					String detail = ex.getMessage();
					if (detail == null)
						detail = "";
					throw new HypervisorException("Cannot remotely connect hypervisor via Windows share (code 9013) because " + ex.getClass().getName() + " " + detail);
				}

				hypervisor = hvwin;
			}
			else
			{
				throw new HypervisorException("Un-supported hypervisor OS or hypervisor's underlying OS (code 9001), which is " + getOsType());
			}

			return hypervisor;

		}
	}

	/**
	 * Returns true when OBC is connected with VMware host, returns false, otherwise.
	 *
	 * @ return a boolean value
	 */
	public boolean isConnected()
	{
		synchronized (lock)
		{
			try
			{
				AboutInfo info = serviceInstance.getAboutInfo();
				String mName = info.instanceUuid;
				return info != null && mName != null;
			}
			catch (Throwable ex)
			{
				return false;
			}
		}
	}

	/**
	 * Throws the specified throwable without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
