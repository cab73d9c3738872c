/*
 * Carries out file and virtual-machine operations on a vSphere host. It tries the vSphere API
 * first and falls back to shell commands over SSH or to a VmshClient. File methods resolve the
 * path to a datastore and then browse the parent folder or use the FileManager; when no datastore
 * matches or the API call fails, they run ls, stat, mkdir or rm on the physical path instead. VM
 * methods start server tasks and poll them with waitForTask, and a RestrictedVersion fault or a
 * failed wait hands the operation to hostOps. initInstance creates the SSH session and hostOps, so
 * it must run before any of these, and disconnect closes SSH after the parent connection.
 */
package com.ixdaria.vmhost;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.DebugLog;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.Sleeper;
import com.jscape.inet.ssh.SshException;
import com.vmware.vim25.FileFault;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.FileQuery;
import com.vmware.vim25.FileQueryFlags;
import com.vmware.vim25.FolderFileQuery;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.InsufficientResourcesFault;
import com.vmware.vim25.InvalidName;
import com.vmware.vim25.InvalidPowerState;
import com.vmware.vim25.InvalidState;
import com.vmware.vim25.NotSupported;
import com.vmware.vim25.RestrictedVersion;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.SnapshotFault;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.ToolsUnavailable;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.VmConfigFault;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreBrowser;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.StringTokenizer;

import lombok.SneakyThrows;

/**
 * State is per login: the SSH session, the host-ops client and the search spec are instance
 * fields, so one instance serves one host connection.
 */
class VSphereHost extends VmHostServer
{
	/**
	 * Shared by task polling and snapshot retry waits, and also passed to the host-ops client, so
	 * its sleep behaviour governs every wait in this class.
	 */
	private Sleeper sleeper = new Sleeper();

	/**
	 * Null until initInstance opens it; getOutputStream, disconnect and every SSH fallback
	 * dereference it.
	 */
	private SshSession sshSession = null;

	/**
	 * Chosen in initInstance by host type and used for the fallbacks after RestrictedVersion or a
	 * failed task wait.
	 */
	private VmshClient hostOps = null;

	/**
	 * Built once in the constructor and reused by getLastModified and getSize; exists passes null
	 * instead, so it asks the browser for no extra details.
	 */
	private HostDatastoreBrowserSearchSpec searchSpec = new HostDatastoreBrowserSearchSpec();

	VSphereHost(String sHostName, String sHostUser, String sHostPass, String sLoginHostName, String sLoginHostPass, BackupSetEvent event, HostType vmType)
	{
		super(sHostName, sHostUser, sHostPass, sLoginHostName, sLoginHostPass, event, vmType);

		// set us to use the initial search spec
		FileQueryFlags fileQuery = new FileQueryFlags();
		// Size and modification time are requested here so that the FileInfo entries read by
		// getSize and getLastModified carry those values.
		fileQuery.setFileSize(true);
		fileQuery.setModification(true);
		fileQuery.setFileOwner(true);
		fileQuery.setFileType(true);
		searchSpec.setDetails(fileQuery);
		// Querying both folder and plain file types lets a lookup match a directory name as well
		// as a file name in the parent listing.
		FileQuery[] fileQueryArray = { new FolderFileQuery(), new FileQuery() };
		searchSpec.setQuery(fileQueryArray);
		searchSpec.setSearchCaseInsensitive(true);
		searchSpec.setSortFoldersFirst(true);
		String[] filterArray = { "*.*" };
		searchSpec.setMatchPattern(filterArray);
	}

	/**
	 * The maintenance check runs over every HostSystem the inventory navigator finds, and it runs
	 * before any SSH session is opened, so a host in maintenance mode fails without an SSH login.
	 * A RemoteException from that search becomes a generic login failure, and an SshException is
	 * rewrapped as VmException with the original kept as its cause.
	 */
	@Override
	@SneakyThrows
	protected void initInstance()
	{
		super.initInstance();

		hostDescription += "(SSH:" + sshPort + ")";

		try
		{
			ManagedEntity[] entities = inventoryNavigator.searchManagedEntities("HostSystem");

			if(entities != null)
			{
				for(ManagedEntity entity : entities)
				{
					HostSystem host = (HostSystem)entity;

					// throw HostInMaintenanceException if the ESX host is in maintenance mode
					if(host.getRuntime().isInMaintenanceMode())
					{
						String sMessage = "VmWare host \"" + this.host + "\" is running in Maintenance mode.";
						throw new HostInMaintenanceException(sMessage);
					}
				}
			}

			sshSession = new SshSession(host, sshPort, user, password);

			// VM_ESX uses newVimsh and VM_ESXI uses newVimCmd; any other type aborts
			// initialisation, so past this point hostOps has been assigned by one of the two
			// factories.
			if(hostType == HostType.VM_ESX)
			{
				hostOps = VmshClient.newVimsh(sshSession, sleeper, hostDescription);
			}
			else if(hostType == HostType.VM_ESXI)
			{
				hostOps = VmshClient.newVimCmd(sshSession, sleeper, hostDescription);
			}
			else
			{
				String sMessage = "[VMHostVSphere.initInstance] Wrong VMHost type '" + hostType.toString() + "'";
				throw new VmException(sMessage);
			}
		}
		catch(RemoteException e)
		{
			throw new VmException("[VMHostVSphere.initInstance] Login failed.");
		}
		catch(SshException ex)
		{
			VmException ve = new VmException(ex.getMessage());
			ve.initCause(ex);
			throw ve;
		}
	}

