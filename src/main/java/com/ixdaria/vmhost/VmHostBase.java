package com.ixdaria.vmhost;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GuestVmListener;
import com.vmware.vim25.mo.Datastore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import lombok.SneakyThrows;

/**
 * A VMware host and its guest VMs. This base reaches the VMs of this machine (Workstation,
 * Fusion) through vmrun and their files as local files; the vSphere hosts override the VM and
 * file operations with the host's API.
 */
public abstract class VmHostBase implements DebugFlags
{
	/** Debug output is on only when the property equals "true", in any case. */
	protected static final boolean debugMode = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.vmware.VMHost.debug"));

	protected final Object lock = new Object();

	protected String host;

	protected String user;

	protected String password;

	protected String port;

	protected int sshPort;

	protected BackupSetEvent backupSetEvent;

	protected HostType hostType;

	/** The host for messages: its product, version and address once known. */
	protected String hostDescription;

	protected String pathSeparator = File.separator;

	protected VmrunClient vmrunClient;

	protected ArrayList guestVms = new ArrayList();

	/** The datastores' "[name] " prefixes with their folders on the host, and the datastores. */
	protected Map<String, String> datastoreUrlMap = new HashMap<String, String>();

	protected Map<String, Datastore> datastoreMap = new HashMap<String, Datastore>();

	/**
	 * A blank SSH port is 22.
	 */
	protected VmHostBase(String host, String user, String password, String port, String sshPort, BackupSetEvent event, HostType hostType)
	{
		this.host = host;
		this.user = user;
		this.password = password;
		this.port = port;
		this.sshPort = sshPort == null || "".equals(sshPort.trim()) ? 22 : Integer.parseInt(sshPort.trim());
		this.backupSetEvent = event;
		this.hostType = hostType;
		this.hostDescription = hostType.toString();
	}

	/**
	 * Reaches the host, then lists its datastores and its VMs.
	 */
	public void connect(GuestVmListener listener)
	{
		initInstance();
		loadDatastoreMap();
		loadRegisteredVMs(user, password, listener);
	}

	protected abstract void initInstance();

	protected abstract void loadRegisteredVMs(String user, String password, GuestVmListener listener);

	/** This machine's VMs lie on no datastore. */
	protected void loadDatastoreMap()
	{
	}

	/**
	 * Lists this machine's Workstation VMs from its inventory ("vmlistN.config" entries of
	 * inventory.vmls in the user's VMware folder).
	 */
	@SneakyThrows
	protected void loadLocalVMs(GuestVmListener listener)
	{
		String folder = ConfigFlags.isWindows ? System.getenv("APPDATA") + File.separator + "VMware" : System.getProperty("user.home") + File.separator + ".vmware";
		File inventory = new File(folder, "inventory.vmls");
		if (!inventory.isFile())
		{
			return;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(inventory), "UTF-8"));
		try
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				int equal = line.indexOf('=');
				if (equal < 0 || !line.substring(0, equal).trim().matches("vmlist\\d+\\.config"))
				{
					continue;
				}
				String vmxPath = line.substring(equal + 1).trim().replace("\"", "");
				if (isValidVmxPath(vmxPath))
				{
					guestVms.add(new WorkstationVm(vmxPath, this, listener));
				}
			}
		}
		finally
		{
			reader.close();
		}
	}

	protected boolean isValidVmxPath(String path)
	{
		return path != null && path.toLowerCase().endsWith(".vmx") && new File(path).isFile();
	}

	/**
	 * Runs the product's version command in the folder; its first line starting with "VMware",
	 * or the host type's name when there is none.
	 */
	protected String checkWorkstationVersion(String[] command, String directory) throws IOException, InterruptedException
	{
		for (Iterator<String> it = ProcessRunner.run(command, null, new File(directory)).getOutputLines().iterator(); it.hasNext();)
		{
			String line = it.next();
			if (line.startsWith("VMware"))
			{
				return line;
			}
		}
		return hostType.toString();
	}

	public abstract void takeSnapshot(GuestVm gvm, String snapshotName, String description, boolean waitToFinish, boolean quiesce) throws VmException;

	public abstract void removeSnapshot(GuestVm gvm, String snapshotName) throws VmException;

	public boolean isPoweredOn(GuestVm gvm)
	{
		return isPoweredOnByVmrun(gvm, vmrunClient);
	}

	/**
	 * Whether vmrun lists the guest's .vmx among the running VMs.
	 */
	@SneakyThrows
	protected boolean isPoweredOnByVmrun(GuestVm gvm, VmrunClient client)
	{
		try
		{
			for (Iterator<String> it = client.listRunningVms().iterator(); it.hasNext();)
			{
				String running = it.next();
				if (ConfigFlags.isWindows ? running.equalsIgnoreCase(gvm.getVmxPath()) : running.equals(gvm.getVmxPath()))
				{
					return true;
				}
			}
		}
		catch (VmException e)
		{
			throw e;
		}
		return false;
	}

	public void registerVm(String vmxPath) throws VmException
	{
		vmrunClient.registerVm(vmxPath);
	}

	public void unregisterVm(GuestVm gvm) throws VmException
	{
		vmrunClient.unregisterVm(gvm.getVmxPath());
	}

	public void powerOn(GuestVm gvm) throws VmException
	{
		vmrunClient.powerOn(gvm.getVmxPath());
	}

	public void powerOff(GuestVm gvm) throws VmException
	{
		vmrunClient.powerOff(gvm.getVmxPath());
	}

	@SneakyThrows
	public void powerOnGuest(GuestVm gvm)
	{
		powerOn(gvm);
	}

	@SneakyThrows
	public void poweroffGuest(GuestVm gvm)
	{
		powerOff(gvm);
	}

	public void disconnect()
	{
	}

	/** A host path as the host names it; this machine's paths are their own. */
	public String getLogicalPath(String path)
	{
		return path;
	}

	public String getPhysicalPath(String path)
	{
		return path;
	}

	public String getPathSeparator(GuestVm gvm)
	{
		return pathSeparator;
	}

	public long getLastModified(String path)
	{
		return new File(path).lastModified();
	}

	@SneakyThrows
	public InputStream getInputStream(String path)
	{
		return new FileInputStream(path);
	}

	/**
	 * Copies the host's file to the local file, with its modification time.
	 */
	@SneakyThrows
	public void downloadFile(String path, String localPath)
	{
		InputStream in = getInputStream(path);
		try
		{
			OutputStream out = FileOutputOpener.open(localPath);
			try
			{
				in.transferTo(out);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		long time = getLastModified(path);
		if (time != 0L)
		{
			new File(localPath).setLastModified(time);
		}
	}

	public boolean exists(String path)
	{
		return new File(path).exists();
	}

	public boolean mkdirs(String path)
	{
		File folder = new File(path);
		return folder.mkdirs() || folder.isDirectory();
	}

	public long getSize(String path)
	{
		return new File(path).length();
	}

	@SneakyThrows
	public void deleteFile(String path)
	{
		File file = new File(path);
		if (file.exists() && !file.delete())
		{
			throw new VmException("Failed to delete file : " + path);
		}
	}

	/**
	 * Gives the file its size before it is written.
	 */
	@SneakyThrows
	public void preallocate(String path, long size)
	{
		RandomAccessFile file = new RandomAccessFile(path, "rw");
		try
		{
			file.setLength(size);
		}
		finally
		{
			file.close();
		}
	}

	@SneakyThrows
	public OutputStream getOutputStream(String path, long size)
	{
		return new FileOutputStream(path);
	}
}
