/*
 * Connects to a VMware host through the vSphere web-service SDK and does the base VmHost's work
 * over it: listing VMs, snapshots, power, registration and datastore file reads and writes. setUp
 * or reset logs in through initInstance, which builds the ServiceInstance and the
 * InventoryNavigator that the lookups use; disconnect clears both, so refresh then lists nothing
 * and findDatastore finds nothing. Paths in either form are turned into the datastore form before
 * an API call. File contents travel over HTTPS to the datastore's /folder/ URL with the session
 * cookie. Long operations return a Task, which waitTask polls until it ends.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.vmbackup.HttpFileInputStream;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.FileQuery;
import com.vmware.vim25.FileQueryFlags;
import com.vmware.vim25.FolderFileQuery;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.security.cert.X509Certificate;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import lombok.SneakyThrows;

/**
 * A VMware host reached through its vSphere API ("https://HOST:PORT/sdk"): VMware Server 2, ESX,
 * ESXi and Workstation's shared VMs. Its VMs and files are those of its datastores. Paths come in
 * the datastore form "[DATASTORE] FOLDER/FILE" (the remote path) or the host's form
 * "/vmfs/volumes/DATASTORE/FOLDER/FILE" (the local path).
 */
public abstract class VMHost extends VmHost
{
	/**
	 * Prefix of the host's path form; toDatastorePath and toHostPath convert across it, and the
	 * first segment after it is the datastore name.
	 */
	protected static final String HOST_ROOT = "/vmfs/volumes/";

	/**
	 * Starts as host:port; after a login initInstance puts the server's full product name and "@"
	 * in front of it.
	 */
	protected String hostLabel;

	/**
	 * Null until initInstance succeeds and again after disconnect; openConnection reads its
	 * session cookie.
	 */
	protected ServiceInstance serviceInstance;

	/**
	 * Searches from the root folder of the logged-in session; refresh and lookUpDatastore return
	 * nothing while it is null.
	 */
	protected InventoryNavigator navigator;

	/** vmrun for the VMs of this machine's Workstation, for Workstation hosts only. */
	protected Vmrun localControl;

	protected VMHost(String host, String user, String password, String port, String sshPort, BackupSetEvent backupSetEvent, VmType vmType)
	{
		super(host, user, password, port, sshPort, backupSetEvent, vmType);
		// The label uses the port field as the superclass constructor left it, not the raw port
		// argument.
		this.hostLabel = host + ":" + this.port;
		// Both path forms use forward slashes, whatever this machine's own separator is.
		this.fileSeparator = "/";
	}

	/**
	 * Logs in to the host.
	 */
	protected void initInstance() throws VmHostException
	{
		// A RemoteException from the login and a URL that cannot be parsed both become
		// VmHostException, so callers handle a single exception type.
		try
		{
			serviceInstance = new ServiceInstance(new URL("https://" + host + ":" + port + "/sdk"), user, password, true);
		}
		catch (RemoteException e)
		{
			throw new VmHostException("[VMHost.initInstance] Login failed. Error=" + e.getMessage(), e);
		}
		catch (MalformedURLException e)
		{
			throw new VmHostException("[VMHost.initInstance] Login URL corrupted. (" + host + ":" + port + ")", e);
		}
		// These fields are set only after a successful login; after reset's disconnect a failed
		// login leaves the navigator null.
		navigator = new InventoryNavigator(serviceInstance.getRootFolder());
		version = serviceInstance.getAboutInfo().getFullName();
		hostLabel = version + "@" + host + ":" + port;
	}

	/**
	 * Logs out.
	 */
	protected void disconnect()
	{
		// Logs out only when a session exists, but always clears both fields, so a second
		// disconnect does nothing more.
		if (serviceInstance != null)
		{
			serviceInstance.getServerConnection().logout();
		}
		serviceInstance = null;
		navigator = null;
	}

	/**
	 * Logs in again, as the given user when one is given.
	 */
	@SneakyThrows
	protected void reset(String user, String password)
	{
		// The old session is closed before the credentials change, then initInstance logs in with
		// the new ones; a null user keeps the stored user and password and ignores the password
		// argument.
		disconnect();
		if (user != null)
		{
			this.user = user;
			this.password = password;
		}
		initInstance();
	}