	/**
	 * The SSH session is closed in the finally block so it is released even when the parent
	 * disconnect throws. If both fail, the IOException from the SSH close replaces the parent's
	 * exception, as Java finally semantics dictate.
	 */
	@Override
	@SneakyThrows
	public void disconnect()
	{
		try
		{
			super.disconnect();
		}
		finally
		{
			try
			{
				sshSession.disconnect();
			}
			catch(SshException ex)
			{
				IOException ioe = new IOException("[VMHostVSphere.close] Unable to close SSH connection");
				ioe.initCause(ex);
				throw ioe;
			}
		}
	}

	/**
	 * Lists the parent folder through the datastore browser and returns the modification time of
	 * the entry whose name equals the last component of the logical path. If no datastore matches,
	 * the entry is absent or the browse throws, it asks the host over SSH with stat instead. It
	 * returns 0 whenever the time cannot be determined, and downloadFile reads that 0 as unknown.
	 */
	@Override
	public long getLastModified(String sPath)
	{
		if(debug)
		{
			System.out.println(DebugLog.prefix() + "[VMHostVSphere.getLastModified] sPath=" + sPath);
		}

		String sCombinedPath = getLogicalPath(sPath);
		Datastore proxyDataStore = getDataStore(sCombinedPath);

		if(proxyDataStore != null)
		{
			HostDatastoreBrowser browser = proxyDataStore.getBrowser();

			try
			{
				Task queryTask = browser.searchDatastore_Task(getLogicalPath(FileOps.getParent(sPath)), searchSpec);
				waitForTask(queryTask);

				// The task result is read only after waitForTask returned normally; a result of
				// any other type skips to the SSH route.
				Object rawResult = queryTask.getTaskInfo().getResult();

				if(rawResult instanceof HostDatastoreBrowserSearchResults)
				{
					HostDatastoreBrowserSearchResults result = (HostDatastoreBrowserSearchResults)rawResult;

					for(FileInfo info : result.getFile())
					{
						String sPhysicalPath = info.getPath();

						if(sPhysicalPath.equals(FileOps.getName(sCombinedPath)))
						{
							return info.getModification().getTimeInMillis();
						}
					}
				}
			}
			catch(Exception e)
			{
				e.getMessage();
			}
		}

		String sRemotePath = getPhysicalPath(sPath);

		try
		{
			// stat -c %Y prints whole seconds, e.g. the output "12345\n" trims to 12345 and is
			// returned as 12345000 ms.
			String sFileMtime = execCommandViaSsh("stat -c %Y " + shellQuote(sRemotePath));

			if(sFileMtime == null)
			{
				return 0;
			}

			sFileMtime = sFileMtime.trim();

			if("".equals(sFileMtime))
			{
				return 0;
			}

			// time stamp is in millis. Hence multiply with 1000
			return Long.parseLong(sFileMtime) * 1000;
		}
		catch(VmException fe)
		{
			// SSH failures and output that is not a number both map to 0 instead of propagating,
			// so this fallback reports an unknown time rather than an error.
			return 0;
		}
		catch(NumberFormatException ne)
		{
			return 0;
		}
	}

