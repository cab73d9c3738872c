/*
 * Backs up Hyper-V virtual machines as a roll-forward task by building a map from parent path to
 * child backup entries (`entriesByParent`) and feeding it through `VMTransport` workers to an
 * upload task, a seed-load (local copy) task, or both. `setupShadowCopy` tells the
 * `HyperVBackupSession` which VM paths to back up and runs the shadow copy. `uploadBackupFiles`
 * starts the request, dispatcher and local-copy threads, then calls `collectVMEntries`. That
 * method turns the session's host node, VM components, cluster resources and VM files into entries
 * and saves `components.xml` and `writers.xml` for every VM. `cleanupAfterBackup` ends the shadow
 * copy with the accumulated `success` flag and creates the seed-load task, so `uploadBackupFiles`
 * sees a seed-load task only if `cleanupAfterBackup` ran before it.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.LogBackupEvent;
import com.ixdaria.afc.microsoft.MSClusterExpt;
import com.ixdaria.afc.microsoft.MSClusterManager$ClusterGroup;
import com.ixdaria.afc.microsoft.MSClusterManager$ClusterGroupResource;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFileLocal;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.bset.rpc.BackupSetDispatcher;
import com.ixdaria.obc.core.bset.rpc.EndBackup;
import com.ixdaria.obc.core.bset.rpc.StartVMBackupRequest;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HyperVBackupCmd extends RollForwardBackupTask
{
	/**
	 * Starts true and turns false when one VM's entries fail in `collectVMEntries` or when
	 * `uploadBackupFiles` catches an exception; `cleanupAfterBackup` hands it to `endShadowCopy`.
	 */
	private boolean success = true;
	private HyperVBackupSession hyperVSession;
	/**
	 * Key is a parent path or ID, value an `ArrayList` of `BackupFile` clones: "" holds the host
	 * node, the node ID holds the VMs, and deeper paths hold folders, resources and files.
	 */
	private HashMap entriesByParent = new HashMap();
	/**
	 * Assigned in `uploadBackupFiles` just before `collectVMEntries` saves the session XML to
	 * these paths and adds copies of them under each VM.
	 */
	private File componentsFile;
	private File writersFile;

	public HyperVBackupCmd(BackupContext context, String backupSetID,
			String backupMode, String backupType,
			BackupSetEvent event, String backupMethod)
																								throws MSClusterExpt, MSVMExpt, IOException
	{
		// The plain constructor is the same as passing `isMigrated` as false.
		this(context, backupSetID, backupMode, backupType, event, backupMethod, false);
	}

	public HyperVBackupCmd(BackupContext context, String backupSetID,
			String backupMode, String backupType,
			BackupSetEvent event, String backupMethod, boolean isMigrated)
																								throws MSClusterExpt, MSVMExpt, IOException
	{
		super(context, backupSetID, backupMode, backupType, event, backupMethod);

		Date date = DateFormatter.parse(backupMode, "yyyy-MM-dd-HH-mm-ss");
		final long startTime = (date == null ? System.currentTimeMillis() : date.getTime());

		runInfo = new BackupDestination();
		// The temp path is the set's temp directory plus the set ID (temp dir `T` and ID `42` give
		// `T/42`); `uploadBackupFiles` later replaces it with the roll-forward directory.
		tempPath = new File(backupSet.getTempPath(), backupSet.getID()).getAbsolutePath();

		// One session per command holds the cluster, component and pending-path state shared by
		// `setupShadowCopy`, `collectVMEntries` and `cleanupAfterBackup`.
		hyperVSession = new HyperVBackupSession(backupSet, event);
	}

	protected void createFileBackupTask()
	{
		// The same `fileBackupTask` is later handed to the upload task, the dispatcher and
		// `requestThread`, so it must exist before `createUploadTask` runs.
		fileBackupTask = new RequestGenerator(event, backupSet, sessionName, rateLimiter, runInfo, context, backupMode);
	}

	protected void createUploadTask(boolean backupAll)
	{
		// `backupAll` is ignored; the upload task wraps `fileBackupTask`, which must already be
		// set.
		uploadTask = new BackupSetChangeFile(context, backupSet, remoteFileTree, event, false, fileBackupTask);
	}

	protected void createSeedLoadTask(boolean isReceiptMode)
	{
		// The seed-load task is paired with `localBackupTask`, which `uploadBackupFiles` runs on
		// `localCopyThread` while entries are fed in.
		seedLoadTask = new BackupSetChangeFileLocal(context, backupSet, localFileTree, event,
				offsiteEnabled, isReceiptMode, localBackupTask);
	}

	protected void sendStartRequest()
	{
		// A cancelled run sends nothing to the server.
		if (cancelled) return;

		try
		{
			ClientCredentials cc = context.getCredentials();
			String clientID = cc.getLoginName();
			String clientPwd = cc.getPassword();

			StartVMBackupRequest start = new StartVMBackupRequest(clientID, clientPwd, backupSet.getID(), sessionName,
					getRpcMode(), runInfo.getDestinationID(), context);
			InputStream in = start.send();

			try
			{
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));

				try
				{
					String s = reader.readLine();
					// Success needs the first reply line to equal the OK reply exactly; any other
					// line, or null from an empty reply, becomes the error text.
					if (!"<Reply><OK/></Reply>".equals(s))
					{
						throw new Exception(s);
					}
				}
				finally
				{
					// The inner `finally` closes the reader and the outer one closes the stream,
					// so the stream is closed even when reading throws.
					reader.close();
				}
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			String error = resource.getMessage("BS_LOG_START_ERROR", e.getMessage());
			event.fireInterruptedBySystemEvent(error);
		}
	}

	protected void logEndBackup()
	{
		// Credentials here come from the settings, not from `getCredentials` as in
		// `sendStartRequest`.
		BackupSetSettings settings = context.getSettings();
		String clientID = settings.getLoginName();
		String clientPwd = settings.getPassword();
		String setID = backupSet.getID();

		try
		{
			(new EndBackup.MSVM(clientID, clientPwd, setID, sessionName, runInfo.getDestinationID(),
					stopMessageKey, context)).log(event);
			// The last backup time and index file are updated only when the end log call succeeds;
			// the local end event fires either way.
			backupSet.setLastBackupTime(System.currentTimeMillis());

			saveIndexFile(context);
		}
		catch (Exception e)
		{
			event.fireLogErrorEvent(e.getMessage());
		}

		event.fireLogEndLocalEvent(stopMessageKey);
	}

	protected void uploadBackupFiles()
																			throws InterruptedException
	{
		if (cancelled) return;
		// Points `tempPath` at the roll-forward directory so the two XML files below are written
		// inside it.
		tempPath = rollForwardFile.getAbsolutePath();

		if (!rollForwardFile.exists())
			FileOps.createDirectory(rollForwardFile);

		ObcLog.info("UploadDatabaseCmd", rollForwardFile.getAbsolutePath()
				+ " RollForward at"
				+ DateFormatter.format(new Date(rollForwardTime),"yyyy-MM-dd HH:mm:ss"));

		// Nothing to do without an upload task or a seed-load task
		if (seedLoadTask == null && uploadTask == null)
			return;

		componentsFile = new File(tempPath, "components.xml");
		writersFile = new File(tempPath, "writers.xml");

		// SeedLoad Task for local backup
		if (seedLoadTask != null)
		{
			// The local copy runs concurrently and drains what the seed-load syncer feeds it; it
			// is joined further down.
			localCopyThread = new Thread(localBackupTask);
			localCopyThread.start();
		}

		Thread dispatcherThread = null;
		if (uploadTask != null)
		{
			BackupSetDispatcher handler =
					new BackupSetDispatcher(event, rateLimiter, fileBackupTask);

			// The request thread and dispatcher both share `fileBackupTask` and are running before
			// any entry is collected.
			requestThread = new Thread(fileBackupTask);
			requestThread.start();

			// Normal Backup Task
			dispatcherThread = new Thread(handler,
					"[Thread][BackupSet Dispatcher][" + backupSet.getName() + "]");
			dispatcherThread.start();
			Thread.sleep(500);
		}

		// Records whether `collectVMEntries` finished; the catch block stops and closes tasks only
		// when it did not.
		boolean collected = false;
		try
		{
			ObcLog.debug("UploadMSVMCmd", "doBackup", rollForwardFile.getAbsolutePath());

			// Must complete before any worker is built, because each worker gets the finished
			// `entriesByParent` map.
			collectVMEntries();
			collected = true;

			// Upload vm
			if (uploadTask != null)
			{
				BackupFileSource worker = createWorker();
				((VMTransport)worker).setEntries(entriesByParent);
				ShallUploadSyncer syncer = new ShallUploadSyncer(uploadTask, worker, event);
				syncer.start(backupSet, new ArrayList(), false);
				// `endInput` marks the end of entries for this task before its index is flushed.
				uploadTask.endInput();
				if (remoteFileTree != null)
					remoteFileTree.flushIndex();
			}

			// Vm Seedload Task
			if (seedLoadTask != null)
			{
				BackupFileSource worker = createWorker();
				((VMTransport)worker).setEntries(entriesByParent);
				ShallUploadSyncer syncer = new ShallUploadSyncer(seedLoadTask, worker, event, true);
				syncer.start(backupSet, new ArrayList(), false);
				seedLoadTask.endInput();
				if (localFileTree != null)
					localFileTree.flushIndex();
				// Local Copy Task
				localCopyThread.join();
				event.fireSetTotalLocalCopyPercentEvent(new Integer(100));
				localBackupTask.stop();

				File localDestDir = new File(localDestPath);
				try
				{
					// Marks the local destination folder and this session's zip file read-only,
					// skipping any already read-only, then writes the set info into the
					// destination.
					if (!FileOps.isReadOnly(localDestDir))
						FileOps.setReadOnly(localDestDir, true);

					File tempFile = LocalCopyPaths.getZipFile(localDestPath, backupSet.getID(), sessionName);
					if (!FileOps.isReadOnly(tempFile))
						FileOps.setReadOnly(tempFile, true);

					DecryptSetInfo.writeInfo(backupSet, localDestPath);

					localBackupTask.removeJobs();

					// The local-copy completion message is logged only outside seed-load mode.
					if (!seedLoadMode)
					{
						String message = resource.getMessage("BS_GENERAL_MSG",
								resource.getMessage("BS_LOCAL_COPY"),
								resource.getMessage("BS_EXTRA_LOCAL_END"));
						final LogBackupEvent log = new LogBackupEvent();
						log.message = message;
						log.path = "";
						log.code = -1;

						event.fireLogBackupEvent(log);
						event.fireLogLocalInfoEvent(message);
						event.fireLogInfoEvent(message);
						event.fireLogServerInfoEvent(message);
					}
				}
				catch (Exception e)
				{
					event.fireLogErrorEvent(e.getMessage());
					event.fireLogLocalErrorEvent(e.getMessage());
				}
				finally
				{
					// The seed-load task is closed whether or not the read-only and info steps
					// failed.
					seedLoadTask.close();
				}
			}

			// Normal Backup Task
			if (dispatcherThread != null)
			{
				// The upload side finishes after the local side: join the dispatcher, report 100%,
				// then stop the request task and close the upload task.
				dispatcherThread.join();
				event.fireSetTotalPercentEvent(new Integer(100));
				fileBackupTask.stop();
				uploadTask.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			event.fireLogErrorEvent(e.getMessage());

			// Any exception in the run marks the backup as failed for `endShadowCopy`.
			success = false;

			if (!collected)
			{
				if (uploadTask != null)
				{
					fileBackupTask.stop();
					uploadTask.close();
				}
				if (seedLoadTask != null)
				{
					localBackupTask.stop();
					seedLoadTask.close();
				}
			}
		}
		finally
		{
			// The GC and finalization requests run on every exit path of this method.
			System.gc();
			System.gc();
			System.gc();
			System.runFinalization();
		}
	}

	private void collectVMEntries()
																throws IOException
	{
		if (cancelled) return;

		// The cluster must be initialised before the component list and cluster group lookups
		// below.
		hyperVSession.initCluster();

		// Build the entries
		HashMap components = hyperVSession.getComponentList();

		MSVMManager.Node currentNode = hyperVSession.getCurrentNode();
		String nodeId = currentNode.getID();

		BackupFile file;
		// Create the host node backup entry
		file = new BackupFile("T", "", nodeId, "0", -1L, "", false,
				"", 0L, 0L, "", -1, -1,
				"", "", "", "", "", "",
				"", "", currentNode.getType(), Long.toString(0),
				"", "", nodeId);
		file.setFileSystemObjectType((byte)0);
		file.setFileSystemObjectTargetPath("");
		file.setFileSystemObjectTargetCanonicalPath("");
		file.setFileSystemObjectTargetType((byte)1);
		// The host node entry goes under the empty key, making it the root of the tree; its path
		// is the node ID.
		addFileEntry(entriesByParent, "", file);

		// Backup vm
		for (Iterator it = components.entrySet().iterator(); it.hasNext ();)
		{
			Map.Entry entry = (Map.Entry)it.next();
			MSVMManager.Node component = (MSVMManager.Node)entry.getValue();

			// Backup VM Folder
			// create the component itself
			String componentID = component.getID();
			String componentName = component.getName();

			// These defaults are reused for the VM entry and for each cluster resource entry of
			// this component.
			int type = 0;
			String targetPath = "";
			String targetCanonicalPath = "";
			int targetType = 1;

			String message = resource.getMessage(
					"BS_GENERAL_MSG", resource.getMessage(
					"BS_BACKUP_VM"), "\"" + componentName + "\"");
			event.fireInfoEvent(message);

			// Each VM's ID sits under the node ID, and the VM entry is filed under `nodeId`.
			String mappedComponentID = hyperVSession.joinPath(nodeId, componentID);
			try
			{
				Collection vmResourceFiles =
						hyperVSession.listFiles(File.separator + componentID);

				// A clustered VM carries its cluster group, encoded, in the entry; otherwise that
				// field is empty.
				MSClusterManager$ClusterGroup resrc =
						hyperVSession.findClusterGroup(componentID);
				file = new BackupFile("T", "", mappedComponentID, "0", -1L, "", false,
						"", 0L, 0L, "", -1, -1,
						"", componentName, "", "", "", "",
						"", resrc == null ? "" : ByteEncoder.encode(resrc.write()),
								"VM_TYPE", Long.toString(0),
								"", "", mappedComponentID);
				file.setFileSystemObjectType((byte)2);
				file.setFileSystemObjectTargetPath(targetPath);
				file.setFileSystemObjectTargetCanonicalPath(targetCanonicalPath);
				file.setFileSystemObjectTargetType((byte)targetType);
				addFileEntry(entriesByParent, nodeId, file);

				for (Iterator fileIt = vmResourceFiles.iterator(); fileIt.hasNext();)
				{
					BackupFile vmResourceFile = (BackupFile)fileIt.next();
					// The clone is renamed and stored, so the session's own file objects keep
					// their paths.
					BackupFile cloneFile = (BackupFile)vmResourceFile.clone();
					String fullPath = cloneFile.getFullPath();
					// Make duplicate file names unique
					if (vmResourceFile.isFile() && hyperVSession.isDuplicatePath(cloneFile))
					{
						String fileTargetPath = vmResourceFile.getFileSystemObjectTargetPath();
						fullPath = fullPath + "_" + HyperVBackupSession.computeDigest(fileTargetPath);
						cloneFile.setFullPath(fullPath);
					}

					// The parent is taken after any rename; the rename changes only the last name,
					// so the parent is the same.
					String vmResourceFileParentID = FileOps.getParentPath(fullPath);

					// Create Parent
					uploadParentDirs(FileOps.getParentPath(fullPath), mappedComponentID);
					addFileEntry(entriesByParent, vmResourceFileParentID, cloneFile);
				}
				message = resource.getMessage(
						"BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", message, resource.getMessage("BS_COMPLETE"));
				event.fireInfoEvent(message);
			}
			catch (Exception e)
			{
				// A failing VM is reported as info and marks the run failed, but the loop goes on
				// and the VM's cluster resources below are still processed.
				event.fireInfoEvent(resource.getMessage("COMMON_ERROR", e.getMessage()));
				success = false;
			}

			// Backup VM Resource Folder
			Collection resources =
					hyperVSession.listClusterNodes("Microsoft Windows Virtualization" + File.separator + mappedComponentID);

			// The "Resource" folder entry is created only when the cluster lists at least one
			// resource for this VM.
			if ((resources != null) && (resources.size() > 0))
			{
				String resourceID = mappedComponentID + File.separator + "Resource";

				file = new BackupFile("T", "", resourceID, "0", -1L, "", false,
						"", 0L, 0L, "", -1, -1,
						"", "", "", "", "", "",
						"", "", "VM_RESOURCE_TYPE", Long.toString(0),
						"", "", resourceID);

				file.setFileSystemObjectType((byte)0);
				file.setFileSystemObjectTargetPath("");
				file.setFileSystemObjectTargetCanonicalPath("");
				file.setFileSystemObjectTargetType((byte)1);
				addFileEntry(entriesByParent, mappedComponentID, file);

				for (Iterator resIt = resources.iterator(); resIt.hasNext();)
				{
					MSClusterManager$ClusterGroupResource r = (MSClusterManager$ClusterGroupResource)resIt.next();
					// Physical disk resources lacking the `dwSignature` private property are
					// skipped with a warning; other resource types are not checked.
					if ("Physical Disk".equals(r.getType()))
					{
						Map props = r.getDisplayPrivateProperties();
						String id = (String)props.get("dwSignature");
						if (id == null)
						{
							event.fireLogWarnEvent(resource.getMessage("CLUSTER_DISK_NOT_FOUND", r.getName()));
							continue;
						}
					}

					// Each resource entry is keyed by its path name under the Resource folder and
					// carries the VM's name and the encoded resource.
					String id = resourceID + File.separator + r.getPathName();
					String name = componentName;

					file = new BackupFile("T", "", id, "0", -1L, "", false,
							"", 0L, 0L, "", -1, -1,
							"", name, "", "", "", "",
							"", ByteEncoder.encode(r.write()), r.getType(),
							Long.toString(0), "", "", id);

					file.setFileSystemObjectType((byte)0);
					file.setFileSystemObjectTargetPath(targetPath);
					file.setFileSystemObjectTargetCanonicalPath(targetCanonicalPath);
					file.setFileSystemObjectTargetType((byte)targetType);
					addFileEntry(entriesByParent, resourceID, file);
				}
			}
		}

		// The XML is saved after every component is processed, into the roll-forward directory set
		// by `uploadBackupFiles`.
		hyperVSession.saveComponentXml(componentsFile.getAbsolutePath());
		hyperVSession.saveWriterXml(writersFile.getAbsolutePath());

		// Add in the xml file for each VM (same copy of the file)
		ArrayList listVM = (ArrayList)entriesByParent.get(nodeId);

		if (listVM != null)
		{
			for (int i = 0; i < listVM.size(); i++)
			{
				BackupFile backupFile = (BackupFile)listVM.get(i);

				String componentsXml = hyperVSession.joinPath(backupFile.getFullPath(), "components.xml");
				BackupFile file2 = convertFileToBackupFile(componentsFile, componentsXml);
				addFileEntry(entriesByParent, backupFile.getFullPath(), file2);

				String writersXml = hyperVSession.joinPath(backupFile.getFullPath(), "writers.xml");
				file2 = convertFileToBackupFile(writersFile, writersXml);
				addFileEntry(entriesByParent, backupFile.getFullPath(), file2);
			}
		}

		// Each path from `getPendingPaths` is reported by the name after its last backslash
		// (`C:\VMs\Web01` looks up `Web01`): a group owned by another host gives an info message,
		// while a group owned here or no group gives a "VM does not exist" warning.
		ArrayList pendingPaths = hyperVSession.getPendingPaths();
		for (int i = 0; i < pendingPaths.size(); i++)
		{
			String path = (String)pendingPaths.get(i);
			String pathName = path.substring(path.lastIndexOf("\\") + 1);

			MSClusterManager$ClusterGroup group = hyperVSession.findClusterGroup(pathName);
			if (group != null)
			{
				String clientId = AppConfig2.getHostName();
				if (!group.getCurrentOwner().equals(clientId))
				{
					event.fireInfoEvent(resource.getMessage("CLUSTER_VM_NOT_OWN", group.getName(), clientId));
				}
				else
					event.fireWarnEvent(resource.getMessage("VM_NOT_EXIST", group.getName()));
			}
			else
			{
				event.fireWarnEvent(resource.getMessage("VM_NOT_EXIST", path));
			}
		}
	}

	protected void setupShadowCopy()
																					throws MSVMExpt
	{
		// Set the VMs to back up
		hyperVSession.setPendingPaths(VirtualMachineQuota.getVMPaths(backupSet));

		// The upload task is created only when the run type enables upload, and it needs
		// `fileBackupTask` already in place.
		if (context.getRunType().isUploadEnabled())
			createUploadTask(backupSet.isRemoteBackupAll());

		// Create backup job
		hyperVSession.runShadowCopy();
	}

	protected void cleanupAfterBackup()
	{
		// Clean up operation after backup
		hyperVSession.endShadowCopy(success);

		if (context.getRunType().isLocalCopyEnabled())
			createSeedLoadTask(backupSet.isLocalBackupAll());
	}

	protected void logBackupStart()
	{
		// The backup thread runs at minimum priority from here on.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		String client = AppConfig.PRODUCT_NAME + " (" + AppConfig.getPlatformName() + ")";
		String message = resource.getMessage(context.getRunType().getStartMessageKey(), client, "6.9.0.0");
		LogBackupEvent log = new LogBackupEvent();
		log.message = message;
		log.path = "";
		log.code = -1;

		event.fireLogBackupEvent(log);
		event.fireLogLocalInfoEvent(message);
		event.fireLogInfoEvent(message);
		event.fireLogServerInfoEvent(message);

		// After the start message, a label of the form "type - description" is logged to the
		// local, info and server logs.
		String hyperVLabel = backupSet.getType() + " - " + backupSet.getDescription();
		event.fireLogLocalInfoEvent(hyperVLabel);
		event.fireLogInfoEvent(hyperVLabel);
		event.fireLogServerInfoEvent(hyperVLabel);

		event.fireStartBackupEvent("");
		event.fireLogStartLocalEvent("");
	}

	/**
	 * No finish step for this backup type.
	 */
	protected void onFinish()
	{}

	/**
	 * No temp files are deleted before the run.
	 */
	protected void deleteTempFilesBefore(final long time)
	{}

	protected void onPrepare()
	{
		try
		{
			// Fails the run up front when the module is unlicensed or Hyper-V backup is turned off
			// in the settings.
			if (!supportsLocalCopy())
			{
				throw new Exception(resource.getMessage("BS_MSVM_MODULE_NOT_ENABLED"));
			}
		}
		catch (Throwable e)
		{
			// `rethrowUnchecked` lets the checked `Exception` leave a method that declares none.
			throw rethrowUnchecked(e);
		}
	}

	protected boolean supportsLocalCopy()
	{
		return context.isModuleLicensed() && context.getSettings().isHyperVEnabled();
	}

	protected BackupFileSource createWorker()
																					throws IOException
	{
		// A new worker each call, so the upload and seed-load syncers never share one.
		return new VMTransport(resource, backupSet, event, rollForwardTime, supportsLocalCopy());
	}

	private void uploadParentDirs(String thisPath, String rootPath)
	{
		// Recurses to the root first, so parents are added before children; with root `N/vm` and
		// path `N/vm/Virtual Hard Disks/a`, it adds `Virtual Hard Disks` under `N/vm`, then `a`
		// under it. Recursion stops only when a parent equals `rootPath`, so `thisPath` must lie
		// under `rootPath`.
		ObcLog.debug("UploadMSVMCmd", "Upload Parent", thisPath);

		if (rootPath.equals(thisPath))
			return;

		String thisID = FileOps.getParentPath(thisPath);

		uploadParentDirs(thisID, rootPath);

		BackupFile bFile = new BackupFile("T", "", thisPath, "0", -1L, "", false,
				"", 0L, 0L, "", -1, -1,
				"", "", "", "", "", "",
				"", "", "", Long.toString(0),
				"", "", thisPath);

		bFile.setFileSystemObjectType((byte)0);
		bFile.setFileSystemObjectTargetPath("");
		bFile.setFileSystemObjectTargetCanonicalPath("");
		bFile.setFileSystemObjectTargetType((byte)1);

		// The type must be set before `addFileEntry` clones the entry.
		assignDirectoryType(bFile);
		addFileEntry(entriesByParent, thisID, bFile);
	}

	public void assignDirectoryType(BackupFile bFile)
	{
		// Matches on the path's ending, first match wins, and other folders keep their type;
		// `.../Snapshots` becomes `VM_SNAPSHOT_DIR_TYPE`.
		if (bFile.getFullPath().endsWith("Snapshots"))
			bFile.setExtType("VM_SNAPSHOT_DIR_TYPE");
		else if (bFile.getFullPath().endsWith("Virtual Machines"))
			bFile.setExtType("VM_DIR_TYPE");
		else if (bFile.getFullPath().endsWith("Virtual Hard Disks"))
			bFile.setExtType("VIRTUAL_HARD_DISK_DIR_TYPE");
	}

	private static void addFileEntry(HashMap fileMap, String fileEntryKey, BackupFile me)
	{
		// A clone is stored, so later changes to the caller's object do not reach the map.
		BackupFile newBkFile = (BackupFile)me.clone();

		if (fileMap.containsKey(fileEntryKey))
		{
			// Copies the existing list, appends, and puts the copy back, leaving any list fetched
			// earlier unchanged; an entry the list already contains by `equals` is skipped.
			ArrayList addList = new ArrayList((ArrayList)fileMap.get(fileEntryKey));
			if (!addList.contains(me))
			{
				addList.add(newBkFile);
				fileMap.put(fileEntryKey, addList);
			}
		}
		else
		{
			ArrayList addList = new ArrayList();
			addList.add(newBkFile);
			fileMap.put(fileEntryKey, addList);
		}
	}

	private static RuntimeException rethrowUnchecked(Throwable e)
	{
		// T is inferred as `RuntimeException`, so the compiler asks for no `throws` clause; the
		// `return` is never reached and exists only so callers can write `throw
		// rethrowUnchecked(e)`.
		HyperVBackupCmd.<RuntimeException>rethrow(e);
		return null;
	}

	/**
	 * An obscure hack to escape from beneath checked-exception handling
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> void rethrow(Throwable e)
																																	throws T
	{
		// Erasure makes this cast a no-op at run time, so the original throwable, checked or not,
		// propagates unchanged.
		throw (T)e;
	}

}
