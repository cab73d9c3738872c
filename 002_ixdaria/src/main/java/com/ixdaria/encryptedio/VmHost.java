/*
 * Base class for hypervisor connections. createHost picks the concrete subclass from the VmType,
 * then runs detectVersion, setUp, initialize and removeInvalidVms in that order, so each subclass
 * step can rely on the ones before it. The constructor validates the host and ports once.
 * Subclasses fill the shared vms list during initialize and provide file access, streams,
 * snapshots and registration through the abstract methods. Backup snapshots always use the fixed
 * name __snapshot_for_backup__, and removing them can be switched off with a system property.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.SneakyThrows;

public abstract class VmHost implements VmHostConstants
{
	/**
	 * True only when the property com.ixdaria.afc.vmware.VMHost.SkipRemoveSnapshot equals true,
	 * ignoring case. It is read once when the class loads, so later changes to the property have
	 * no effect.
	 */
	public static boolean skipRemoveSnapshot = System.getProperty("com.ixdaria.afc.vmware.VMHost.SkipRemoveSnapshot") != null && "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.vmware.VMHost.SkipRemoveSnapshot")) ? true : false;

	protected final Object syncLock = new Object();

	protected String version = "";

	protected String fileSeparator = File.separator; // use platform default separator

	protected String host;

	protected String user;

	protected String password;

	protected String port;

	protected int sshPort;

	protected Map vmInfo = new HashMap(32);

	protected Map vmCache = new HashMap(32);

	/**
	 * Filled by initialize in subclasses and pruned by removeInvalidVms. getVms and listVms return
	 * this same list object.
	 */
	protected ArrayList vms = new ArrayList(128);

	protected BackupSetEvent backupSetEvent;

	protected VmType vmType;

	private Map orderedCache = new LinkedHashMap(50);

	/**
	 * Called by subclass constructors. Use createHost instead.
	 */
	protected VmHost(String host, String user, String password, String port, String sshPort, BackupSetEvent backupSetEvent, VmType vmType)
	{
		// Each validator throws VmHostException through SneakyThrows, so a bad host, SSH port or
		// port aborts construction.
		this.host = validateHost(host);
		this.user = user;
		this.password = password;
		this.sshPort = parseSshPort(sshPort);
		this.port = validatePort(port, vmType);
		this.backupSetEvent = backupSetEvent;
		this.vmType = vmType;
	}

	/**
	 * Creates a VmHost that matches the vmType provided.
	 */
	public final static VmHost createHost(String host, String user, String password, String port, String sshPort, BackupSetEvent backupSetEvent, VmType vmType)
		throws VmHostException
	{
		VmHost vmHost = null;

		// Every branch builds a host, because the final else takes any type not named here, such
		// as VM_ESX and VM_ESXI.
		if (vmType == VmType.VM_SERVER1 || vmType == VmType.VM_PLAYER)
			vmHost = new PlayerHost(host, user, password, port, sshPort, backupSetEvent, vmType);
		else if (vmType == VmType.VM_WORKSTATION || vmType == VmType.VM_FUSION)
			vmHost = new VmHostFusion(host, user, password, port, sshPort, backupSetEvent, vmType);
		else if (vmType == VmType.VM_SERVER2)
			vmHost = new VMHostServer2(host, user, password, port, sshPort, backupSetEvent, vmType);
		else if (vmType == VmType.VM_WORKSTATION8)
			vmHost = new VMHostWorkstation(host, user, password, port, sshPort, backupSetEvent, vmType);
		else
			vmHost = new VMHostVSphere(host, user, password, port, sshPort, backupSetEvent, vmType);

		// The order matters: initialize fills vms before removeInvalidVms loads and checks each
		// entry.
		vmHost.detectVersion();

		vmHost.setUp();

		vmHost.initialize(user, password);

		vmHost.removeInvalidVms();

		return vmHost;
	}

	public void removeBackupSnapshot(GuestVm vm) throws IOException
	{
		if (skipRemoveSnapshot)
		{
			return;
		}
		this.removeSnapshot(vm, "__snapshot_for_backup__");
	}

	public String getVersion()
	{
		return version;
	}

	public String getHost()
	{
		return host;
	}

	public ArrayList getVms()
	{
		return vms;
	}

	/**
	 * Finds the guest VM specified by vmDirectory that's registered under this host. If the VM is not currently
	 * registered under this host, this method will return null.
	 * 
	 * @param vmDirectory the VMWare VM directory
	 * @return the guest VM
	 */
	public GuestVm findVm(String vmDirectory)
	{
		Iterator iVms = vms.iterator();
		while (iVms.hasNext())
		{
			GuestVm vm = (GuestVm) iVms.next();
			String vmDir = vm.getVmDirectory();
			// Compares directories with exact, case-sensitive equals, and the first match in list
			// order is returned.
			if (vmDir != null && vmDir.equals(vmDirectory))
				return vm;
		}
		return null;
	}

	public VmType getVmType()
	{
		return vmType;
	}

	/**
	 * Verifies that all VMs referenced by this host are valid. Removes any from the list that are invalid.
	 */
	public void removeInvalidVms()
	{
		Iterator iVms = vms.iterator();
		while (iVms.hasNext())
		{
			GuestVm vm = (GuestVm) iVms.next();
			try
			{
				// A VM whose load fails with VmHostException is removed through the iterator,
				// which keeps the loop valid. Any other exception is rethrown and stops the check.
				vm.load();
			}
			catch (Exception e)
			{
				// load throws VmHostException undeclared, so it is caught as Exception here.
				if (!(e instanceof VmHostException))
					throw e;
				iVms.remove();
			}
		}
	}

	public abstract String toRemotePath(String localPath);

	public abstract String toLocalPath(String remotePath);

	public void takeBackupSnapshot(GuestVm vm) throws IOException
	{
		// The description ends with the current time formatted by DATE_FORMAT.
		takeSnapshot(vm, "__snapshot_for_backup__", "Snapshot taken for backup " + DATE_FORMAT.format(Calendar.getInstance().getTime()));
	}

	public Map getVmInfo()
	{
		return vmInfo;
	}

	protected abstract void detectVersion();

	protected abstract void setUp();

	/**
	 * Initializes the VMs list and any other members that need to get set up.
	 */
	protected abstract void initialize(String user, String password);

	public abstract boolean fileExists(String path);

	/**
	 * Returns the lastModified timestamp of the file on the hypervisor.
	 */
	public abstract long getLastModified(String pPath);

	public abstract long getFileLength(String pPath);

	public abstract boolean makeDirs(String pPath);

	public abstract void deleteFile(String pPath) throws IOException;

	public abstract void setLastModified2(String pPath, long time);

	/**
	 * Opens a stream to get contents from the hypervisor.
	 * 
	 * @param path the path to open.
	 * @return an InputStream.
	 */
	public abstract InputStream readFile(String path);

	public abstract void uploadFile(String remoteDst, String localSrc) throws IOException;

	public abstract java.io.OutputStream createOutputStream(String fileName, long fileLength) throws java.io.IOException;

	public abstract void refresh();

	public abstract void takeSnapshot(GuestVm vm, String snapshotName, String description) throws IOException;

	public abstract void removeSnapshot(GuestVm vm, String snapshotName) throws IOException;

	public abstract void deleteVm(String vmPath) throws VmHostException;

	public abstract void prepareVm(GuestVm vm) throws VmHostException;

	public abstract boolean isRegistered(GuestVm vm);

	public abstract void registerVm(GuestVm vm) throws VmHostException;

	public abstract void unregisterVm(GuestVm vm) throws IOException;

	protected String findVersionLine(String[] command, String directory) throws IOException, InterruptedException
	{
		String version = "";
		// Runs the command in the given directory and returns the whole first output line starting
		// with VMware, not just the number. Returns an empty string when no line matches.
		Iterator iLines = CommandRunner.execute(command, null, new File(directory)).getLines().iterator();
		while (iLines.hasNext())
		{
			String line = (String) iLines.next();
			if (line.startsWith("VMware"))
			{
				version = line;
				break;
			}
		}
		return version;
	}

	@SneakyThrows
	private String validateHost(String host)
	{
		// Rejects a null or empty host; a host of only whitespace passes.
		if (host == null || "".equals(host))
			throw new VmHostException("Invalid VMware VMHost '" + host + "'");
		else
			return host;
	}

	@SneakyThrows
	private int parseSshPort(String sshPort)
	{
		// A null or blank SSH port defaults to 22. Any other value must parse as an int without
		// trimming, so " 22" throws.
		if (sshPort == null || "".equals(sshPort.trim()))
			return 22;
		try
		{
			return Integer.parseInt(sshPort);
		}
		catch (NumberFormatException e)
		{
			throw new VmHostException("Invalid VMware SSH Port '" + sshPort + "'");
		}
	}

	@SneakyThrows
	private String validatePort(String port, VmType vmType)
	{
		if (port == null || "".equals(port.trim()))
			return DEFAULT_PORTS[vmType.ordinal()];
		try
		{
			Integer.parseInt(port);
		}
		catch (NumberFormatException e)
		{
			throw new VmHostException("Invalid VMware Port '" + port + "'");
		}
		return port;
	}

	public Collection listVms(String directory)
	{
		// The directory is ignored, and the whole vms list is returned.
		return vms;
	}

	public String getSeparator(GuestVm pGuestVm)
	{
		return fileSeparator;
	}
}