	/**
	 * Streams the file over HTTPS from the host's /folder endpoint, addressed by the path inside
	 * the datastore plus the datacenter and datastore names as query parameters. A missing file
	 * surfaces as FileNotFoundException naming sPath, and every other IOException is wrapped with
	 * code 9205.
	 */
	@Override
	@SneakyThrows
	public InputStream getInputStream(String sPath)
	{
		if(debug)
		{
			System.out.println(DebugLog.prefix() + "[VMHostVSphere.getInputStream] sPath=" + sPath);
		}

		try
		{
			String sCombinedDiskPath = getLogicalPath(sPath);
			Datastore proxyDataStore = getDataStore(sCombinedDiskPath);

			if(proxyDataStore == null)
			{
				throw new IOException("No datastore matches " + sCombinedDiskPath);
			}

			Datacenter dc = getDataCenter(proxyDataStore);

			String dsName = proxyDataStore.getInfo().name;
			String dcName = dc.getName();
			// for example: [datastore1] folder/vm/vm-flat.vmdk
			String sPathInDS = sCombinedDiskPath.substring( sCombinedDiskPath.indexOf("]") + 2 );

			{
				// URLEncode all sub directory of sPathInDS
				String[] sSubNameAry = StringUtil.split(sPathInDS, "/");
				// Encoding each segment separately keeps the "/" separators literal. URLEncoder
				// turns spaces into "+", which is rewritten to "%20" because a plus in a URL path
				// is not read as a space, e.g. "my vm" becomes "my%20vm".
				for(int i = 0; i < sSubNameAry.length; i++)
				{
					sSubNameAry[i] = URLEncoder.encode(sSubNameAry[i], "UTF-8").replace("+", "%20");
				}
				sPathInDS = StringUtil.join(sSubNameAry, "/");
			}

			String sURL = "https://" + host + ":" + port + "/folder/"
				+ sPathInDS
				+ "?dcPath=" + URLEncoder.encode(dcName, "UTF-8")
				+ "&dsName=" + URLEncoder.encode(dsName, "UTF-8");
			HttpURLConnection con = openHttpConnection(sURL);
			// If opening the stream fails, the connection is disconnected here because nothing
			// else holds it yet; on success the connection is handed to DisconnectOnCloseStream
			// together with its stream.
			try
			{
				return new DisconnectOnCloseStream( con, con.getInputStream(), backupSetEvent );
			}
			catch(IOException e)
			{
				con.disconnect();
				throw e;
			}
		}
		catch(FileNotFoundException e)
		{
			// This handler must precede the IOException one, since FileNotFoundException is its
			// subclass; otherwise a missing file, which HttpURLConnection reports this way for a
			// 404 response, would get the generic 9205 message.
			throw new FileNotFoundException("File \"" + sPath + "\" does not exist");
		}
		catch(IOException ex)
		{
			IOException ioe = new IOException("Cannot remotely copy file from hypervisor (code 9205). File: " + sPath);
			ioe.initCause(ex);

			throw ioe;
		}
	}

	/**
	 * Copies the remote file to sLocalPath in 64 KiB chunks, then copies the remote modification
	 * time onto the local file. The output stream is closed before the input stream, both are
	 * closed even if the copy fails, and the timestamp step runs only after a successful copy.
	 */
	@Override
	@SneakyThrows
	public void downloadFile(String sRemotePath, String sLocalPath)
	{
		if(debug)
		{
			System.out.println(DebugLog.prefix() + "[VMHostVSphere.downloadFile] sRemotePath=" + sRemotePath + " sLocalPath="
				+ sLocalPath);
		}

		InputStream is = getInputStream(getPhysicalPath(sRemotePath));
		try
		{
			OutputStream os = FileOutputOpener.open(sLocalPath);
			try
			{
				byte[] bBuf = new byte[65536];
				int iLen = 0;

				while((iLen = is.read(bBuf)) != -1)
				{
					os.write(bBuf, 0, iLen);
				}
			}
			finally
			{
				os.close();
			}
		}
		finally
		{
			is.close();
		}

		long lFileMtime = getLastModified(sRemotePath);

		// Zero is the unknown value from getLastModified, so in that case the local file keeps the
		// time the copy gave it.
		if(lFileMtime != 0)
		{
			FileOps.setLastModified(new File(sLocalPath), lFileMtime);
		}
	}

	/**
	 * Looks for an entry named like the last path component in a browse of the parent folder, and
	 * a completed browse decides the answer. Only when no datastore matches, the browse throws or
	 * it returns another result type does it run ls over SSH, counting any output without "No such
	 * file or directory" as existing. A null SSH result is an error, not false.
	 */
	@Override
	@SneakyThrows
	public boolean exists(String sPath)
	{
		if(debug)
		{
			System.out.println(DebugLog.prefix() + "[VMHostVSphere.exists] sPath=" + sPath);
		}

		String sCombinedPath = getLogicalPath(sPath);
		Datastore proxyDataStore = getDataStore(sCombinedPath);

		if(proxyDataStore != null)
		{
			HostDatastoreBrowser browser = proxyDataStore.getBrowser();

			try
			{
				// A null spec asks the browser for its default listing; only the entry names are
				// compared here.
				Task queryTask = browser.searchDatastore_Task(getLogicalPath(FileOps.getParent(sPath)), null);
				waitForTask(queryTask);

				Object rawResult = queryTask.getTaskInfo().getResult();

				if(rawResult instanceof HostDatastoreBrowserSearchResults)
				{
					HostDatastoreBrowserSearchResults result = (HostDatastoreBrowserSearchResults)rawResult;
					FileInfo[] fileInfoAry = result.getFile();

					for(FileInfo info : fileInfoAry)
					{
						if(info.getPath().equals(FileOps.getName(sPath)))
						{
							if(debug)
							{
								System.out.println(DebugLog.prefix() + "[VMHostVSphere.exists] true");
							}

							return true;
						}
					}

					if(debug)
					{
						System.out.println(DebugLog.prefix() + "[VMHostVSphere.exists] false");
					}

					return false;
				}
			}
			catch(Exception e)
			{
				e.getMessage();
			}
		}

		String sRemotePath = getPhysicalPath(sPath);

		String sCmd = "ls --color=never " + shellQuote(sRemotePath);
		String sResult = execCommandViaSsh(sCmd);

		if(sResult == null)
		{
			throw new VmException("Error during verifying existness of " + sPath);
		}

		boolean isExist = sResult.indexOf("No such file or directory") < 0;

		if(debug)
		{
			System.out.println(DebugLog.prefix() + "[VMHostVSphere.exists] " + isExist);
		}

		return isExist;
	}

