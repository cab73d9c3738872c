/*
 * Provides the vCenter side of VM backup: datastore file operations with retry wrappers and HTTP
 * copy streams, checks on where a VM may be placed, a custom field that marks a running job, and
 * batched creation and removal of snapshots. initInstance must run first, because it builds the
 * VCenterInventory helper that many methods use for logging and inventory lookups. It also sets
 * the connected flag that switches path and UUID handling. Copy streams opened through
 * getOutputStream gather in a shared list until clearCopyStreams, and the progress and failure
 * queries read that list by index. The snapshot methods poll vSphere tasks in rounds until every
 * VM's task has finished or dropped out.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.backup.ObjectType;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.BackupSetListener;
import com.ixdaria.afc.util.LogFormatter;
import com.ixdaria.afc.util.Sleeper;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.CustomFieldDef;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.mo.CustomFieldsManager;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreBrowser;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.OptionManager;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import lombok.SneakyThrows;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class VMHostVCenter extends VMHostVSphere
{
	/**
	 * Stored by bindListener and handed to the helper only when initInstance runs, so a listener
	 * bound afterwards does not reach the helper.
	 */
	private BackupSetListener eventListener;

	private VCenterInventory helper;

	private boolean isConnected = true;

	/**
	 * Cached definition of the job marker field, whose name is the shared prefix followed by a
	 * timestamp; null until it is found or created.
	 */
	private CustomFieldDef getRunTimeJobAliveField = null;

	/**
	 * Holds every CopyStream opened by openCopyStream in opening order, so an index in the
	 * progress methods means the n-th stream opened; emptied only by clearCopyStreams.
	 */
	private ArrayList copyStreams = new ArrayList();

	private PrintWriter outWriter = null;

	private PrintWriter errWriter = null;

	/**
	 * Deadline in epoch milliseconds for retrying snapshots in the current batch; 0 means unset,
	 * and createSnapshots resets it before each batch.
	 */
	private long snapshotEndTime = 0;

	/**
	 * Checked by containsIllegalChar against VM names; any one of these substrings makes the name
	 * invalid.
	 */
	public static final String[] illegalNameChars = { ":", "#", "*", "=", "|", "?", "{", "}", "\\", "/", "\"" };

	VMHostVCenter(String url, String password, String username, String domain, BackupSetEvent bsEvent, BackupSetContext bsContext)
	{
		super(url, password, username, domain, "", bsEvent, bsContext);
	}

	// Initialize VM Host VCenter instance
	@Override
	protected void initInstance()
	{
		initConnection();

		this.helper = VCenterInventory.create(this);
		this.helper.setEventListener(eventListener);

		// Log vCenter VM backup connection string
		AboutInfo about = serviceInstance.getAboutInfo();
		String urlToLog = about.getName() + " " + about.getVersion();
		logMessage("Connecting to " + urlToLog);

		// The logged name and version string also decides isConnected, which chooses vCenter-style
		// paths and UUIDs elsewhere in this class.
		isConnected = VCenterConnector.isSupportedVersion(urlToLog);
	}

	@Override
	public void close()
	{
		closeConnection();
	}

	@Override
	protected void bindListener(String host, String url, BackupSetListener listener)
	{
		this.eventListener = listener;
	}

	public boolean isConnected()
	{
		return this.isConnected;
	}

	public void clearCopyStreams()
	{
		this.copyStreams.clear();
	}

	/**
	 * Counts streams not yet finished and stays true while fewer than three remain: two open
	 * streams give true, three give false, and an empty list gives true.
	 */
	public boolean hasFewFailures()
	{
		int iCnt = 0;
		for (int i = 0; i < this.copyStreams.size(); i++)
		{
			CopyStream stream = (CopyStream) this.copyStreams.get(i);
			if (!stream.isFinished())
				iCnt++;
		}
		return iCnt < 3;
	}

	/**
	 * Gives the position of the first unfinished stream in opening order, or -1 when every stream
	 * is finished or the list is empty.
	 */
	public int firstFailedIndex()
	{
		for (int i = 0; i < this.copyStreams.size(); i++)
		{
			CopyStream stream = (CopyStream) this.copyStreams.get(i);
			if (!stream.isFinished())
				return i;
		}
		return -1;
	}

	public String getCopyPath(int index)
	{
		// Out-of-range indexes, including -1 from firstFailedIndex, yield null.
		String sResult = null;

		if (index >= 0 && index < this.copyStreams.size())
		{
			CopyStream stream = (CopyStream) this.copyStreams.get(index);
			sResult = stream.getPath();
		}

		return sResult;
	}

	public int getCopyProgress(int index)
	{
		// Reports 100 for a finished stream, an out-of-range index or an unknown total size.
		int iResult = 100;

		if (index >= 0 && index < this.copyStreams.size())
		{
			CopyStream stream = (CopyStream) this.copyStreams.get(index);
			if (stream.isFinished())
				return iResult;

			if (stream.getTotalBytes() > 0)
				iResult = (int) (stream.getBytesCopied() * 100L / stream.getTotalBytes());
		}

		return iResult;
	}

	@SneakyThrows
	protected OutputStream openCopyStream(String path, long size)
	{
		OutputStream output = null;
		CopyStream copyStream = null;
		HttpURLConnection connection = null;

		try
		{
			// Create a url connection to vCenter server
			connection = openHttpConnection(getUrl(path), userName, password);

			output = connection.getOutputStream();

			// Create copy stream and add for file copy task
			copyStream = new CopyStream(connection, output, copyMonitor, size, getDatastorePath(path));
			// Registered before returning so that the progress queries can track it; from here on
			// the CopyStream holds the connection.
			this.copyStreams.add(copyStream);

			return copyStream;
		}
		catch (FileNotFoundException e)
		{
			// Rethrown with the path in the message and without the original cause, unlike the
			// general IO case below.
			throw new FileNotFoundException("File \"" + path + "\" does not exist");
		}
		catch (IOException e)
		{
			throw (IOException) (new IOException(
					"Cannot remotely copy file from hypervisor (code 9205). File: " + path)).initCause(e);
		}
		finally
		{
			// Disconnects only when opening failed before a CopyStream took over the connection; a
			// returned stream keeps it open.
			if (copyStream == null && connection != null)
				connection.disconnect();
		}
	}

	@Override
	public OutputStream getOutputStream(String path, long size)
	{
		if (debugMode)
			System.out.println(LogFormatter.getLogPrefix() + "[VMHostVCenter.getOutputStream]"
					+ " sPath=" + path
					+ " lSize=" + size);

		// Because isSshFallbackAllowed returns false in this class, this always opens an HTTP copy
		// stream here.
		return !isSshFallbackAllowed() ? openCopyStream(path, size) : null;
	}

	/**
	 * Disallow the SSH fallback mechanism during VM backup
	 */
	@Override
	protected boolean isSshFallbackAllowed()
	{
		return false;
	}

	@Override
	protected boolean shouldRetry(String sPath, String sFuncName, Exception ex)
	{
		// Logs the failure with the calling function and class name; returning false tells the
		// caller not to retry.
		helper.logFault(ex, "accessFail", sPath, sPath, new String[] { sFuncName, getClass().getName() });

		return false;
	}

	@Override
	public long getSize(String path)
	{
		// Tries up to five times with no pause, treating a size of 0 as failure. Success on the
		// third try leaves iRetry at 3 and skips the log, while five zeros log accessFail and
		// return 0.
		long lSize = 0;
		int iRetry = 5;

		while (iRetry > 0)
		{
			lSize = super.getSize(path);
			if (lSize != 0)
				break;

			logMessage("getSize (" + iRetry + ")");
			iRetry--;
		}

		if (iRetry == 0)
			helper.logInfo("accessFail", path, null, null, new String[] { "getSize" });

		return lSize;
	}

	@Override
	public long getLastModified(String path)
	{
		// Same five-try pattern as getSize, with 0 again taken as the failure value.
		long lLastModified = 0;
		int iRetry = 5;

		while (iRetry > 0)
		{
			lLastModified = super.getLastModified(path);
			if (lLastModified != 0)
				break;

			logMessage("getLastModified (" + iRetry + ")");
			iRetry--;
		}

		if (iRetry == 0)
			helper.logInfo("accessFail", path, null, null, new String[] { "getLastModified" });

		return lLastModified;
	}

	@Override
	public boolean exists(String sFile)
	{
		// exists throws once all five attempts fail; checkExists uses silent mode and returns
		// false instead.
		return existsWithRetry(sFile, false);
	}

	@Override
	public boolean checkExists(String sFile)
	{
		return existsWithRetry(sFile, true);
	}

	@SneakyThrows
	public boolean existsWithRetry(String sFile, boolean isSilent)
	{
		boolean isFileExist = false;
		int iRetry = 5;
		Exception exception = null;

		while (iRetry > 0)
		{
			// Only an exception causes a retry; a plain false answer ends the loop at once.
			try
			{
				isFileExist = super.exists(sFile);
				break;
			}
			catch (Exception ex)
			{
				exception = ex;
			}

			logMessage("exists (" + iRetry + ")");
			iRetry--;
		}

		if (iRetry == 0 && !isSilent)
		{
			helper.logInfo("accessFail", sFile, null, null, new String[] { "exists" });
			// Carries the message of the last exception caught, or an empty message if none was
			// kept.
			throw new ConfigException((exception != null ? exception.getMessage() : ""));
		}

		return isFileExist;
	}

	@Override
	@SneakyThrows
	public boolean mkdirs(String sDir)
	{
		// Returns on the first call that does not throw, whatever it answers; five throwing calls
		// always log and raise a ConfigException, since there is no silent mode.
		boolean isFolderCreated = false;
		int iRetry = 5;
		Exception exception = null;

		while (iRetry > 0)
		{
			try
			{
				isFolderCreated = super.mkdirs(sDir);
				return isFolderCreated;
			}
			catch (Exception ex)
			{
				exception = ex;
			}

			logMessage("mkdirs (" + iRetry + ")");
			iRetry--;
		}

		helper.logInfo("accessFail", sDir, null, null, new String[] { "mkdirs" });
		throw new ConfigException((exception != null ? exception.getMessage() : ""));
	}

	@Override
	@SneakyThrows
	public void deleteFile(String sFile)
	{
		// Retries only on exceptions, for up to five calls; a clean call breaks with iRetry above
		// 0, so the report below runs only after all five throw.
		int iRetry = 5;
		Exception exception = null;

		while (iRetry > 0)
		{
			try
			{
				super.deleteFile(sFile);
				break;
			}
			catch (Exception ex)
			{
				exception = ex;
			}

			logMessage("deleteFile (" + iRetry + ")");
			iRetry--;
		}

		if (iRetry == 0)
		{
			helper.logInfo("accessFail", sFile, null, null, new String[] { "deleteFile" });
			throw new ConfigException((exception != null ? exception.getMessage() : ""));
		}
	}

	@SneakyThrows
	protected boolean execSshCommand(String command)
	{
		// No command is run: the argument is treated as a datastore folder path and searched with
		// the datastore browser. The result is true when the search finds no files and false when
		// it finds some.
		if (debugMode)
			System.out.println(LogFormatter.getLogPrefix() + "[VMHostVCenter.isEmptyDatastoreFolder]"
					+ " sDir=" + command);

		String sDatastorePath = getDatastorePath(command);
		Datastore datastore = getDatastore(sDatastorePath);

		if (datastore != null)
		{
			HostDatastoreBrowser browser = datastore.getBrowser();
	        try
	        {
	        	Task tsk = browser.searchDatastore_Task(getDatastorePath(command), null);
	        	// Blocks until the search task ends so that its result can be read.
	        	waitForTask(tsk);

	            TaskInfo tskInfo = tsk.getTaskInfo();
	            Object result = tskInfo.getResult(); // HostDatastoreBrowserSearchResults

	            if (result instanceof HostDatastoreBrowserSearchResults)
	            {
	            	FileInfo[] files = ((HostDatastoreBrowserSearchResults) result).getFile();
	            	return (files == null || files.length == 0);
	            }
	        }
			catch (Exception ex)
			{
				ex.getMessage();
			}
		}

		// Reached when no datastore matches, the result has an unexpected type, or a step threw;
		// this exception makes checkEmptyDatastoreFolder try again.
		throw new ConfigException("Error during folder exist check from " + sDatastorePath);
	}

	public boolean checkEmptyDatastoreFolder(String sFolder)
	{
		// Starts true, which is also the answer returned when all five attempts throw.
		boolean isEmptyFolder = true;
		int iRetry = 5;

		while (iRetry > 0)
		{
			try
			{
				// A completed search ends the loop with its answer; a thrown exception moves on to
				// the next of five attempts, with no pause between them.
				isEmptyFolder = execSshCommand(sFolder);
				break;
			}
			catch (Exception ex)
			{
			}

			logMessage("notExists (" + iRetry + ")");
			iRetry--;
		}

		return isEmptyFolder;
	}

	@Override
	public String toDatastorePath(String path)
	{
		String sPath = path;

		if (isConnected())
		{
			if (sPath.startsWith("/vmfs"))
				sPath = "ds://" + sPath;
		}

		return sPath;
	}

	public String fromDatastorePath(String path)
	{
		String sPath = path;

		if (isConnected())
		{
			if (sPath.startsWith("ds:///vmfs"))
				sPath = sPath.substring("ds://".length());
		}

		return sPath;
	}

	@Override
	protected String getDatacenterPath(Datacenter datacenter)
	{
		return helper.getInventoryPath(datacenter, false);
	}

	public void clearCaches()
	{
		entityCache.clear();
		pathCache.clear();

		reload();
	}

	public String getVmUuid(VirtualMachine vm)
	{
		String uuid = "";

		try
		{
			// Connected vCenters give the instance UUID and others the config UUID; any failure,
			// such as a missing config, leaves the empty string.
			if (isConnected())
				uuid = vm.getConfig().getInstanceUuid();
			else
				uuid = vm.getConfig().getUuid();
		}
		catch (Exception ex)
		{
		}

		return uuid;
	}

	public Collection listVCenters()
	{
		Collection vcenters = new ArrayList();

		try
		{
			ConfigSource config = ConfigSource.create();
			OptionManager optman = getServiceInstance().getOptionManager();

			if (optman != null)
			{
				OptionValue[] values = optman.getSetting();

				if (values != null)
				{
					for (OptionValue value : values)
					{
						// Only this setting is read; when it is absent, setInstanceName is never
						// called.
						if (value.getKey().equals("VirtualCenter.InstanceName"))
							config.setInstanceName(value.getValue().toString());
					}
				}
			}

			// The inventory root folder becomes the single node of the result.
			vcenters.add(FolderNode.create(helper, helper.getServiceInstance().getRootFolder(), config,
					FolderType.RootFolder, false));
		}
		catch (Exception ex)
		{
			helper.logFault(ex, "fault", "vCenter", null, new String[] { "listVSphere" });
		}

		// Returns null instead of an empty collection when building the node failed.
		return (vcenters.size() > 0) ? vcenters : null;
	}

	public VMHostBrowser newBrowser()
	{
		return new VMHostBrowser(this, helper);
	}

	private boolean containsIllegalChar(String sCheck)
	{
		for (String ch : illegalNameChars)
		{
			if (sCheck.contains(ch))
				return true;
		}

		return false;
	}

	public String getDatastoreVmPath(String vmName, Datastore target)
	{
		// Joins the datastore root for the datastore's name with the VM name; validateVmLocation
		// checks that this folder is empty.
		return getDatastoreRoot(helper.getEntityName(target)) + vmName;
	}

	/**
	 * Checks run in a fixed order and the first failure decides the result: folder type, resource
	 * pool type and datacenter, datastore type and datacenter, name characters, an empty datastore
	 * folder, then an existing inventory entry. Any exception yields InValid.
	 */
	public VMLocationResult validateVmLocation(String vmName, ManagedEntity vmFolder, ManagedEntity resPool,
	                                           ManagedEntity datastore, boolean noResourcePool)
	{
		try
		{
			Folder folder = null;
			ResourcePool resourcePool = null;
			VirtualApp vApp = null;
			String vmSubPath = "";

			if (vmFolder instanceof Datacenter)
				folder = ((Datacenter) vmFolder).getVmFolder();
			else if (vmFolder instanceof Folder)
				folder = (Folder) vmFolder;
			else
				return VMLocationResult.InValidLocation;

			// Datacenters are compared by managed object reference value, so the pool and the
			// datastore must sit in the folder's datacenter.
			String datacenter = helper.getDatacenter(folder).getMOR().getVal();

			if (!noResourcePool)
			{
				if (resPool instanceof ResourcePool)
				{
					resourcePool = (ResourcePool) resPool;
					if (!helper.getDatacenter(resourcePool).getMOR().getVal().equals(datacenter))
						return VMLocationResult.InValidTargets;
				}
				else
				{
					return VMLocationResult.InValidResPool;
				}
			}

			if (datastore instanceof Datastore)
			{
				if (!helper.getDatacenter((Datastore) datastore).getMOR().getVal().equals(datacenter))
					return VMLocationResult.InValidTargets;
			}
			else
			{
				return VMLocationResult.InValidDatastore;
			}

			// Checked on the raw name, before toPlainPath changes it.
			if (containsIllegalChar(vmName))
				return VMLocationResult.InValidName;

			vmName = toPlainPath(vmName);

			// Validate datastore
			if (!checkEmptyDatastoreFolder(getDatastoreVmPath(vmName, (Datastore) datastore)))
				return VMLocationResult.VmExistsInDatastore;

			vmName += getPathSeparator();

			String location_folder_path = null;
			String location_respool_path = null;

			if (folder != null)
			{
				location_folder_path = helper.getInventoryPath(folder, false) + vmName;
			}

			if (resourcePool != null && !noResourcePool)
			{
				vApp = helper.getVirtualApp(resourcePool);
				location_respool_path = helper.getInventoryPath(resourcePool, false) + vmName;
			}

			// A pool that belongs to a vApp is checked by its pool path; otherwise the folder path
			// decides.
			if (vApp != null)
			{
				// Validate for resource pool/vapp location
				if (helper.findEntityByPath(location_respool_path) != null)
				{
					return VMLocationResult.VmExistsInResPool;
				}
			}
			else
			{
				// Validate for folder location
				if (helper.findEntityByPath(location_folder_path) != null)
					return VMLocationResult.VmExistsInLocation;
			}
		}
		catch (Exception e)
		{
			return VMLocationResult.InValid;
		}

		return VMLocationResult.Valid;
	}

	/**
	 * Scans the custom field definitions for a name that starts with the marker prefix. With clear
	 * false a cached definition is kept, while clear true reads the server again so that a rename
	 * made elsewhere is seen.
	 */
	private void loadJobAliveField(boolean clear)
	{
		if (getRunTimeJobAliveField == null || clear)
		{
			try
			{
				CustomFieldsManager fmngr = getServiceInstance().getCustomFieldsManager();
				CustomFieldDef[] fields = fmngr.getField();
				if (fields != null)
				{
					for (int i = 0; i < fields.length; i++)
					{
						if (fields[i].getName().startsWith("__customAtt_for_running__"))
						{
							getRunTimeJobAliveField = fields[i];
							break;
						}
					}
				}
			}
			catch (Exception ex)
			{
				helper.logFault(ex, "fault", "none", null, new String[] { "getRunTimeJobAliveField" });
			}
		}
	}

	public boolean updateJobAliveField(long currentTime)
	{
		boolean bResult = false;

		try
		{
			CustomFieldsManager fmngr = getServiceInstance().getCustomFieldsManager();

			loadJobAliveField(false);

			if (getRunTimeJobAliveField != null)
			{
				// Renaming stamps the field with the current time, for example from
				// __customAtt_for_running__1000 to __customAtt_for_running__2000, which
				// waitForJobAliveField detects as a change.
				fmngr.renameCustomFieldDef(getRunTimeJobAliveField.getKey(), "__customAtt_for_running__" + currentTime);
			}
			else
			{
				// No field exists yet, so it is created with the stamped name and cached.
				getRunTimeJobAliveField = fmngr.addCustomFieldDef("__customAtt_for_running__" + currentTime, null, null,
						null);
			}

			bResult = true;
		}
		catch (Exception ex)
		{
			helper.logFault(ex, "fault", "none", null, new String[] { "updateRunTimeJobAliveField" });
		}

		return bResult;
	}

	/**
	 * Reads the field name, sleeps iWaitTime ms and reads it again. A changed name means the field
	 * was renamed during the wait, so false is returned; an unchanged or absent field returns true
	 * and sets the helper context to the prefix.
	 */
	public boolean waitForJobAliveField(int iWaitTime)
	{
		loadJobAliveField(true);

		if (getRunTimeJobAliveField != null)
		{
			String savedValue = getRunTimeJobAliveField.getName();
			try
			{
				Thread.sleep(iWaitTime);
			}
			catch (Exception ex)
			{
				//Ignore
			}

			loadJobAliveField(true);
			if (!getRunTimeJobAliveField.getName().equals(savedValue))
				return false;
		}

		helper.setContext("__customAtt_for_running__");
		return true;
	}

	public boolean removeJobAliveField()
	{
		if (getRunTimeJobAliveField != null)
		{
			try
			{
				CustomFieldsManager fmngr = getServiceInstance().getCustomFieldsManager();

				fmngr.removeCustomFieldDef(getRunTimeJobAliveField.getKey());
			}
			catch (Exception ex)
			{
				helper.logFault(ex, "fault", "none", null, new String[] { "removeRunTimeJobAliveField" });
				return false;
			}
		}

		// Cleared only after a successful removal or when nothing was cached; a failed removal
		// returns early and keeps the definition.
		getRunTimeJobAliveField = null;
		helper.setContext(null);

		return true;
	}

	public String appendVmFileSuffix(String fileName)
	{
		return fileName + ManagedEntityConfig.getFileSuffix();
	}

	public void renameEntity(ManagedEntityConfig entity, String newName)
	{
		// The key is read before and after the name change so that the helper can map the old key
		// to the new one.
		String keyOld = entity.getEntityKey();

		entity.setDisplayName(newName);

		String keyNew = entity.getEntityKey();

		helper.addNameRule(keyOld, keyNew);
	}

	public String getNormalizedId(ManagedEntityConfig entity)
	{
		String id = entity.getEntityId();

		return normalizePath(id);
	}

	public String normalizePath(String id)
	{
		return VCenterInventory.urlDecode(id);
	}

	public String getEntityPath(String id, ManagedEntity parent)
	{
		return helper.resolveInventoryPath(id, parent);
	}

	public String toPlainPath(String path)
	{
		return helper.sanitizeName(path);
	}

	public String getPathSeparator()
	{
		// vCenter inventory path use forward slash as separator
		return "/";
	}

	public ManagedEntityConfig findVm(String inventoryPath)
	{
		try
		{
			// Any parse or lookup failure yields null.
			return ManagedEntityConfig.readFromString(helper, inventoryPath);
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	public boolean isEntityAccessible(ManagedEntity entity)
	{
		return helper.isKnownEntity(entity);
	}

	public void registerObserver(EntityObserver observer)
	{
		helper.setLogSink(observer);
	}

	@SneakyThrows
	private void takeSnapshot(SnapshotTask task, String name, String description, boolean dumpMemory, boolean quiesce)
	{
		if (task != null && task.getVmSource() != null)
		{
			VirtualMachine vm = task.getVmSource().getManagedEntity();

			if (debugMode)
				System.out.println(LogFormatter.getLogPrefix() + "[VMHostVCenter.takeSnapshot]"
						+ " vm=" + vm.getConfig().getFiles().getVmPathName()
						+ " snapshotName=" + name
						+ " description=" + description);

			// On TaskInProgress the task is left empty with a 30 s wait, so the next pass of
			// createSnapshots retries. The deadline is measured from the first attempt of the batch.
			long waitTime = 30000;						// wait 30 seconds
			// 3 * 60 * 60 * 1000 = 10,800,000 ms.
			long maxTime  = 3*60*60*1000l;				// max wait 3 hours

			if (snapshotEndTime == 0)
				snapshotEndTime = System.currentTimeMillis() + maxTime;
			long endTime = snapshotEndTime;

			try
			{
				try
				{
					task.setTask(vm.createSnapshot_Task(name, description, dumpMemory, quiesce));
					// A zero wait marks the task as started, so waitSnapshotTask waits on the
					// vSphere task instead of sleeping.
					task.setWaitMillis(0);
				}
				catch (TaskInProgress ex)
				{
					if (System.currentTimeMillis() > endTime)
						throw ex;

					// Another task is still running on the VM, retry after waiting
					task.setTask((Task) null);
					task.setWaitMillis(waitTime);
				}
			}
			catch (Exception e)
			{
				// Covers a TaskInProgress past the deadline and any other failure; createSnapshots
				// catches it and drops the task.
				String msg = "[VMHostVCenter.takeSnapshot]" +
						" Failed to create snapshot." +
						" " + describeError(e);

				throw new ConfigException(msg, e);
			}
		}
	}

	/**
	 * Returns true when nothing is left to retry: a null task, or a started vSphere task that has
	 * been waited on. With no vSphere task it sleeps the stored wait and returns false, so the
	 * task stays for the next round.
	 */
	private boolean waitSnapshotTask(SnapshotTask task)
	{
		if (task == null)
			return true;

		Task t = task.getTask();
		long waitTime = task.getWaitMillis();

		if (t != null)
		{
			waitForTask(t);
			return true;
		}

		if (waitTime > 0)
			(new Sleeper()).sleep(waitTime);

		return false;
	}

	/**
	 * Starts removal of a snapshot named name in the VM's snapshot tree; returns false, with
	 * nothing started, when the VM has no snapshot info or no match.
	 */
	private boolean removeSnapshot(SnapshotTask task, String name)
	{
		if (task != null && task.getVmSource() != null)
		{
			VirtualMachine vm = task.getVmSource().getManagedEntity();

			if (debugMode)
				System.out.println(LogFormatter.getLogPrefix() + "[VMHostVCenter.removeSnapshot]"
						+ " vm=" + vm.getConfig().getFiles().getVmPathName()
						+ " snapshotName=" + name);

			VirtualMachineSnapshotInfo snap = vm.getSnapshot();
			if (snap == null)
				return false;

			Task t = findAndRemoveSnapshot(snap.getRootSnapshotList(), name);

			task.setTask(t);

			return t != null;
		}

		return false;
	}

	/**
	 * A ConfigException from the wait is logged and clears the task, so the caller drops it.
	 */
	private void waitRemoveSnapshot(SnapshotTask task)
	{
		if (task == null)
			return;

		Task t = task.getTask();

		if (t != null)
		{
			try
			{
				waitForTask(t);
			}
			catch (Exception ex)
			{
				// only a ConfigException is handled here
				if (!(ex instanceof ConfigException))
					throw ex;

				helper.logFault(ex, "fault", task.getName(), null, new String[] { "removeSnapshot" });
				task.setTask((Task) null);
			}
		}
	}

	/**
	 * Works in rounds. Each round starts a snapshot for every live task, deleting any old snapshot
	 * of the same name, then waits or sleeps for each task. Tasks become null when finished or
	 * failed, the loop stops after a round that found none live, and the method always returns
	 * true.
	 */
	public boolean createSnapshots(VmSource[] vms, String name, String description, boolean dumpMemory, boolean quiesce)
	{
		if (vms == null)
			return true;

		ArrayList tasks = new ArrayList();
		ArrayList failed = new ArrayList();

		for (VmSource src : vms)
		{
			// Sources without a managed entity get no task and are never logged.
			if (src.getManagedEntity() != null)
				tasks.add(new SnapshotTask(this, src, null, 0));
		}

		String target = null;
		// A single VM is named in the start log; with several, target stays null.
		if (tasks.size() == 1)
			target = ((SnapshotTask) tasks.get(0)).getName();

		helper.logInfo("snapshotCreate", target, null, null, null);

		// Resets the shared deadline so that takeSnapshot starts a new three-hour window for this
		// batch.
		snapshotEndTime = 0;

		// Take snapshots
		for (;;)
		{
			SnapshotTask task = null;
			int iCount = 0;

			for (int i = 0; i < tasks.size(); i++)
			{
				task = (SnapshotTask) tasks.get(i);

				if (task != null)
				{
					try
					{
						iCount++; /* task still alive */

						if (hasSnapshot(task.getVmSource().getManagedEntity(), name))
							deleteSnapshot(task.getVmSource().getManagedEntity(), name);

						// Set before the snapshot call; the final loop logs dirty sources as done
						// and synced non-dirty ones as skipped.
						task.getVmSource().setDirty(true);
						takeSnapshot(task, name, description, dumpMemory, quiesce);
					}
					catch (Exception ex)
					{
						// The failed list collects every task that left the loop, finished or not;
						// the flags on each source decide how it is reported.
						failed.add(task);
						task.getVmSource().markSynced(true);
						task.setError(ex.getMessage());

						// do not consider this task anymore!
						tasks.set(i, null);
					}
				}
			}

			for (int i = 0; i < tasks.size(); i++)
			{
				task = (SnapshotTask) tasks.get(i);

				if (task != null)
				{
					try
					{
						if (waitSnapshotTask(task))
						{
							failed.add(task);

							// do not consider this task anymore!
							tasks.set(i, null);
						}
					}
					catch (Exception ex)
					{
						failed.add(task);
						task.getVmSource().markSynced(true);
						task.setError(ex.getMessage());

						// do not consider this task anymore!
						tasks.set(i, null);
					}
				}
			}

			// iCount counts tasks live at the start of the round, so one further round runs after
			// the last task leaves and finds none.
			if (iCount == 0)
				break;
		}

		for (SnapshotTask task : (ArrayList<SnapshotTask>) failed)
		{
			if (task.getVmSource().isDirty())
			{
				helper.logInfo("snapshotCreateDone", task.getName(), task.getDescription(), null, null);
			}
			else if (task.getVmSource().isSynced())
			{
				String err = task.getErrorMessage();

				// An empty error message is logged without detail.
				if (err.length() <= 0)
					err = null;

				helper.logInfo("snapshotCreateSkip", task.getName(), task.getDescription(), null,
						(err == null ? null : new String[] { err }));
			}
		}

		(new Sleeper()).sleep(2000);

		return true;
	}

	/**
	 * Only sources marked dirty by createSnapshots are handled. A task stays in the loop while a
	 * snapshot with this name can still be found and removed, and leaves if a removal fails. It is logged as done
	 * once none is found.
	 */
	public void removeSnapshots(VmSource[] vms, String name)
	{
		if (vms == null)
			return;

		ArrayList tasks = new ArrayList();
		ArrayList dones = new ArrayList();

		for (VmSource src : vms)
		{
			if (src.getManagedEntity() != null)
			{
				if (src.isDirty())
					tasks.add(new SnapshotTask(this, src, null, 0));
			}
		}

		if (tasks.size() == 0)
			return;

		String target = null;
		if (tasks.size() == 1)
			target = ((SnapshotTask) tasks.get(0)).getName();

		helper.logInfo("snapshotRemove", target, null, null, null);

		// Remove snapshots
		for (;;)
		{
			SnapshotTask task = null;
			int iCount = 0;

			for (int i = 0; i < tasks.size(); i++)
			{
				task = (SnapshotTask) tasks.get(i);

				// false means no matching snapshot was found, so the task is finished and logged
				// as done at the end.
				if (task != null && !removeSnapshot(task, name))
				{
					/* failed to call removeSnapshot_Task method */
					dones.add(task);

					// do not consider this task anymore!
					tasks.set(i, null);
				}
			}

			// tasks.set replaces an element without changing the list size, so it is allowed
			// inside this for-each loop.
			for (SnapshotTask job : (ArrayList<SnapshotTask>) tasks)
			{
				if (job != null)
				{
					iCount++; /* task still alive */
					waitRemoveSnapshot(job);
					// A null task after the wait means the removal failed and was logged; the
					// source leaves without a done entry.
					if (job.getTask() == null)
						tasks.set(tasks.indexOf(job), null);
				}
			}

			if (iCount == 0)
				break;
		}

		for (SnapshotTask done : (ArrayList<SnapshotTask>) dones)
			helper.logInfo("snapshotRemoveDone", done.getName(), done.getDescription(), null, null);
	}

	protected VmSource rebindVm(VmSource source)
	{
		// Rebind the source entity according to the configuration key
		try
		{
			// A fresh config carries only the source's config key, which VmSource.create uses
			// together with the current entity.
			ConfigSource config = ConfigSource.create();
			config.setConfigKey(source.getConfigKey());

			return VmSource.create(helper, source.getManagedEntity(), config);
		}
		catch (Exception e)
		{
		}

		return null;
	}

	public Object resolveMovedVm(Object userObject)
	{
		if (userObject instanceof VmSource)
		{
			VmSource oldSrc = (VmSource) userObject;
			VmSource newSrc = rebindVm(oldSrc);

			// A failed rebind, or a source equal to the old one, yields null; a differing source
			// takes over the old state.
			if (newSrc != null && !oldSrc.equals(newSrc))
			{
				newSrc.copyStateFrom(oldSrc);
				return newSrc;
			}
		}

		return null;
	}

	public static String getVmFolderName()
	{
		return "VMs";
	}

	public static String getHiddenFolderName()
	{
		return ObjectType.VmHiddenFolder.toString();
	}

	public static String getVmHiddenPath()
	{
		return VCenterInventory.prefixWithTypeCode(getHiddenFolderName(), getVmFolderName());
	}

	private void logMessage(String message)
	{
		// Every retry and trace message goes through the helper at debug level with the class tag
		// prepended.
		helper.logDebug("[VMHostVCenter]" + message);
	}
}