	public void close() throws IOException
	{
		disconnect();
	}

	/** The version comes with the login. */
	protected void detectVersion()
	{
	}

	/**
	 * Logs in; a Workstation host also gets vmrun for the VMs of this machine.
	 */
	@SneakyThrows
	protected void setUp()
	{
		// vmrun is created only for the Workstation type; for other types localControl stays null,
		// which isRunningLocally reads as not running.
		if (vmType == VmType.VM_WORKSTATION)
		{
			localControl = new Vmrun(vmType, port, user, password);
		}
		initInstance();
	}

	protected void initialize(String user, String password)
	{
		// Both arguments are ignored; the VM list comes from the session setUp opened.
		refresh();
	}

	/**
	 * Lists the host's VMs again, each by its .vmx in the datastore form.
	 */
	@SneakyThrows
	public void refresh()
	{
		// The list is cleared first, so without a login refresh leaves it empty rather than stale.
		vms.clear();
		if (navigator == null)
		{
			return;
		}
		ManagedEntity[] entities = navigator.searchManagedEntities("VirtualMachine");
		for (int i = 0; entities != null && i < entities.length; i++)
		{
			VirtualMachine vm = (VirtualMachine) entities[i];
			// VMs whose config or file info the host does not report are skipped and appear in
			// neither vms nor vmInfo.
			if (vm.getConfig() == null || vm.getConfig().getFiles() == null)
			{
				continue;
			}
			String vmxPath = vm.getConfig().getFiles().getVmPathName();
			// Maps the datastore-form .vmx path to the VM's display name; refresh does not remove
			// entries from earlier runs.
			vmInfo.put(vmxPath, vm.getName());
			vms.add(new GuestVmLocal(vmxPath, this));
		}
	}

	/** "/vmfs/volumes/ds/vm/a.vmx" gives "[ds] vm/a.vmx"; other paths stay as they are. */
	protected String toDatastorePath(String path)
	{
		if (path == null || !path.startsWith(HOST_ROOT))
		{
			return path;
		}
		// "/vmfs/volumes/ds" gives rest "ds" with no slash and so "[ds]";
		// "/vmfs/volumes/ds/vm/a.vmx" gives rest "ds/vm/a.vmx", slash at index 2, so "[ds]
		// vm/a.vmx".
		String rest = path.substring(HOST_ROOT.length());
		int slash = rest.indexOf('/');
		return slash < 0 ? "[" + rest + "]" : "[" + rest.substring(0, slash) + "] " + rest.substring(slash + 1);
	}

	/** "[ds] vm/a.vmx" gives "/vmfs/volumes/ds/vm/a.vmx"; other paths stay as they are. */
	protected String toHostPath(String path)
	{
		// A path without a leading '[' or without ']' passes through unchanged, so a host-form
		// path stays in host form.
		if (path == null || !path.startsWith("[") || path.indexOf(']') < 0)
		{
			return path;
		}
		// For "[ds]" the relative part is empty and the result is "/vmfs/volumes/ds" with no
		// trailing slash; for "[ds] vm/a.vmx" the trimmed rest "vm/a.vmx" gives
		// "/vmfs/volumes/ds/vm/a.vmx".
		String relative = path.substring(path.indexOf(']') + 1).trim();
		return HOST_ROOT + path.substring(1, path.indexOf(']')) + ("".equals(relative) ? "" : "/" + relative);
	}

	public String toRemotePath(String localPath)
	{
		return toDatastorePath(localPath);
	}

	public String toLocalPath(String remotePath)
	{
		return toHostPath(remotePath);
	}

	/**
	 * The datastore a path lies on, or null when the host has none of that name or the lookup
	 * fails (the vSphere host then goes on through its shell).
	 */
	protected Datastore findDatastore(String path)
	{
		try
		{
			return lookUpDatastore(path);
		}
		catch (RemoteException e)
		{
			return null;
		}
	}