	/**
	 * Returns false for null or an already existing path, which also ends the recursion below once
	 * an existing ancestor is reached. It first tries FileManager.makeDirectory with parent
	 * creation enabled, which builds the whole chain in one call. If that route is unavailable or
	 * fails, it recurses on the parent and then creates this level with mkdir over SSH.
	 */
	@Override
	public boolean mkdirs(String sPath)
	{
		if(debug)
		{
			System.out.println(DebugLog.prefix() + "[VMHostVSphere.mkdirs] sPath=" + sPath);
		}

		if(sPath == null || exists(sPath))
		{
			return false;
		}

		String sCombinedPath =  getLogicalPath(sPath);
		Datastore proxyDataStore = getDataStore(sCombinedPath);

		if(proxyDataStore != null)
		{
			Datacenter dc = getDataCenter(proxyDataStore);

			if(dc != null)
			{
				FileManager fm = serviceInstance.getFileManager();

				if(fm != null)
				{
					try
					{
						fm.makeDirectory(sCombinedPath, dc, true);
						return true;
					}
					catch(Exception e)
					{
						e.getMessage();
					}
				}
			}
		}

		// The parent's result is ignored because false only means it already existed; a real SSH
		// failure surfaces as the exception mkdir throws.
		mkdirs(FileOps.getParent(sPath));

		return mkdir(sPath);
	}

	/**
	 * Runs mkdir -p on the physical path, then checks with exists and throws code 9404 if the
	 * folder is still missing; the command's own output is not inspected.
	 */
	@SneakyThrows
	public boolean mkdir(String sPath)
	{
		if(debug)
		{
			System.out.println(DebugLog.prefix() + "[VMHostVSphere.mkdir] sPath=" + sPath);
		}

		String sFolderRemotePath = getPhysicalPath(sPath);
		String sCmd = "mkdir -p " + shellQuote(sFolderRemotePath);

		execCommandViaSsh(sCmd);

		if(!exists(sPath))
		{
			throw new VmException("Failed to create folder via ssh (9404): " + sPath);
		}

		return true;
	}

	/**
	 * Uses the same parent-folder browse as getLastModified and returns the FileInfo size of the
	 * matching entry. The SSH fallback parses the size column of ls -l through walkRemoteItem into
	 * a ValueHolder and returns its value field as the walk left it; an SSH failure yields 0.
	 */
	@Override
	public long getSize(String sPath)
	{
		if(debug)
		{
			System.out.println(DebugLog.prefix() + "[VMHostVSphere.getSize] sPath=" + sPath);
		}

		String sCombinedPath = getLogicalPath(sPath);
		Datastore proxyDataStore = getDataStore(sCombinedPath);

		if(proxyDataStore != null)
		{
			HostDatastoreBrowser browser = proxyDataStore.getBrowser();

			try
			{
				Task queryTask = browser.searchDatastore_Task(getLogicalPath(FileOps.getParent(sPath)), searchSpec);
				waitForTask(queryTask);

				Object rawResult = queryTask.getTaskInfo().getResult();

				if(rawResult instanceof HostDatastoreBrowserSearchResults)
				{
					HostDatastoreBrowserSearchResults result = (HostDatastoreBrowserSearchResults)rawResult;

					for(FileInfo info : result.getFile())
					{
						if(info.getPath().equals(FileOps.getName(sCombinedPath)))
						{
							return info.getFileSize();
						}
					}
				}
			}
			catch(Exception e)
			{
				e.getMessage();
			}
		}

		String sRemoteFilePath = getPhysicalPath(sPath);

		ValueHolder sp = new ValueHolder(this);

		try
		{
			walkRemoteItem(sRemoteFilePath, sp);

			return sp.value;
		}
		catch(VmException fe)
		{
			return 0;
		}
	}

	/**
	 * Prefers FileManager.deleteDatastoreFile_Task on the logical path and returns once that task
	 * succeeds. If no datastore, datacenter or file manager is available, or the task fails, it
	 * runs rm -f over SSH and then checks with exists, throwing if the file is still present.
	 * Because rm -f is silent for a missing file, deleting an absent file does not throw.
	 */
	@Override
	@SneakyThrows
	public void deleteFile(String sPath)
	{
		if(debug)
		{
			System.out.println(DebugLog.prefix() + "[VMHostVSphere.deleteFile] sPath=" + sPath);
		}

		String sCombinedPath = getLogicalPath(sPath);
		Datastore proxyDataStore = getDataStore(sCombinedPath);

		if(proxyDataStore != null)
		{
			Datacenter dc = getDataCenter(proxyDataStore);

			if(dc != null)
			{
				FileManager fm = serviceInstance.getFileManager();

				if(fm != null)
				{
					try
					{
						Task deleteTask = fm.deleteDatastoreFile_Task(sCombinedPath, dc);
						waitForTask(deleteTask);
						return;
					}
					catch(Exception e)
					{
						e.getMessage();
					}
				}
			}
		}

		String sRemoteFilePath = getPhysicalPath(sPath);
		String sCmd = "rm -f " + shellQuote(sRemoteFilePath);
		execCommandViaSsh(sCmd);

		if(exists(sPath))
		{
			throw new VmException("Failed to delete file via ssh : " + sPath);
		}
	}

