/*
 * Adapts the VMHost file and inventory operations to a server reached through the vim25
 * managed-object API. The base class's size, last-modified, exists, mkdirs and delete calls are
 * wrapped in five-attempt retry loops. Each HTTP upload is recorded as a TransferEntry that the
 * index-based progress methods read. The class also validates restore locations, drives snapshot
 * and backup calls through VirtualMachineObject handles, and manages a VDDK library handle plus
 * registered VDDK streams. Nearly every method goes through vcHelper, which is only built in
 * connect, and connect hands the helper whatever listener initListener stored, so initListener
 * must run first for events to reach it.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventListener;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.vmware.vddk.VddkConnection;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.VddkFailureException;
import com.ixdaria.afc.vmware.vddk.VddkHelper;
import com.ixdaria.afc.vmware.vddk.VddkInputStream;
import com.ixdaria.afc.vmware.vddk.VddkOutputStream;
import com.ixdaria.afc.vmware.vddk.VddkSettings;
import com.vmware.vim25.ElementDescription;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualMachineQuestionInfo;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreBrowser;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.OptionManager;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

import lombok.SneakyThrows;

public class VCenterConnection extends VMHost
{
	/**
	 * Rejected VM-name characters, tested by hasInvalidChar as substrings, so any single
	 * occurrence anywhere in the name makes validateLocation return InValidName.
	 */
	public static final String[] INVALID_NAME_CHARS = new String[] {":", "#", "*", "=", "|", "?", "{", "}", "\\", "/", "\""};

	private EventListener eventListener;
	protected InventoryHelper vcHelper;
	/**
	 * TransferEntry objects added by openOutput, in opening order. The index passed to isDone,
	 * getEntryTarget and getEntryPercent is a position in this list, and clearTransfers empties
	 * it.
	 */
	private ArrayList transfers = new ArrayList();
	/**
	 * Built on first call to getPathResolver and then reused for the life of the connection.
	 */
	private PathResolver pathResolver = null;
	/**
	 * Opened by initVddkHandle only when all three VDDK flags are true and no handle exists yet.
	 * releaseVddk closes it and sets it back to null, so a later initVddk can open a new one.
	 */
	private VddkConnection vddkHandle = null;
	private boolean vddkEnabled = false;
	protected boolean hostSupported = false;
	protected boolean vmSupported = false;
	/**
	 * VDDK streams registered while isVddkReady holds. openInput and openVddkOutput hand these
	 * back by path, and finishInputs and finishOutputs clear them once every stream is closed.
	 */
	private ArrayList vddkInputs = new ArrayList();
	private ArrayList vddkOutputs = new ArrayList();
	private PrintWriter logWriter = null;
	private PrintWriter errorWriter = null;

	VCenterConnection(String serviceUrl, String userName, String password, String jobHomePath, BackupSetEvent backupSetEvent, HostContext hostContext)
	{
		super(serviceUrl, userName, password, jobHomePath, "", backupSetEvent, hostContext);
	}

	@Override
	protected void connect()
	{
		openSession();
		// The helper is created only after the session is opened, and every later method that
		// touches vcHelper depends on connect having run.
		vcHelper = InventoryHelper.fromConnection(this);
		vcHelper.setEventSink(eventListener);
		logInfo("Connecting to " + serviceInstance.getAboutInfo().getName() + " " + serviceInstance.getAboutInfo().getVersion());
	}

	@Override
	public void disconnect()
	{
		// The VDDK library handle is released before the session it was opened against is closed.
		releaseVddk();
		closeSession();
	}

	@Override
	protected void initListener(String jobUserRootPath, String jobHomeUserRootPath, EventListener eventListener)
	{
		// Only the listener is kept; connect passes it on to the helper, and the two path
		// arguments are not used here.
		this.eventListener = eventListener;
	}

	public void resetTransfers()
	{
		clearTransfers();
	}

	/**
	 * Counts transfers that have not completed and reports usable while fewer than three are open.
	 * For example, entries [done, open, open] give cnt 2 and true, while three open entries give
	 * false.
	 */
	public boolean isUsable()
	{
		int cnt = 0;
		for(int i = 0; i < getTransferCount(); i++)
		{
			if(!isDone(i))
				cnt++;
		}

		return cnt < 3;
	}

	/**
	 * Returns the position of the earliest open transfer, or -1 when the list is empty or every
	 * entry has completed.
	 */
	public int firstIncompleteIndex()
	{
		for(int i = 0; i < getTransferCount(); i++)
		{
			if(!isDone(i))
				return i;
		}

		return -1;
	}

	public String getEntryName(int index)
	{
		return getEntryTarget(index);
	}

	/**
	 * A completed entry, or any index outside the list, reports 100; otherwise the byte ratio from
	 * getEntryPercent is used.
	 */
	public int getProgress(int index)
	{
		if(isDone(index))
			return 100;
		else
			return getEntryPercent(index);
	}

	protected void clearTransfers()
	{
		transfers.clear();
	}

	protected int getTransferCount()
	{
		return transfers.size();
	}

	protected boolean isDone(int index)
	{
		// An index outside the list counts as done, so a caller polling after clearTransfers sees
		// completion instead of an IndexOutOfBoundsException.
		return (index < 0 || index >= transfers.size()) || ((TransferEntry)transfers.get(index)).isCompleted();
	}

	protected String getEntryTarget(int index)
	{
		return (index < 0 || index >= transfers.size()) ? "" : ((TransferEntry)transfers.get(index)).getTargetName();
	}

	protected int getEntryPercent(int index)
	{
		if(index < 0 || index >= transfers.size())
			return 100;

		TransferEntry entry = (TransferEntry)transfers.get(index);
		// A zero total size returns 0 rather than dividing by zero.
		if(entry.getTotalSize() == 0)
			return 0;
		// Multiplies before dividing, in long arithmetic, so small ratios are not truncated to
		// zero. For example, 512 of 2048 bytes gives 51200 / 2048 = 25.
		return (int)(entry.getTransferred() * 100L / entry.getTotalSize());
	}

	@Override
	protected OutputStream openOutput(String targetPath, long size) throws IOException
	{
		// Opens an HTTP connection to the file URL for the target and wraps its output stream in a
		// TransferEntry. The entry itself is returned as the stream, so the progress methods read
		// the same object the caller writes to. Only FileNotFoundException is rewritten with the
		// target path; other IOExceptions propagate unchanged.
		try
		{
			String serviceUrl = getFileUrl(targetPath);
			HttpURLConnection conn = openConnection(serviceUrl, userName, password);
			TransferEntry transferEntry = new TransferEntry(conn, conn.getOutputStream(), this.transferMonitor, size, getDatastorePath(targetPath));
			transfers.add(transferEntry);

			return transferEntry;
		}
		catch(FileNotFoundException e)
		{
			throw new FileNotFoundException("File \"" + targetPath + "\" does not exist");
		}
	}

	@Override
	protected boolean isResumable()
	{
		return false;
	}

	protected boolean useDatastoreUrls()
	{
		return true;
	}

	@Override
	public long getSize(String path)
	{
		return getSizeWithRetry(path, false);
	}

	public long getSizeQuiet(String path)
	{
		return getSizeWithRetry(path, true);
	}

	/**
	 * A zero from the base getSize is treated as a failed read and retried, for at most five
	 * calls. After the fifth zero it returns 0 and, unless quiet, logs an accessFail event. A file
	 * whose real size is 0 also runs all five attempts.
	 */
	private long getSizeWithRetry(String path, boolean quiet)
	{
		int retry = 5;
		long ret;

		while(retry > 0)
		{
			ret = super.getSize(path);
			if(ret != 0)
				return ret;
			// The logged count runs 5, 4, 3, 2, 1 across the attempts.
			logInfo("getSize (" + retry + ")");
			retry--;
		}
		if(!quiet)
			vcHelper.log("accessFail", path, null, new String[] {"getSize"});
		return 0;
	}

	/**
	 * Optionally refreshes the datastore's storage info before reading its summary. Any failure
	 * yields 0, so a result of 0 means either no free space or an unreadable datastore.
	 */
	public long getFreeSpace2(Datastore ds, boolean refresh)
	{
		long freeSpace;
		try
		{
			if(refresh)
				ds.refreshDatastoreStorageInfo();
			freeSpace = ds.getSummary().getFreeSpace();
		}
		catch(Exception e)
		{
			freeSpace = 0;
		}

		return freeSpace;
	}

	@Override
	public long getLastModified(String path)
	{
		// Uses the same five-attempt zero-means-failure loop as getSizeWithRetry, but always logs
		// accessFail when every attempt returns 0.
		int retry = 5;
		long ret;

		while(retry > 0)
		{
			ret = super.getLastModified(path);
			if(ret != 0)
				return ret;
			logInfo("getLastModified (" + retry + ")");
			retry--;
		}
		vcHelper.log("accessFail", path, null, new String[] {"getLastModified"});
		return 0;
	}

	@Override
	public boolean exists(String path)
	{
		return existsWithRetry(path, false);
	}

	@Override
	public boolean existsQuiet(String path)
	{
		return existsWithRetry(path, true);
	}

	@SneakyThrows
	private boolean existsWithRetry(String path, boolean quiet)
	{
		int retry = 5;
		Exception exp = null;

		while(retry > 0)
		{
			try
			{
				return super.exists(path);
			}
			catch(Exception e)
			{
				exp = e;
				logInfo("exists (" + retry + ")");
			}
			retry--;
		}
		if(!quiet)
		{
			vcHelper.log("accessFail", path, null, new String[] {"exists"});
			throw new HostServerException((exp != null) ? exp.getMessage() : "");
		}
		else
			return false;
	}

	@Override
	@SneakyThrows
	public boolean mkdirs(String path)
	{
		// After five failed attempts it always logs accessFail and throws; a successful attempt
		// returns the base result directly.
		int retry = 5;
		Exception exp = null;

		while(retry > 0)
		{
			try
			{
				return super.mkdirs(path);
			}
			catch(Exception e)
			{
				exp = e;
				logInfo("mkdirs (" + retry + ")");
			}
			retry--;
		}
		vcHelper.log("accessFail", path, null, new String[] {"mkdirs"});
		throw new HostServerException((exp != null) ? exp.getMessage() : "");
	}

	@Override
	@SneakyThrows
	public void deleteFile(String path)
	{
		// Retries the base delete up to five times on exception. The first attempt that completes
		// returns; after five failures it logs and throws.
		int retry = 5;
		Exception exp = null;

		while(retry > 0)
		{
			try
			{
				super.deleteFile(path);
				return;
			}
			catch(Exception e)
			{
				exp = e;
				logInfo("deleteFile (" + retry + ")");
			}
			retry--;
		}
		vcHelper.log("accessFail", path, null, new String[] {"deleteFile"});
		throw new HostServerException((exp != null) ? exp.getMessage() : "");
	}

	@SneakyThrows
	protected boolean isEmptyDatastoreFolder(String sDir)
	{
		if (debug)
			System.out.println(LogUtil.getPrefix() + "[VMHostVCenter.isEmptyDatastoreFolder] sDir=" + sDir);
		// Runs a datastore-browser search task on the folder path and treats a result with a null
		// or empty file list as empty. No datastore, a task failure, or a result of another type
		// all fall through to the HostServerException at the end.
		String pathDs = getDatastorePath(sDir);
		Datastore ds = getDatastore(pathDs);
		if (ds != null){
			HostDatastoreBrowser hostDsBrowser = ds.getBrowser();
			Task task;
			try{
				task = hostDsBrowser.searchDatastore_Task(getDatastorePath(sDir), null);
				waitForCompletion(task);
				Object retovalue;
				retovalue = task.getTaskInfo().getResult();
				if(retovalue instanceof HostDatastoreBrowserSearchResults) {
					HostDatastoreBrowserSearchResults srchrs = (HostDatastoreBrowserSearchResults) retovalue;
					FileInfo[] fileidx = srchrs.getFile();
					return fileidx == null || fileidx.length == 0;
				}
			} catch(Exception e) {
				e.getMessage();
			}
		}
		throw new HostServerException("Error during folder exist check from " + pathDs);
	}

	/**
	 * Retries the emptiness check up to five times when it throws. If every attempt fails, it
	 * returns true, so the folder is treated as absent or empty.
	 */
	public boolean isFolderNotExists(String sDir) {
		int retry = 5;
		while(retry > 0) {
			try {
				return isEmptyDatastoreFolder(sDir);
			} catch(Exception e) {
				logInfo("notExists (" + retry + ")");
			}
			retry--;
		}
		return true;
	}

	@Override
	public String toDatastorePath(String path)
	{
		if(useDatastoreUrls() && path.startsWith("/vmfs"))
			path = "ds://" + path;

		return path;
	}

	public String fromDatastorePath(String path)
	{
		if(useDatastoreUrls() && path.startsWith("ds:///vmfs"))
			path = path.substring("ds://".length());

		return path;
	}

	@Override
	protected String getDatacenterId(Datacenter datacenter)
	{
		return vcHelper.getInventoryPath(datacenter, false);
	}

	public void clearCaches()
	{
		// Drops the base class's cached datastore and compute-resource lookups and its stored
		// properties, so the next lookups query the server again.
		datastoreMap.clear();
		computeResourceMap.clear();
		clearProperties();
	}

	@Override
	protected String getVmPath(VirtualMachine vm)
	{
		return(vm != null) ? getEntityId(vm) : null;
	}

	@Override
	public String getVmUuid(VirtualMachine vm)
	{
		if(vm != null)
		{
			// When no UUID is available, the VM is reloaded once and read again. A failed reload
			// yields "", and a null VM yields null.
			String uuid = getInstanceUuid2(vm, false);
			if(uuid == null || uuid.length() == 0)
			{
				// reload the vm once and retry when no uuid is available
				try
				{
					vm.reload();
					uuid = getInstanceUuid2(vm, false);
				}
				catch(Exception e)
				{
					uuid = "";
				}
			}
			return uuid;
		}
		else
			return null;
	}

	private String getInstanceUuid2(VirtualMachine vm, boolean sourceVm)
	{
		// With datastore URLs the instance UUID comes from the VM's config; otherwise the base
		// class decides.
		return useDatastoreUrls() ? vm.getConfig().getInstanceUuid() : super.getVmUuid(vm);
	}

	public VirtualMachine findVm(Datacenter datacenter2, String vmPath)
	{
		// With datastore URLs this is a search-index lookup by datastore path within the given
		// datacenter. Otherwise it scans every VM and compares its configured path, skipping VMs
		// whose config cannot be read. Any outer failure returns null.
		try
		{
			if(useDatastoreUrls())
				return getServiceInstance().getSearchIndex().findByDatastorePath(datacenter2, vmPath);
			else
			{
				ManagedEntity[] vms = getInventoryNavigator().searchManagedEntities("VirtualMachine");
				if(vms == null)
					return null;

				for(ManagedEntity vm : vms)
				{
					try
					{
						if(vmPath.equals(((VirtualMachine)vm).getConfig().getFiles().getVmPathName()))
							return (VirtualMachine)vm;
					}
					catch(Exception e)
					{
						;
					}
				}
			}
		}
		catch(Exception e)
		{
			return null;
		}

		return null;
	}

	public boolean isConfigOptionSupported(String key, ComputeResource computeResource, HostSystem host)
	{
		if(!useDatastoreUrls())
			return true;

		try
		{
			// The key counts as supported when the compute resource's environment browser returns
			// a config option for it on that host. Any error means unsupported.
			return computeResource.getEnvironmentBrowser().queryConfigOption(key, host) != null;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	protected String getInstanceName()
	{
		try
		{
			// Searches the option manager's settings for the instance-name key and falls back to
			// serverName when the key is absent, has no setting list, or the query fails.
			OptionManager optMgr = getServiceInstance().getOptionManager();
			if(optMgr != null)
			{
				OptionValue[] settings = optMgr.getSetting();
				if(settings != null)
				{
					for(OptionValue opt : settings)
					{
						if(opt.getKey().equals("VirtualCenter.InstanceName"))
							return opt.getValue().toString();
					}
				}
			}
		}
		catch(Exception e)
		{
			;
		}

		return serverName;
	}

	public String getRootFolderName()
	{
		return ObjectType.RootFolder.toString();
	}

	public boolean isRootResourcePool(BackupEntry backupEntry)
	{
		// Compares the entry's name against the single root resource pool name held in this array.
		String[] rootResourcePoolNames =
		{
			ObjectType.RootResourcePool.toString()
		};

		for(String rootResourcePoolName : rootResourcePoolNames)
		{
			if(rootResourcePoolName.equals(backupEntry.getName()))
				return true;
		}

		return false;
	}

	public boolean canDelete(BackupEntry backupEntry)
	{
		return false;	//do not allow content deletion on vCenter
	}

	public void collectParents(ManagedEntity manEntity, ArrayList parentPathList, ArrayList ancestorPathList)
	{
		// Both lists are filled by inserting at index 0, so the last insert ends up first, and the
		// two lists stay parallel: each parent path sits at the same index as its ancestor path.
		// Any other entity type, including null, adds nothing.
		if(manEntity instanceof ComputeResource)
		{
			ComputeResource computeResource = (ComputeResource)manEntity;
			parentPathList.add(0, vcHelper.getInventoryPath(computeResource.getResourcePool(), false));
			ancestorPathList.add(0, vcHelper.getInventoryPath(manEntity, false));
		}
		else if(manEntity instanceof Datacenter)
		{
			Datacenter datacenter = (Datacenter)manEntity;
			String datacenterPath = vcHelper.getInventoryPath(datacenter, false);

			// Each folder has its own try, so a folder whose path cannot be read is skipped
			// without breaking the pairing. The insert order host, vm, network, datastore leaves
			// the final order as datastore, network, vm, host.
			try
			{
				parentPathList.add(0, vcHelper.getInventoryPath(datacenter.getHostFolder(), false));
				ancestorPathList.add(0, datacenterPath);
			}
			catch(Exception e)
			{
				;
			}

			try
			{
				parentPathList.add(0, vcHelper.getInventoryPath(datacenter.getVmFolder(), false));
				ancestorPathList.add(0, datacenterPath);
			}
			catch(Exception e)
			{
				;
			}

			try
			{
				parentPathList.add(0, vcHelper.getInventoryPath(datacenter.getNetworkFolder(), false));
				ancestorPathList.add(0, datacenterPath);
			}
			catch(Exception e)
			{
				;
			}

			try
			{
				parentPathList.add(0, vcHelper.getInventoryPath(datacenter.getDatastoreFolder(), false));
				ancestorPathList.add(0, datacenterPath);
			}
			catch(Exception e)
			{
				;
			}
		}
	}

	public void collectAncestors(ManagedEntity selectedEntity, ArrayList parentPathList, ArrayList ancestorPathList)
	{
		// The datacenter is processed first, so the compute resource's pair is inserted ahead of
		// the datacenter's folders.
		collectParents(vcHelper.getDatacenter(selectedEntity), parentPathList, ancestorPathList);
		collectParents(vcHelper.getComputeResource(selectedEntity), parentPathList, ancestorPathList);
	}

	private BackupEntry loadRootFolder()
	{
		try
		{
			// The callback carries the instance name and no selection. Any failure is logged as a
			// listVSphere fault and yields null.
			ChangeCallback callback = ChangeCallback.create();
			callback.setInstanceName(getInstanceName());
			callback.setSelection(null, null);

			return ItemFactory.create(vcHelper, vcHelper.getServiceInstance().getRootFolder(), callback, RootType.RootFolder, false);
		}
		catch(Exception e)
		{
			vcHelper.logFailure(e, "fault", "vCenter", null, new String[] {"listVSphere"});
			return null;
		}
	}

	public Collection listRootItems()
	{
		ArrayList list = new ArrayList();
		BackupEntry vCenter = loadRootFolder();
		if(vCenter != null)
			vCenter.collect(list, true);

		// Returns null rather than an empty list when the root could not be loaded or collected
		// nothing.
		return(list.size() > 0) ? list : null;
	}

	public PathResolver getPathResolver()
	{
		if(pathResolver == null)
			pathResolver = new PathResolver(this, vcHelper);

		return pathResolver;
	}

	private boolean hasInvalidChar(String vmName)
	{
		for(String invalid : INVALID_NAME_CHARS)
		{
			if(vmName.contains(invalid))
				return true;
		}

		return false;
	}

	public String getDatastoreFilePath(String fileName, Datastore datastore)
	{
		// The file name is appended directly after the formatted datastore name.
		return formatDatastoreName(vcHelper.getEntityName(datastore)) + fileName;
	}

	public LocationCheckResult validateLocation(String escapedUserInputVMName, ManagedEntity vmFolder, ManagedEntity computeResource, ManagedEntity datastore, boolean isStandAlone)
	{
		// Runs the checks in a fixed order and returns the first failing result: folder type,
		// resource pool (only when not standalone), datastore type, datacenter match, name
		// characters, existing datastore folder, and existing inventory entry. Any exception gives
		// InValid.
		try
		{
			ResourcePool resourcePool = null;
			Datacenter datacenter2 = null;
			String datacenterId = null;
			Folder folder = null;

			//folder
			if(vmFolder instanceof Datacenter)
			{
				folder = ((Datacenter)vmFolder).getVmFolder();
			}
			else if(vmFolder instanceof Folder)
			{
				folder = (Folder)vmFolder;
			}
			else
			{
				return LocationCheckResult.InValidLocation;
			}
			if(useDatastoreUrls())
			{
				datacenter2 = vcHelper.getDatacenter(folder);
				// The datacenter ID is taken only when datastore URLs are used; when it stays
				// null, both datacenter-mismatch checks below are skipped.
				datacenterId = datacenter2.getMOR().getVal();
			}

			//resource pool for vApp
			if(!isStandAlone)
			{
				if(!(computeResource instanceof ResourcePool))
				{
					return LocationCheckResult.InValidResPool;
				}
				resourcePool = (ResourcePool)computeResource;
				datacenter2 = vcHelper.getDatacenter(resourcePool);
				if(datacenterId != null && !datacenter2.getMOR().getVal().equals(datacenterId))
				{
					return LocationCheckResult.InValidTargets;
				}
			}

			//datastore
			if(!(datastore instanceof Datastore))
			{
				return LocationCheckResult.InValidDatastore;
			}
			Datastore ds = (Datastore)datastore;
			datacenter2 = vcHelper.getDatacenter(ds);

			if(datacenterId != null && !datacenter2.getMOR().getVal().equals(datacenterId))
			{
				return LocationCheckResult.InValidTargets;
			}

			//vm name
			if(hasInvalidChar(escapedUserInputVMName))
				return LocationCheckResult.InValidName;

			// The invalid-character check runs on the escaped input; the converted name is what is
			// used for the datastore and inventory lookups.
			String vmName = unescapePath(escapedUserInputVMName);

			// A datastore folder named after the VM that contains files rejects the location.
			if(!isFolderNotExists(getDatastoreFilePath(vmName, ds)))
				return LocationCheckResult.VmExistsInDatastore;

			//make vmPath and check if it exists
			String separator = getPathSeparator();
			// The separator turns the name into a folder-style suffix, so an inventory path P and
			// the name "web01" give P + "web01/".
			String vmPath = vmName + separator;
			VirtualApp virtualApp = null;

            String resPoolVmPath = null;
			String vmFolderVmPath = null;

			if(folder != null)
			{
				vmFolderVmPath = vcHelper.getInventoryPath(folder, false) + vmPath;
			}

			if(resourcePool != null && !isStandAlone)
			{
				virtualApp = vcHelper.getVirtualApp(resourcePool);
				resPoolVmPath = vcHelper.getInventoryPath(resourcePool, false) + vmPath;
			}

			// When the resource pool belongs to a vApp, the name is checked under the pool's path;
			// otherwise it is checked under the VM folder's path. In standalone mode resourcePool
			// stays null, so the folder path is always used.
			if(virtualApp != null)
			{
				if(vcHelper.findByInventoryPath2(resPoolVmPath) != null)
					return LocationCheckResult.VmExistsInResPool;
				else
					return LocationCheckResult.Valid;
			}
			else
			{
				if(vcHelper.findByInventoryPath2(vmFolderVmPath) != null)
					return LocationCheckResult.VmExistsInLocation;
				else
					return LocationCheckResult.Valid;

			}
		}
		catch (Exception e)
		{
			return LocationCheckResult.InValid;
		}
	}

	public String appendUniqueSuffix(String vmName)
	{
		return (vmName + BackupEntry.getUniqueSuffix());
	}

	public void renameEntry(BackupEntry backupEntry, String newPath)
	{
		// The old escaped path must be read before setPath changes it. The helper then records a
		// rule mapping the old escaped path to the new one.
		String oldPath = backupEntry.getEscapedPath();
		backupEntry.setPath(newPath);
		String escapedPath = backupEntry.getEscapedPath();

		vcHelper.addNameRule(oldPath, escapedPath);
	}

	public static String escapePath(String vmPath)
	{
		return InventoryHelper.urlDecode(vmPath);
	}

	public String getEntityId(ManagedEntity manEntity)
	{
		return vcHelper.getPathOf(manEntity);
	}

	public String getEntityPath(String parentPath, ManagedEntity manEntity)
	{
		return vcHelper.getPathOf(parentPath, manEntity);
	}

	public static String unescapePath(String vmPath)
	{
		return InventoryHelper.sanitizeName(vmPath);
	}

	public static String getPathSeparator()
	{
		return "/";
	}

	public BackupEntry getConfigInstance(String key, String guiText)
	{
		try
		{
			BackupEntry entry = BackupEntry.fromKey(vcHelper, key);
			if(entry != null)
				entry.setGuiText(guiText);
			return entry;
		}
		catch(Exception e)
		{
			vcHelper.logFailure(e, "instanceFault", guiText, null, new String[] {"getConfigInstance"});
			return null;
		}
	}

	public boolean isEntityAccessible(ManagedEntity manEntity)
	{
		return vcHelper.containsEntity(manEntity);
	}

	public boolean isSessionActive()
	{
		return vcHelper.isCancelled();
	}

	public void setSessionTimeout(String guiId, int retryTime)
	{
		vcHelper.reportProgress(guiId, retryTime);
	}

	public void setProxy(HostListener proxy)
	{
		vcHelper.setListener(proxy);
	}

	public HostListener getProxy()
	{
		return vcHelper.getListener();
	}

	public Object restoreHandle(Object oldHandle)
	{
		// Builds a fresh handle from the old handle's saved state. The new handle is returned,
		// with state copied over, only when it is non-null and not equal to the old one; every
		// other case returns null.
		if(oldHandle instanceof VirtualMachineObject)
		{
			VirtualMachineObject vmObj = (VirtualMachineObject)oldHandle;
			VirtualMachineObject newVmObj = copyVmHandle(vmObj);
			if(newVmObj != null && !vmObj.equals(newVmObj))
			{
				newVmObj.copyStateFrom(vmObj);
				return newVmObj;
			}
		}

		return null;
	}

	public Object createSnapshot(VirtualMachineObject vmObj, String snapName, String snapDesc, boolean isBackup)
	{
		// Starts from the connection-wide quiesce and memory settings.
		boolean quiesce = quiesceSnapshot;
		boolean dumpMemory = snapshotMemory;

		// Backup snapshots never quiesce, and they skip the memory dump unless the SkipQuiesce
		// system property is set to any value. For example, a backup with the property absent ends
		// with quiesce false and dumpMemory false.
		if(isBackup)
		{
			quiesce = false;
			if(System.getProperty("com.ixdaria.afc.vmware.VMHost.SkipQuiesce") == null)
				dumpMemory = false;
		}

		// A scanning VM whose quiesce has timed out also drops quiescing.
		if(vmObj.isScanning())
		{
			if(vmObj.isQuiesceTimedOut())
				quiesce = false;
		}
		taskSnapshotCreate(vmObj.getVirtualMachine(), vmObj.getDisplayName(), vmObj.getVmPath(), snapName, snapDesc, quiesce, dumpMemory);
		// After the create task, the snapshot is located by name and description and stored on the
		// handle, so later calls can reach it through vmObj.
		VirtualMachineSnapshot snapshot = vmObj.findSnapshot(snapName, snapDesc);
		vmObj.setSnapshot(snapshot);

		return snapshot;
	}

	public boolean hasSnapshot(VirtualMachineObject vmObj, String snapMoId)
	{
		// When snapshots are disabled, this returns false without querying the server.
		return !snapshotDisabled && snapshotExists(vmObj.getVirtualMachine(), snapMoId);
	}

	public void removeSnapshot(VirtualMachineObject vmObj, String snapMoId)
	{
		if(snapshotDisabled)
			return;

		taskSnapshotRemove(vmObj.getVirtualMachine(), vmObj.getDisplayName(), vmObj.getVmPath(), snapMoId);
		// The handle's snapshot reference is cleared only after the remove task call returns.
		vmObj.setSnapshot((VirtualMachineSnapshot)null);
	}

	public void startBackup(VirtualMachineObject vmObj)
	{
		beginVmBackup(vmObj.getVirtualMachine(), vmObj.getDisplayName(), vmObj.getVmPath());
	}

	public void endBackup(VirtualMachineObject vmObj)
	{
		endVmBackup(vmObj.getVirtualMachine(), vmObj.getDisplayName(), vmObj.getVmPath());
	}

	public void waitForTask(Task task, VirtualMachineObject vmObj)
	{
		waitForVmTask(task, vmObj.getVirtualMachine(), vmObj.getDisplayName(), vmObj.getVmPath());
	}

	public boolean isVmReady(VirtualMachineObject vmObj)
	{
		// Returns whatever answerQuestion reports, and treats an exception as true.
		try
		{
			return answerQuestion(vmObj.getVirtualMachine(), vmObj.getDisplayName(), vmObj.getVmPath());
		}
		catch(Exception e)
		{
			return true;
		}
	}

	@Override
	public boolean answerQuestion(VirtualMachine vm, String afDisplayName, String vmPath)
	{
		// Returns false for a null VM, when no question is pending, or when the question is
		// answered. It returns true when the question stays unanswered or any error occurs while
		// reading or answering it.
		if(vm != null)
		{
			try
			{
				VirtualMachineRuntimeInfo info = vm.getRuntime();
				VirtualMachineQuestionInfo question = info.getQuestion();

				if(question == null)
					return false;

				String msg = question.getText();
				// Only the text after the first colon is shown, and only when the colon is not the
				// first character. For example, "Id: Proceed?" becomes " Proceed?", keeping the
				// leading space.
				int delimiterPos = msg.indexOf(":");
				if(delimiterPos > 0)
					msg = msg.substring(delimiterPos + 1);

				int defaultOption = question.getChoice().getDefaultIndex();

				ElementDescription[] list = question.getChoice().getChoiceInfo();
				ChoiceItem[] items = new ChoiceItem[list.length];
				for(int i = 0; i < list.length; i++)
					items[i] = new ChoiceItem(list[i].getKey(), list[i].getLabel());

				// The listener is offered every choice with the server's default index. A non-null
				// key is sent back as the answer; null leaves the question pending and logs
				// vmNotReady.
				String selKey = vcHelper.logWithParams(afDisplayName, vmPath, null, "choice", "Virtual Machine Message", msg, items, defaultOption, false);
				if(selKey != null)
				{
					vm.answerVM(question.getId(), selKey);
					return false;
				}
				else
					vcHelper.log("vmNotReady", afDisplayName, vmPath, new String[] {msg});

			}
			catch (Exception e)
			{
				;
			}

			return true;
		}

		return false;
	}

	protected VirtualMachineObject copyVmHandle(VirtualMachineObject vmObj)
	{
		try
		{
			// The old handle's state is saved into a refreshing callback, and a handle of the same
			// kind is created from it, so a VDDK handle stays a VDDK handle. Any failure yields
			// null.
			ChangeCallback callback = ChangeCallback.create();
			vmObj.saveState(callback);
			callback.setRefresh(true);

			return(vmObj instanceof VddkVirtualMachine) ? VddkVirtualMachine.create(vcHelper, vmObj.getVirtualMachine(), callback) : VirtualMachineObject.create(vcHelper, vmObj.getVirtualMachine(), callback, false);
		}
		catch(Exception e)
		{
			return null;
		}
	}

	public static String getVmFolderName()
	{
		return "VMs";
	}

	public static String getVmHiddenFolder()
	{
		return ObjectType.VmHiddenFolder.toString();
	}

	public static String getVmHiddenPath()
	{
		return InventoryHelper.prefixWithTypeCode(getVmHiddenFolder(), getVmFolderName());
	}

	public void logInfo(String msg)
	{
		vcHelper.debugPrint("[VMHostVCenter]" + msg);
	}

	@Override
	public void initVddk()
	{
		// When VDDK is disabled in the settings, nothing runs and all three flags keep their
		// current values.
		if(!VddkSettings.disabled)
			updateVddkState(true);
	}

	public boolean isVddkEnabled()
	{
		return vddkEnabled;
	}

	public boolean isHostSupported()
	{
		return hostSupported;
	}

	public boolean isVmSupported()
	{
		return vmSupported;
	}

	private boolean isVddkReady()
	{
		return vddkEnabled && hostSupported && vmSupported;
	}

	private void updateVddkState(boolean enable)
	{
		// The non-short-circuit & always calls isVddkInstalled, even when enable is false. All
		// flags are set before initVddkHandle, because that method tests them through isVddkReady.
		vddkEnabled = enable & isVddkInstalled();
		hostSupported = isHostVddkSupported();
		vmSupported = hasVcenterLicense();
		initVddkHandle();
	}

	protected boolean isHostVddkSupported()
	{
		return true;
	}

	protected boolean hasVcenterLicense()
	{
		if(useDatastoreUrls())
		{
			// Looks up the license assigned to the server's instance UUID. A missing assignment or
			// lookup failure logs and returns false.
			String key = getLicenseEdition(getServiceInstance().getAboutInfo().getInstanceUuid());
			if(key != null)
				return isLicenseValid(key);
		}
		logInfo("checkVddkSupportLicense [getLicenseFail]");
		return false;
	}

	public boolean isVmLicensed(VirtualMachine vm)
	{
		// Checks the license assigned to the VM's host, by its managed-object value, and only when
		// the server-level license flag is already true.
		if(isVmSupported())
		{
			String key = getLicenseEdition(vm.getRuntime().getHost().getVal());
			if(key != null)
				return isLicenseValid(key);
			logInfo("checkVddkSupportLicense [vm getLicenseFail]");
		}
		return false;
	}

	protected boolean isLicenseValid(String key)
	{
		// A case-insensitive prefix test: any edition key that does not begin with the
		// basic-edition prefix is accepted, and null is rejected.
		return key != null && !key.toLowerCase().startsWith("esxBasic".toLowerCase());
	}

	private String getLicenseEdition(String productId)
	{
		if(useDatastoreUrls())
		{
			try
			{
				// Only the first assigned license's edition key is used. An empty result or any
				// exception yields null.
				LicenseAssignmentManagerLicenseAssignment[] assignment = getServiceInstance().getLicenseManager().getLicenseAssignmentManager().queryAssignedLicenses(productId);
				if(assignment != null && assignment.length > 0)
					return assignment[0].getAssignedLicense().getEditionKey();
			}
			catch(Exception e)
			{
				;
			}
		}

		return null;
	}

	public VddkConnection getVddkHandle()
	{
		return vddkHandle;
	}

	public String getHostId()
	{
		// Returns the server ID only in datastore-URL mode; otherwise null.
		return useDatastoreUrls() ? getServerId() : null;
	}

	public void logVddk(String msg)
	{
		VddkHelper.logMessage(vddkHandle, "[VMHostVCenter]" + msg);
	}

	private void initVddkHandle()
	{
		// Opens at most one library handle while it stays non-null, and only when all three flags
		// hold.
		if(isVddkReady() && vddkHandle == null)
		{
			int major = 5, minor = 0;

			// Takes the major and minor numbers from the server's version string, so "6.7.0" gives
			// 6 and 7. With fewer than two parts the defaults 5 and 0 stay, and a non-numeric part
			// throws NumberFormatException.
			String[] version = StringUtil.split(serviceInstance.getAboutInfo().getVersion(), ".");
			if(version.length >= 2)
			{
				major = Integer.valueOf(version[0]).intValue();
				minor = Integer.valueOf(version[1]).intValue();
			}

			VddkOptions options = new VddkOptions(this, vcHelper, "vddk.debug");

			vddkHandle = VddkHelper.openLibrary(options, false | options.isDebug(), LogFlags.debug | options.isDebug(), major, minor, LogFlags.debug | options.isDebug());
		}
	}

	private void releaseVddk()
	{
		if(vddkHandle != null)
		{
			VddkHelper.closeLibrary(vddkHandle);
			vddkHandle = null;
		}
	}

	public boolean isVddkUsable()
	{
		// Reports only the enabled flag; host support and licensing are not consulted here.
		if(isVddkEnabled())
			return true;

		return false;
	}

	public boolean isUnsupportedVddkError(String afDisplayName)
	{
		// An exact, case-sensitive match against seven fixed failure texts.
		return "VDDK not support (VM hardware version)".equals(afDisplayName) || "VDDK not support (OS)".equals(afDisplayName) || "VDDK not support (Server version)".equals(afDisplayName)
				|| "VDDK not support (Server license)".equals(afDisplayName) || "Change tracking option is not enabled (VDDK)".equals(afDisplayName)
				|| "VDDK not support (VM virtual device)".equals(afDisplayName) || "VDDK not support (VM raw disk)".equals(afDisplayName);
	}

	public boolean supportsDeltaTracking()
	{
		return true;
	}

	public String buildConfirmMessage(String prompt1, String prompt2, String prompt3, boolean requiresShutdown, boolean requiresRemoveSnap)
	{
		// Lays out prompt1, a blank line, prompt2, optional bullet lines for shutdown and snapshot
		// removal, another blank line, then prompt3, all joined with CRLF. Each piece is
		// translated.
		String msg = vcHelper.translate(prompt1);
		msg += "\r\n\r\n" + vcHelper.translate(prompt2);
		if(requiresShutdown)
			msg += "\r\n - " + vcHelper.translate("VM will be powered off.");
		if(requiresRemoveSnap)
			msg += "\r\n - " + vcHelper.translate("All existing snapshots will be removed.");
		msg += "\r\n\r\n" + vcHelper.translate(prompt3);

		return msg;
	}

	public boolean prepareVddkSnapshot(BackupEntry backupEntry, boolean requiresShutdown, boolean requiresRemoveSnap, boolean hasContentChange, String snapName, String snapDesc)
	{
		// Entries that are not VDDK handles pass without any check.
		if(!(backupEntry instanceof VddkVirtualMachine))
			return true;

		VddkVirtualMachine vmObj = (VddkVirtualMachine)backupEntry;
		logVddk("checkVddkSupport : " + vmObj.getDisplayName());
		try
		{
			vmObj.checkVddkRequirements(requiresShutdown, requiresRemoveSnap);
			// Without a content change or a snapshot name, the requirement check alone decides the
			// result.
			if(!hasContentChange || snapName == null)
				return true;

			//check disk info if snapshot is created
			try
			{
				// A temporary snapshot is taken as a backup snapshot, so it is not quiesced. Its
				// failure skips the finally below, so no removal is attempted.
				createSnapshot(vmObj, snapName, snapDesc, true);
			}
			catch(Exception e)
			{
				throw new VddkException("Fail to take snapshot (VDDK)", e);
			}

			try
			{
				// Only normal disks are verified, in child order, and the first
				// VddkFailureException stops the loop.
				for(BackupEntry item : (Collection<BackupEntry>)backupEntry.getChildren())
				{
					if(item.getDiskType() == DiskType.NormalDisc)
						((DiskInfo)item).verifyVddkSupport();
				}
			}
			catch(VddkFailureException ve)
			{
				String prompt1 = "VM changed block tracking data for VDDK mode is corrupted.";
				String prompt2 = "Select 'Yes' to fix the error.";
				String prompt3 = "Select 'No' to fix the error manually";
				String msg = buildConfirmMessage(prompt1, prompt2, prompt3, true, true);
				String userAction = vcHelper.logWithParams(vmObj.getDisplayName(), vmObj.getVmPath(), null, "yesno", vcHelper.translate("Virtual Machine Message"), msg, null, 0, false);
				// The user must answer yes twice, the second time to the warning that previous
				// snapshots cannot be recovered. Any other answer marks the error handled and
				// fails the preparation.
				if(userAction != null && "yes".equals(userAction))
				{
					msg = vcHelper.translate("There is NO way to recover all previous snapshots of VM. Continue?");
					userAction = vcHelper.logWithParams(vmObj.getDisplayName(), vmObj.getVmPath(), null, "yesno", vcHelper.translate("Virtual Machine Message"), msg, null, 0, true);
				}
				if(userAction != null && "yes".equals(userAction))
				{
					try
					{
						// Turning change tracking off and then on again resets the tracking data
						// reported as corrupted.
						vmObj.setChangeTracking(false);
						vmObj.setChangeTracking(true);
					}
					catch(Exception e)
					{
						throw new VddkException("Enable VM change tracking option failed", e);
					}
				}
				else
				{
					vcHelper.setHandled(true);
					throw new VddkException("Fail to generate delta info (VDDK)");
				}
			}
			finally
			{
				// Once the snapshot exists, it is always removed, whether disk verification
				// succeeded, was repaired, or failed.
				removeSnapshot(vmObj, snapName);
			}
		}
		catch(Exception e)
		{
			// A failure already shown to the user only resets the handled flag; any other failure
			// is logged as a fault when a listener is set. Both paths return false.
			if(vcHelper.isHandled())
				vcHelper.setHandled(false);
			else if(vcHelper.getListener() != null)
				vcHelper.logFault(e, "fault", vmObj.getDisplayName(), vmObj.getVmPath(), null);

			return false;
		}

		return true;
	}

	@Override
	public InputStream openInput(String diskPath)
	{
		// A registered VDDK input for the same disk path is returned instead of opening a new
		// stream; the first match wins.
		for(VddkInputStream input : (ArrayList<VddkInputStream>)vddkInputs)
		{
			if(input.getDiskPath().equals(diskPath))
				return input;
		}

		return super.openInput(diskPath);
	}

	@Override
	public OutputStream openVddkOutput(String diskPath, long offset) throws IOException
	{
		// Reuses a registered VDDK output with the same path, ignoring the offset argument;
		// otherwise the base class opens one at that offset.
		for(VddkOutputStream output : (ArrayList<VddkOutputStream>)vddkOutputs)
		{
			if(output.getPath().equals(diskPath))
				return output;
		}

		return super.openVddkOutput(diskPath, offset);
	}

	public void addVddkInput(VddkInputStream inStream)
	{
		// Streams are registered only while isVddkReady holds; otherwise the call is ignored.
		if(isVddkReady())
			vddkInputs.add(inStream);
	}

	public void addVddkOutput(VddkOutputStream output)
	{
		if(isVddkReady())
			vddkOutputs.add(output);
	}

	public boolean finishInputs()
	{
		// Returns false, leaving the list intact, while any registered input is still open. The
		// list is cleared only when all are closed, and an empty list returns true.
		if(vddkInputs.size() > 0)
		{
			for(VddkInputStream input : (ArrayList<VddkInputStream>)vddkInputs)
			{
				if(!input.isClosed())
					return false;
			}
			vddkInputs.clear();
		}
		return true;

	}

	public boolean finishOutputs()
	{
		// Mirrors finishInputs for outputs: any open stream returns false and keeps the list, and
		// the list is cleared only once every stream is closed.
		if(vddkOutputs.size() > 0)
		{
			for(VddkOutputStream output : (ArrayList<VddkOutputStream>)vddkOutputs)
			{
				if(!output.isClosed())
					return false;
			}
			vddkOutputs.clear();
		}
		return true;
	}
}