	/**
	 * The datastore a path lies on, or null when the host has none of that name.
	 */
	private Datastore lookUpDatastore(String path) throws RemoteException
	{
		// Either path form is accepted; the text between '[' and ']' is looked up as a datastore
		// name, e.g. "[ds] vm/a.vmx" searches for "ds".
		String datastorePath = toDatastorePath(path);
		if (navigator == null || datastorePath == null || !datastorePath.startsWith("[") || datastorePath.indexOf(']') < 0)
		{
			return null;
		}
		return (Datastore) navigator.searchManagedEntity("Datastore", datastorePath.substring(1, datastorePath.indexOf(']')));
	}

	/**
	 * The datacenter above the datastore, or null.
	 */
	protected Datacenter getDatacenter(Datastore datastore)
	{
		// Walks up the inventory parents until one is a Datacenter; a null datastore skips the
		// loop and returns null.
		for (ManagedEntity parent = datastore == null ? null : datastore.getParent(); parent != null; parent = parent.getParent())
		{
			if (parent instanceof Datacenter)
			{
				return (Datacenter) parent;
			}
		}
		return null;
	}

	/**
	 * The host's VM of the guest's .vmx.
	 */
	protected VirtualMachine getVirtualMachine(GuestVm guestVm) throws VmHostException
	{
		// Compares in datastore form, the form getVmPathName returns and refresh stores; the match
		// is exact, case and spaces included.
		String vmxPath = toDatastorePath(guestVm.getVmxPath());
		try
		{
			// Each call searches the whole inventory again; nothing is cached between calls.
			ManagedEntity[] entities = navigator.searchManagedEntities("VirtualMachine");
			for (int i = 0; entities != null && i < entities.length; i++)
			{
				VirtualMachine vm = (VirtualMachine) entities[i];
				if (vm.getConfig() != null && vm.getConfig().getFiles() != null && vmxPath.equals(vm.getConfig().getFiles().getVmPathName()))
				{
					return vm;
				}
			}
		}
		catch (RemoteException e)
		{
			throw new VmHostException("[VMHost.getVirtualMachine] Unable to find GuestVM (" + vmxPath + "). Error=" + e.getMessage(), e);
		}
		// Reached when no VM has this .vmx, so an unknown guest always ends in VmHostException.
		throw new VmHostException("[VMHost.getVirtualMachine] Unable to find GuestVM (" + vmxPath + ")");
	}