	@Override
	public void preallocate(String sPath, long lSize)
	{
	}

	/**
	 * Writes bypass the vSphere API and go straight through the SSH session, with sPath and lSize
	 * passed unchanged, so initInstance must already have created the session.
	 */
	@Override
	@SneakyThrows
	public OutputStream getOutputStream(String sPath, long lSize)
	{
		if(debug)
		{
			System.out.println(DebugLog.prefix() + "[VMHostVSphere.getOutputStream] sPath=" + sPath + " lSize=" + lSize);
		}

		return sshSession.getOutputStream(sPath, lSize);
	}

	/**
	 * Loops until a snapshot is created, with a different recovery for each failure.
	 * TaskInProgress becomes TaskBusyException, which waits 30 seconds and retries until the
	 * deadline. IndependentDisksException retries with includeMemory cleared, RestrictedVersion
	 * hands the whole operation to hostOps, and a VmException from the task wait falls back to
	 * polling the snapshot through hostOps. Any other exception ends the loop with a VmException
	 * whose text comes from describeFault.
	 */
	@Override
	@SneakyThrows
	public void takeSnapshot(GuestVm gvm, String snapshotName, String description, boolean includeMemory, boolean quiesce)
	{
		if(debug)
		{
			System.out.println(DebugLog.prefix() + "[VMHostVSphere.takeSnapshot]"
				+ " gvm=" + (gvm == null ? "null" : gvm.getSummary())
				+ " snapshotName=" + snapshotName
				+ " description=" + description);
		}

		VirtualMachine vm = findVm(gvm);

		int iRetryCount = 0;
		long lSnapshotRetryDuration = 30 * 1000L;// 30 second
		long lSnapshotTimeout = 3 * 3600 * 1000L;// 3 hours
		// The deadline is absolute: now plus 10,800,000 ms (3 hours). At one retry per 30 seconds,
		// that allows about 360 busy retries before TaskBusyException is rethrown.
		long lSnapshotWaitDuration = lSnapshotTimeout + System.currentTimeMillis();

		while(true)
		{
			try
			{
				try
				{
					try
					{
						Task task = vm.createSnapshot_Task(snapshotName, description, includeMemory, quiesce);

						try
						{
							waitForTask(task);
							break;
						}
						catch(VmException ex)
						{
							hostOps.waitForSnapshot2(gvm.getVmId(), "create");
							break;
						}
					}
					catch(TaskInProgress ex)
					{
						throw new TaskBusyException(ex.getMessage());
					}
				}
				catch(RestrictedVersion ex)
				{
					// try use vmsh
					hostOps.takeSnapshot2(gvm.getVmId(), snapshotName, description, includeMemory);
					hostOps.waitForSnapshot2(gvm.getVmId(), "create");
					break;
				}
			}
			catch(IndependentDisksException ex)
			{
				// Clearing the flag makes the next pass ask for a snapshot without memory, and the
				// loop continues.
				includeMemory = false;
			}
			catch(TaskBusyException ex)
			{
				if(System.currentTimeMillis() > lSnapshotWaitDuration)
				{
					throw ex;
				}
				else
				{
					sleeper.sleep(lSnapshotRetryDuration);
				}
			}
			catch(Exception ex)
			{
				// The more specific handlers above must precede this catch-all. describeFault
				// turns known vSphere fault types into readable text, and the original exception
				// is kept as the cause.
				String sError = describeFault(ex);
				
				String sErrorMsg = "[VMHostVSphere.takeSnapshot] Failed to create snapshot. " + sError;
				
				throw new VmException(sErrorMsg, ex);
			}

			iRetryCount++;
		}

		// wait 2 second before returning
		new Sleeper().sleep(2000L);
	}

	/**
	 * Each pass re-reads the VM's snapshot tree and removes the first snapshot named snapshotName,
	 * so the loop ends only when no snapshot of that name is left, removing duplicates one at a
	 * time. It also returns when the VM has no snapshot info. A failed task wait falls back to
	 * hostOps polling. RestrictedVersion from the removal call switches to
	 * hostOps.removeSnapshot2, whose boolean decides whether another pass runs.
	 */
	@Override
	public void removeSnapshot(GuestVm gvm, String snapshotName)
	{
		if(debug)
		{
			System.out.println(DebugLog.prefix() + "[VMHostVSphere.removeSnapshot]"
				+ " gvm=" + (gvm == null ? "null" : gvm.getSummary())
				+ " snapshotName=" + snapshotName);
		}

		boolean loop = true;
		while(loop)
		{
			try
			{
				// The VM is looked up again on every pass so the tree reflects removals done by
				// the previous pass.
				VirtualMachine vm = findVm(gvm);

				VirtualMachineSnapshotInfo snapInfo = vm.getSnapshot();

				if(snapInfo != null)
				{
					VirtualMachineSnapshotTree[] rootTree = snapInfo.getRootSnapshotList();
					Task task = findAndRemoveSnapshot(rootTree, snapshotName);

					// A null task means no snapshot of that name remains, which ends the loop
					// after this pass.
					loop = (task != null);

					try
					{
						if(loop)
						{
							waitForTask(task);
						}
					}
					catch(VmException ex)
					{
						hostOps.waitForSnapshot2(gvm.getVmId(), "remove");
					}
				}
				else
				{
					// no more snapshot and not found
					return;
				}
			}
			catch(SnapshotRemoveException ex)
			{
				// retry using another method
				loop = hostOps.removeSnapshot2(gvm.getVmId(), snapshotName);

				if(loop)
				{
					hostOps.waitForSnapshot2(gvm.getVmId(), "remove");
				}
			}
		}
	}

	/**
	 * Runs a power-off task and waits for it. InvalidPowerState is ignored, so the call does not
	 * fail when the server refuses the change for the current power state. RestrictedVersion goes
	 * through hostOps instead, and any other failure becomes a VmException naming the guest.
	 */
	@Override
	@SneakyThrows
	public void poweroffGuest(GuestVm gvm)
	{
		if(debug)
		{
			System.out.println(DebugLog.prefix() + "[VMHostVSphere.poweroffGuest]"
				+ " gvm=" + (gvm == null ? "null" : gvm.getSummary()));
		}

		VirtualMachine vm = findVm(gvm);

		try
		{
			Task task = vm.powerOffVM_Task();
			waitForTask(task);
		}
		catch(InvalidPowerState ex)
		{
			// ignore this error
		}
		catch(RestrictedVersion ex)
		{
			// try use vmsh
			hostOps.poweroffGuest2(gvm.getVmId());
		}
		catch(Exception ex)
		{
			String sMessage = "[VMHostVSphere.poweroffGuest]"
				+ " Unable to poweroff GuestVM ("
				+ gvm.getName() + ")."
				+ " Error=" + ex.getMessage();

			VmException ve = new VmException(sMessage);
			ve.initCause(ex);
			throw ve;
		}
	}

	/**
	 * Mirrors poweroffGuest with powerOnVM_Task, passing null so that no specific host is
	 * requested for the power-on.
	 */
	@Override
	@SneakyThrows
	public void powerOnGuest(GuestVm gvm)
	{
		if(debug)
		{
			System.out.println(DebugLog.prefix() + "[VMHostVSphere.powerOnGuest]"
				+ " gvm=" + (gvm == null ? "null" : gvm.getSummary()));
		}

		VirtualMachine vm = findVm(gvm);

		try
		{
			Task task = vm.powerOnVM_Task(null);
			waitForTask(task);
		}
		catch(InvalidPowerState e)
		{
			// ignore this error
		}
		catch(RestrictedVersion ex)
		{
			// try use vmsh
			hostOps.powerOnGuest(gvm.getVmId());
		}
		catch(Exception ex)
		{
			String sMessage = "[VMHostVSphere.powerOnGuest]"
				+ " Unable to powerOn GuestVM ("
				+ gvm.getName() + ")."
				+ " Error=" + ex.getMessage();
			
			VmException ve = new VmException(sMessage);
			ve.initCause(ex);
			throw ve;
		}
	}

	/**
	 * Registers the .vmx at its logical path in the datacenter's VM folder, not as a template and
	 * with no name or host given. It is placed in the first ResourcePool returned by a search of
	 * that datacenter. A missing datastore or datacenter is thrown as RemoteException, so it takes
	 * the same fallback as a RemoteException from the API calls: hostOps.registerVm2 with the
	 * physical path, whose failures become a VmException.
	 */
	@Override
	@SneakyThrows
	public void registerVm(String sVmxPath)
	{
		if(debug)
		{
			System.out.println(DebugLog.prefix() + "[VMHostVSphere.powerOnGuest]"
				+ " sVmxPath=" + sVmxPath);
		}

		String sCombinedPath = getLogicalPath(sVmxPath);

		try
		{
			Datastore proxyDataStore = getDataStore(sCombinedPath);

			if(proxyDataStore == null)
			{
				throw new RemoteException("No datastore matches " + sCombinedPath);
			}

			if(proxyDataStore != null)
			{
				Datacenter dc = getDataCenter(proxyDataStore);

				if(dc != null)
				{
					Folder vmFolder = dc.getVmFolder();
					InventoryNavigator inaviGator = new InventoryNavigator(dc);
					ManagedEntity managedEntity = inaviGator.searchManagedEntities("ResourcePool")[0];
					ResourcePool rp = (ResourcePool)managedEntity;

					Task task = vmFolder.registerVM_Task(sCombinedPath, null, false, rp, null);
					waitForTask(task);
				}
				else
				{
					throw new RemoteException("No datacenter holds " + sCombinedPath);
				}
			}
		}
		catch(RemoteException e)
		{
			try
			{
				String sRemotePath = getPhysicalPath(sVmxPath);
				hostOps.registerVm2(sRemotePath);
			}
			catch(Exception ex)
			{
				String sMessage = "[VMHostVSphere.registerVm]"
					+ " Unable to register GuestVM ("
					+ sVmxPath + ")."
					+ " Error=" + ex.getMessage();
				
				VmException ve = new VmException(sMessage);
				ve.initCause(ex);
				throw ve;
			}
		}
	}