	/**
	 * Opens the host's file URL in the logged-in session. The host's certificate is accepted as the
	 * login accepts it.
	 */
	protected HttpURLConnection openConnection(String url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (connection instanceof HttpsURLConnection)
		{
			try
			{
				SSLContext context = SSLContext.getInstance("TLS");
				context.init(null, new TrustManager[] { new X509TrustManager()
				{
					public X509Certificate[] getAcceptedIssuers()
					{
						return new X509Certificate[0];
					}

					public void checkClientTrusted(X509Certificate[] chain, String authType)
					{
					}

					public void checkServerTrusted(X509Certificate[] chain, String authType)
					{
					}
				} }, null);
				((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
				((HttpsURLConnection) connection).setHostnameVerifier((name, session) -> true);
			}
			catch (Exception e)
			{
				throw new IOException("[VMHost.openConnection] " + e.getMessage(), e);
			}
		}
		// Sends the SDK session's cookie so the /folder/ request runs as the logged-in session;
		// serviceInstance must be set.
		connection.setRequestProperty("Cookie", serviceInstance.getServerConnection().getVimService().getWsc().getCookie());
		return connection;
	}

	/**
	 * The datastore's "/folder/" URL of a file.
	 */
	protected String toFileUrl(String path) throws IOException
	{
		// Either path form works; the URL needs both the datastore and its datacenter, because it
		// names them in dsName and dcPath.
		String datastorePath = toDatastorePath(path);
		Datastore ds = findDatastore(datastorePath);
		Datacenter dc = getDatacenter(ds);
		if (ds == null || dc == null)
		{
			throw new VmHostException("[VMHost.toFileUrl] No datastore for " + path);
		}
		// Each segment is encoded on its own so the '/' separators survive; URLEncoder turns
		// spaces into '+', which becomes "%20" for the URL path, e.g. "[ds] my vm/a b.vmdk" gives
		// "/folder/my%20vm/a%20b.vmdk".
		String[] names = StringUtil.split(datastorePath.substring(datastorePath.indexOf(']') + 1).trim(), "/");
		for (int i = 0; i < names.length; i++)
		{
			names[i] = URLEncoder.encode(names[i], "UTF-8").replace("+", "%20");
		}
		return "https://" + host + ":" + port + "/folder/" + StringUtil.join(names, "/") + "?dcPath=" + URLEncoder.encode(dc.getName(), "UTF-8")
			+ "&dsName=" + URLEncoder.encode(ds.getName(), "UTF-8");
	}

	/**
	 * Waits for the task's end; an error ends in VmHostException.
	 */
	protected void waitTask(Task task) throws VmHostException
	{
		try
		{
			// Polls every 500 ms with no time limit; states other than success and error, such as
			// queued or running, keep it looping.
			while (true)
			{
				TaskInfo info = task.getTaskInfo();
				if (info.getState() == TaskInfoState.success)
				{
					return;
				}
				if (info.getState() == TaskInfoState.error)
				{
					// The task's fault turns into a VmHostException carrying its localized
					// message.
					throw new VmHostException(info.getError().getLocalizedMessage());
				}
				Thread.sleep(500);
			}
		}
		catch (RemoteException e)
		{
			throw new VmHostException(e.getMessage(), e);
		}
		catch (InterruptedException e)
		{
			// An interrupt while sleeping also becomes VmHostException, so callers see a single
			// exception type.
			throw new VmHostException("[VMHost.waitTask] Interrupted", e);
		}
	}

	/**
	 * The datastore browser's entry of the file, or null when there is none.
	 */
	protected FileInfo findFile(String path) throws IOException
	{
		String datastorePath = toDatastorePath(path);
		Datastore ds = lookUpDatastore(datastorePath);
		if (ds == null)
		{
			return null;
		}
		// Asks for size, modification time and type so that getFileSize and getModificationTime
		// read them from the same entry; the two queries let folders as well as plain files match.
		HostDatastoreBrowserSearchSpec spec = new HostDatastoreBrowserSearchSpec();
		FileQueryFlags flags = new FileQueryFlags();
		flags.setFileSize(true);
		flags.setModification(true);
		flags.setFileType(true);
		spec.setDetails(flags);
		spec.setQuery(new FileQuery[] { new FolderFileQuery(), new FileQuery() });
		// The browser lists the entries of a folder, so the parent folder is searched and the
		// entry is then picked by its name.
		Task task = ds.getBrowser().searchDatastore_Task(toDatastorePath(FileOps.getParent(datastorePath)), spec);
		waitTask(task);
		// waitTask has returned on success, so the result is read from the finished task's info.
		Object result = task.getTaskInfo().getResult();
		if (result instanceof HostDatastoreBrowserSearchResults && ((HostDatastoreBrowserSearchResults) result).getFile() != null)
		{
			FileInfo[] files = ((HostDatastoreBrowserSearchResults) result).getFile();
			for (int i = 0; i < files.length; i++)
			{
				// The first entry whose name equals the path's last segment wins; no match gives
				// null.
				if (files[i].getPath().equals(FileOps.getName(datastorePath)))
				{
					return files[i];
				}
			}
		}
		return null;
	}

	@SneakyThrows
	public long getModificationTime(String path)
	{
		FileInfo file = findFile(path);
		// 0 stands for unknown, when there is no such file or no time is reported; download then
		// leaves the local file's time as it was written.
		return file == null || file.getModification() == null ? 0L : file.getModification().getTimeInMillis();
	}

	public void setModificationTime(String path, long time)
	{
	}

	public InputStream openStream(String path) throws IOException
	{
		HttpURLConnection connection = openConnection(toFileUrl(path));
		return new HttpFileInputStream(connection, connection.getInputStream(), null);
	}

	/**
	 * Copies the host's file to the local file, with the host's modification time.
	 */
	public void download(String path, String localPath) throws IOException
	{
		InputStream in = openStream(path);
		try
		{
			// Local parent folders are made first; getAbsoluteFile lets a bare file name still
			// have a parent.
			new File(localPath).getAbsoluteFile().getParentFile().mkdirs();
			OutputStream out = RestoreOutputStream.open(localPath);
			try
			{
				in.transferTo(out);
			}
			finally
			{
				// Both streams are closed in finally blocks, output before input, even when the
				// copy fails.
				out.close();
			}
		}
		finally
		{
			in.close();
		}
		// The time comes from a second browser search after the copy and is set only when it is
		// known.
		long time = getModificationTime(path);
		if (time != 0L)
		{
			FileOps.setLastModified(new File(localPath), time);
		}
	}

	public boolean exists(String path) throws IOException
	{
		return findFile(path) != null;
	}

	public boolean createDirectory(String path) throws IOException
	{
		// Returns false with no host call when the path is null or already exists.
		if (path == null || exists(path))
		{
			return false;
		}
		Datacenter dc = getDatacenter(findDatastore(path));
		if (dc == null)
		{
			return false;
		}
		// The true argument makes the host create missing parent folders too.
		serviceInstance.getFileManager().makeDirectory(toDatastorePath(path), dc, true);
		return true;
	}

	@SneakyThrows
	public long getFileSize(String path)
	{
		FileInfo file = findFile(path);
		// 0 stands for both a missing file and an unreported size.
		return file == null || file.getFileSize() == null ? 0L : file.getFileSize().longValue();
	}

	/**
	 * Writes the host's file through its "/folder/" URL; it is complete once the stream is closed.
	 */
	public OutputStream openWriteStream(String path, long length) throws IOException
	{
		final HttpURLConnection connection = openConnection(toFileUrl(path));
		connection.setRequestMethod("PUT");
		connection.setDoOutput(true);
		// Fixed-length streaming sends the body without buffering it; the caller must write
		// exactly length bytes, or HttpURLConnection throws an IOException.
		connection.setFixedLengthStreamingMode(length);
		return new java.io.FilterOutputStream(connection.getOutputStream())
		{
			// Replaces FilterOutputStream's byte-by-byte array write so whole blocks go straight
			// to the connection.
			public void write(byte[] b, int off, int len) throws IOException
			{
				out.write(b, off, len);
			}

			// The upload ends only here: the body is closed, the response code read and the
			// connection dropped; any code outside 200 to 299, e.g. 404 or 500, then becomes
			// VmHostException.
			public void close() throws IOException
			{
				super.close();
				int code = connection.getResponseCode();
				connection.disconnect();
				if (code / 100 != 2)
				{
					throw new VmHostException("[VMHost.openWriteStream] HTTP " + code + " for " + toDatastorePath(path));
				}
			}
		};
	}

	public void deleteFile(String path) throws IOException
	{
		Datacenter dc = getDatacenter(findDatastore(path));
		if (dc == null)
		{
			throw new VmHostException("[VMHost.deleteFile] No datastore for " + path);
		}
		// The delete is waited for, so a failure on the host surfaces here as VmHostException.
		waitTask(serviceInstance.getFileManager().deleteDatastoreFile_Task(toDatastorePath(path), dc));
	}

	public void takeSnapshot(GuestVm guestVm, String name, String description) throws IOException
	{
		// false leaves the memory state out of the snapshot; true asks the host to quiesce the
		// guest's file system first.
		waitTask(getVirtualMachine(guestVm).createSnapshot_Task(name, description, false, true));
	}

	public void removeSnapshot(GuestVm guestVm, String name) throws IOException
	{
		VirtualMachineSnapshotInfo info = getVirtualMachine(guestVm).getSnapshot();
		// With no snapshots, or none of that name, nothing is removed and no error is raised.
		VirtualMachineSnapshotTree tree = info == null ? null : findSnapshot(info.getRootSnapshotList(), name);
		if (tree != null)
		{
			VirtualMachineSnapshot snapshot = (VirtualMachineSnapshot) MorUtil.createExactManagedObject(serviceInstance.getServerConnection(), tree.getSnapshot());
			// false keeps the removed snapshot's child snapshots.
			waitTask(snapshot.removeSnapshot_Task(false));
		}
	}

	private VirtualMachineSnapshotTree findSnapshot(VirtualMachineSnapshotTree[] trees, String name)
	{
		// Depth-first and in list order, so with duplicate names the first one met wins.
		for (int i = 0; trees != null && i < trees.length; i++)
		{
			if (name.equals(trees[i].getName()))
			{
				return trees[i];
			}
			VirtualMachineSnapshotTree child = findSnapshot(trees[i].getChildSnapshotList(), name);
			if (child != null)
			{
				return child;
			}
		}
		return null;
	}

	public void powerOffGuest(GuestVm guestVm) throws IOException
	{
		waitTask(getVirtualMachine(guestVm).powerOffVM_Task());
	}

	public void powerOnGuest(GuestVm guestVm) throws IOException
	{
		// A null host lets the server choose where to power the VM on.
		waitTask(getVirtualMachine(guestVm).powerOnVM_Task(null));
	}

	public boolean isGuestRunning(GuestVm guestVm)
	{
		// Any lookup failure, an unknown guest included, reads as not running; states other than
		// poweredOn, such as suspended, give false.
		try
		{
			VirtualMachine vm = getVirtualMachine(guestVm);
			return vm.getRuntime() != null && vm.getRuntime().getPowerState() == VirtualMachinePowerState.poweredOn;
		}
		catch (VmHostException e)
		{
			return false;
		}
	}

	/**
	 * Whether vmrun lists the guest's .vmx among the running VMs.
	 */
	protected boolean isRunningLocally(GuestVm guestVm, Vmrun vmrun)
	{
		if (vmrun == null)
		{
			return false;
		}
		for (Iterator it = vmrun.listRunningVms().iterator(); it.hasNext();)
		{
			// Compares the guest's .vmx path exactly as stored with each path vmrun lists, with no
			// conversion between path forms.
			if (guestVm.getVmxPath().equals(it.next()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Registers the .vmx with the first resource pool of its datastore's datacenter.
	 */
	public void registerVm(String vmxPath) throws IOException
	{
		Datacenter dc = getDatacenter(findDatastore(vmxPath));
		if (dc == null)
		{
			throw new VmHostException("[VMHost.registerVm] No datastore for " + vmxPath);
		}
		ManagedEntity[] pools = new InventoryNavigator(dc).searchManagedEntities("ResourcePool");
		// Registers under the .vmx's own name (null) as a VM rather than a template (false), into
		// the datacenter's VM folder, with the first ResourcePool the search returns.
		waitTask(dc.getVmFolder().registerVM_Task(toDatastorePath(vmxPath), null, false, (ResourcePool) pools[0], null));
	}

	public void unregisterVm(GuestVm guestVm) throws IOException
	{
		// unregisterVM is a direct call, not a task, so there is nothing to wait for.
		getVirtualMachine(guestVm).unregisterVM();
	}

	@SneakyThrows
	public boolean fileExists(String path)
	{
		return exists(path);
	}

	public long getLastModified(String path)
	{
		return getModificationTime(path);
	}

	public long getFileLength(String path)
	{
		return getFileSize(path);
	}

	@SneakyThrows
	public boolean makeDirs(String path)
	{
		return createDirectory(path);
	}

	public void setLastModified2(String path, long time)
	{
		setModificationTime(path, time);
	}

	@SneakyThrows
	public InputStream readFile(String path)
	{
		return openStream(path);
	}

	/**
	 * Copies the host's file (remotePath) into the local file.
	 */
	@SneakyThrows
	public void uploadFile(String remotePath, String localPath)
	{
		download(remotePath, localPath);
	}

	public OutputStream createOutputStream(String path, long length) throws IOException
	{
		return openWriteStream(path, length);
	}

	/** Whether the guest is powered on. */
	public boolean isRegistered(GuestVm guestVm)
	{
		return isGuestRunning(guestVm);
	}

	public void registerVm(GuestVm guestVm) throws VmHostException
	{
		try
		{
			// A VmHostException passes through unchanged; any other IOException is wrapped, so
			// only VmHostException is declared.
			registerVm(guestVm.getVmxPath());
		}
		catch (VmHostException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw new VmHostException(e.getMessage(), e);
		}
	}

	public void deleteVm(String vmPath) throws VmHostException
	{
		try
		{
			// The VM path goes to deleteFile, which removes that one datastore entry; errors are
			// wrapped as in registerVm.
			deleteFile(vmPath);
		}
		catch (VmHostException e)
		{
			throw e;
		}
		catch (IOException e)
		{
			throw new VmHostException(e.getMessage(), e);
		}
	}

	public void prepareVm(GuestVm guestVm) throws VmHostException
	{
	}
}