	/**
	 * Unregisters through the API, which removes the VM from inventory without deleting its files.
	 * RestrictedVersion uses hostOps.unregisterVm2, and other failures are wrapped in VmException.
	 */
	@Override
	@SneakyThrows
	public void unregisterVm(GuestVm gvm)
	{
		if(debug)
		{
			System.out.println(DebugLog.prefix() + "[VMHostVSphere.unregisterVm]"
				+ " gvm=" + (gvm == null ? "null" : gvm.getSummary()));
		}

		VirtualMachine vm = findVm(gvm);

		try
		{
			vm.unregisterVM();
		}
		catch(RestrictedVersion ex)
		{
			// try use vmsh
			hostOps.unregisterVm2(gvm.getVmId());
		}
		catch(Exception ex)
		{
			throw new VmException("[VMHostVSphere.unregisterVm]", ex);
		}
	}

	/**
	 * Searches the snapshot forest depth-first, checking each node before its children. The first
	 * node whose name matches starts removeSnapshot_Task with removeChildren false, so its child
	 * snapshots are kept. It returns the started task, or null when the array is null or nothing
	 * matches. RestrictedVersion becomes SnapshotRemoveException so removeSnapshot can switch to
	 * hostOps; any other failure becomes VmException.
	 */
	@SneakyThrows
	private Task findAndRemoveSnapshot(VirtualMachineSnapshotTree[] snapshotTreeAry, String snapshotName) throws SnapshotRemoveException
	{
		if(snapshotTreeAry == null)
		{
			return null;
		}

		for(int i = 0; i < snapshotTreeAry.length; i++)
		{
			VirtualMachineSnapshotTree vmSnapShot = snapshotTreeAry[i];

			if(debug)
			{
				System.out.println(DebugLog.prefix() + "[VMHostVSphere.removeSnapShot]"
					+ " vmSnapShot=" + vmSnapShot.getName()
					+ " sSnapshotName=" + snapshotName);
			}

			if(vmSnapShot.name.equals(snapshotName))
			{
				// The tree node carries only a managed-object reference, so a
				// VirtualMachineSnapshot is built from it on the current server connection before
				// the remove call.
				VirtualMachineSnapshot vmSnapshot = (VirtualMachineSnapshot)MorUtil.createExactManagedObject(serviceInstance.getServerConnection(), vmSnapShot.getSnapshot());

				try
				{
					return vmSnapshot.removeSnapshot_Task(false);
				}
				catch(RestrictedVersion ex)
				{
					throw new SnapshotRemoveException("[VMHostVSphere.removeSnapShot]", ex);
				}
				catch(Exception ex)
				{
					throw new VmException("[VMHostVSphere.removeSnapShot]", ex);
				}
			}
			else
			{
				// check in child
				Task task = findAndRemoveSnapshot(vmSnapShot.getChildSnapshotList(), snapshotName);
				if(task != null)
				{
					return task;
				}
			}
		}

		return null;
	}

	/**
	 * Checks run top to bottom and the first matching type wins, so an exception that matches
	 * several checks gets the earliest text; an unmatched exception returns its own message, which
	 * may be null.
	 */
	private String describeFault(Exception ex)
	{
		if(ex instanceof FileFault)
		{
			return "there is a problem with creating or accessing one or more files needed for this operation.";
		}

		if(ex instanceof InvalidName)
		{
			return "the specified sName is invalid.";
		}

		if(ex instanceof InvalidPowerState)
		{
			return "the power state is not powered on.";
		}

		if(ex instanceof InvalidState)
		{
			return "the operation cannot be performed because of the virtual machine's current state.";
		}

		if(ex instanceof NotSupported)
		{
			return "the host product does not support.";
		}

		if(ex instanceof RuntimeFault)
		{
			return "any type of runtime fault is thrown that is not covered by the other faults;";
		}

		if(ex instanceof SnapshotFault)
		{
			return "an error occurs during the snapshot operation.";
		}

		if(ex instanceof SnapshotFault)
		{
			return "an error occurs during the snapshot operation.";
		}

		if(ex instanceof TaskInProgress)
		{
			return "the virtual machine is busy.";
		}

		if(ex instanceof ToolsUnavailable)
		{
			return "VMware Tools is not installed.";
		}

		if(ex instanceof VmConfigFault)
		{
			return "the virtual machine's configuration is invalid.";
		}

		if(ex instanceof InsufficientResourcesFault)
		{
			return "this operation would violate a resource usage policy.";
		}
		
		return ex.getMessage();
	}

	/**
	 * Reads one item's size from ls -l and passes it to sp together with the path. StringTokenizer
	 * skips runs of spaces, so padded columns still line up: for "-rw------- 1 root root 4096 ..."
	 * the fifth token, 4096, is the size. Output with fewer than five tokens, or a fifth token
	 * that is not a number, leaves sp untouched; only a null result throws.
	 */
	private void walkRemoteItem(String sRemoteItemPath, ValueSink sp) throws VmException
	{
		if(debug)
		{
			System.out.println(DebugLog.prefix() + "[VMHostVSphere.walkThroughRemoteItem]"
				+ " item=" + sRemoteItemPath);
		}

		long lFileSize = 0;

		String cmd = "ls -l --color=never " + shellQuote(sRemoteItemPath);
		String result = execCommandViaSsh(cmd);

		if(result == null)
		{
			throw new VmException("No output from " + cmd);
		}

		// Output that starts by echoing the command would shift every column, so the echoed
		// command is stripped before tokenizing.
		if(result.startsWith(cmd))
		{
			result = result.substring(cmd.length());
		}

		StringTokenizer st = new StringTokenizer(result, " ");

		if(!st.hasMoreTokens())
		{
			return;
		}

		st.nextToken();// flag

		if(!st.hasMoreTokens())
		{
			return;
		}

		st.nextToken();// item count

		if(!st.hasMoreTokens())
		{
			return;
		}

		st.nextToken();// owner

		if(!st.hasMoreTokens())
		{
			return;
		}

		st.nextToken();// group

		if(!st.hasMoreTokens())
		{
			return;
		}

		String s = st.nextToken();// file size

		try
		{
			lFileSize = Long.parseLong(s);

			if(sp != null)
			{
				sp.setValue(sRemoteItemPath, lFileSize);
			}
		}
		catch(NumberFormatException ne)
		{
		}
	}

	/**
	 * Polls the task about every 5 seconds (0.5 s before each query plus 4.5 s after a non-final
	 * state) with no timeout, so it returns only on success and otherwise leaves by exception. In
	 * the error state it throws IndependentDisksException when the localized message is exactly
	 * the independent-disk text, and VmException with that message otherwise. A null TaskInfo or a
	 * RemoteException also becomes VmException.
	 */
	@SneakyThrows
	private void waitForTask(Task task) throws VmException
	{
		while(true)
		{
			sleeper.sleep(500);// wait 0.5 second

			try
			{
				TaskInfo ti = task.getTaskInfo();

				if(ti == null)
				{
					throw new RemoteException("ti=null");
				}

				if(debug)
				{
					System.out.println(DebugLog.prefix() + "[VMHostVSphere.waitForTaskComplete]"
						+ " descriptionId=" + ti.descriptionId);
				}

				TaskInfoState tiState = ti.getState();

				if(tiState == TaskInfoState.success)
				{
					return;
				}

				if(tiState == TaskInfoState.error)
				{
					String sErrorInfo = ti.getError().getLocalizedMessage();

					if("Cannot take a memory snapshot, since the virtual machine is configured with independent disks.".equals(sErrorInfo))
					{
						throw new IndependentDisksException("Cannot take a memory snapshot, since the virtual machine is configured with independent disks.");
					}
					else
					{
						throw new VmException(sErrorInfo);
					}
				}

				// keep quary until success or fail
				sleeper.sleep(4500);// wait 4.5 second before retry to lower the query frequency
			}
			catch(RemoteException e)
			{
				throw new VmException("[VMHostVSphere.waitForTaskComplete] Found error while waiting for task to complete. Error=" + e.getMessage(), e);
			}
		}
	}

	/**
	 * Runs the command on the open SSH session and returns its output, which callers check for
	 * null. SshException is rewrapped as VmException with the cause kept; that is the type the
	 * getLastModified and getSize fallbacks catch to return 0.
	 */
	@SneakyThrows
	private String execCommandViaSsh(String command) throws VmException
	{
		if(debug)
		{
			System.out.println(DebugLog.prefix() + "[VMHostVSphere.execCommandViaSsh]"
				+ " command=" + command);
		}

		try
		{
			return sshSession.execCommand(command);
		}
		catch(SshException ex)
		{
			VmException ve = new VmException(ex.getMessage());
			ve.initCause(ex);
			throw ve;
		}
	}

	// wraps a path in double quotes, escaping the characters the shell interprets inside them
	private static String shellQuote(String sPath)
	{
		// Backslashes are escaped first so the backslashes added for the other characters are not
		// doubled, e.g. a$b"c becomes "a\$b\"c". A null path becomes the quoted text null through
		// String.valueOf.
		return "\"" + String.valueOf(sPath).replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`") + "\"";
	}
}
