/*
 * Backs up VMware virtual machines as a backup task. runBackup starts a copy thread when a remote
 * handler exists, and snapshot and dispatcher threads when a local handler exists. backupVms then
 * matches the set's source paths to the host's VMs by UUID and runs one VmSnapshotWorker per VM
 * through a VmSnapshotDispatcher thread. After each snapshot it spools the VM, adds every copied
 * file as an entry to the handlers and to fileNodes, and waits for the handlers. Once all VMs are
 * done, fileNodes goes to the file system source and is scanned once per handler. The aborted flag
 * is checked between steps, and many of these checks return early.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.vmware.VMwareBackupManager;
import com.ixdaria.afc.vmware.VMwareLoadNativeLibraryException;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.BackupFileHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import lombok.SneakyThrows;

import org.xml.sax.SAXException;
import com.ixdaria.backup.CancelCheck;

public class VMwareBackupTask2 extends BackupTask implements CancelCheck, HypervisorOptions
{
	/**
	 * Maps a logical parent path to an ArrayList of LocalFileEntry nodes under it. The hypervisor
	 * root node is stored under the key "". The map is filled by addNode and given to the
	 * VMwareFileSystemSource before the final scans.
	 */
	private HashMap fileNodes = new HashMap();
	/**
	 * Absolute path of <temp dir>/<backup set id>. backupVms makes a subfolder per session under
	 * it, and each worker adds a subfolder per VM.
	 */
	private String workingDir;

	public VMwareBackupTask2(BackupContext pContext, String pBackupsetID, String pBsPath, String pFileDesc, BackupSetEvent pBsEvent, String pDocIndexName) throws IOException
	{
		// Delegates with pCreateBackupFile set to false.
		this(pContext, pBackupsetID, pBsPath, pFileDesc, pBsEvent, pDocIndexName, false);
	}

	public VMwareBackupTask2(BackupContext pContext, String pBackupsetID, String pBsPath, String pFileDesc, BackupSetEvent pBsEvent, String pDocIndexName, boolean pCreateBackupFile) throws IOException
	{
		super(pContext, pBackupsetID, pBsPath, pFileDesc, pBsEvent, pDocIndexName);
		// Reads the start time from the backup path using the yyyy-MM-dd-HH-mm-ss pattern, and
		// falls back to the current time when the parse yields null.
		Date d = com.ixdaria.afc.util.DateFormatter.parse(pBsPath, "yyyy-MM-dd-HH-mm-ss");
		startTime = d == null ? System.currentTimeMillis() : d.getTime();

		workingDir = (new File(backupSet.getTempDir(), backupSet.getId())).getAbsolutePath();
	}

	protected void logBackupStart()
	{
		// Lowers this thread's priority, then logs the product banner and the set and job name to
		// the backup, local, info and server channels before firing the start events.
		Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
		String title = AppFlags.productName + " (" + AppFlags.getVersion() + ")";
		String logMsg = messages.getMessage(backupContext.getProductInfo().getBannerKey(), title, "6.5.2.0");

		com.ixdaria.afc.event.LogEvent logFormat = new com.ixdaria.afc.event.LogEvent();
		logFormat.message = logMsg;
		logFormat.detail = "";
		logFormat.code = -1;
		listener.fireLogBackupEvent(logFormat);
		listener.fireLogLocalInfoEvent(logMsg);
		listener.fireLogInfoEvent(logMsg);
		listener.fireLogServerInfoEvent(logMsg);

		// Log backupSet name and job name
		logMsg = backupSet.getName() + " - " + backupSet.getJobName();
		// Reuses the same LogEvent object, changing only its message.
		logFormat.message = logMsg;
		listener.fireLogBackupEvent(logFormat);
		listener.fireLogLocalInfoEvent(logMsg);
		listener.fireLogInfoEvent(logMsg);
		listener.fireLogServerInfoEvent(logMsg);
		listener.fireStartBackupEvent("");
		listener.fireLogStartLocalEvent("");
	}

	protected void runBackup() throws VMwareLoadNativeLibraryException, BackupException, BackupSetException, HostConnectException, IOException, InterruptedException
	{
		if (aborted)
		{
			return;
		}

		// The source is created before any thread starts because backupVms later hands the
		// collected file nodes to it.
		FileSystemSource source = createTaskContext();

		copyThread = null;
		snapshotThread = null;

		Thread localDispatcherThrd = null;

		if (remoteHandler != null)
		{
			if (!silent)
			{
				String logMsg = messages.getMessage("BS_GENERAL_MSG", messages.getMessage("BS_LOCAL_COPY"), messages.getMessage("BS_EXTRA_LOCAL_BEGIN"));
				com.ixdaria.afc.event.LogEvent logFormat = new com.ixdaria.afc.event.LogEvent();
				logFormat.message = logMsg;
				logFormat.detail = "";
				logFormat.code = -1;
				listener.fireLogBackupEvent(logFormat);
				listener.fireLogLocalInfoEvent(logMsg);
				listener.fireLogInfoEvent(logMsg);
				listener.fireLogServerInfoEvent(logMsg);
			}

			// The copy thread runs only when there is a remote handler, and it is joined after
			// backupVms returns.
			copyThread = new Thread(copyHandler);
			copyThread.start();
		}

		if (localHandler != null)
		{
			// The dispatcher works on dispatchQueue together with snapshotHandler; it is started
			// after the snapshot handler thread.
			LocalFileDispatcher localFileDispatcher = new LocalFileDispatcher(listener, dispatchQueue, snapshotHandler);

			// Start the snapshot handler thread
			snapshotThread = new Thread(snapshotHandler);
			snapshotThread.start();

			// Start the dispatcher thread
			localDispatcherThrd = new Thread(localFileDispatcher, "[Thread][BackupSet Dispatcher][" + backupSet.getDisplayName() + "]");
			localDispatcherThrd.start();

			// Pauses 500 ms after the threads start and before backupVms begins adding entries.
			Thread.sleep(500);
		}

		try
		{
			backupVms(source);
		}
		catch (Exception e)
		{
			throw e;
		}
		finally
		{
			// Runs even when backupVms throws, so each existing handler gets finishInput and its
			// index is closed before the exception leaves this method.
			if (remoteHandler != null)
			{
				remoteHandler.finishInput();
				if (remoteIndex != null)
				{
					remoteIndex.close();
				}
			}
			if (localHandler != null)
			{
				localHandler.finishInput();
				if (localIndex != null)
				{
					localIndex.close();
				}
			}
		}

		// Reached only when backupVms returns normally. The copy thread is joined first, then the
		// local copy directory and active directory are created if missing, the local copy info is
		// saved and the copy is committed.
		if (remoteHandler != null)
		{
			copyThread.join();
			listener.fireSetTotalLocalCopyPercentEvent(new Integer(100));
			copyHandler.stop();


			File workDir = new File(localCopyPath);
			try
			{
				if (!FileOps.exists(workDir))
				{
					FileOps.mkdirs(workDir, true);
				}

				File activeDir = LocalPathUtil.getActiveDir(localCopyPath, backupSet.getId(), backupJob);
				if (!FileOps.exists(activeDir))
				{
					FileOps.mkdirs(activeDir, true);
				}

				LocalCopyInfo.save(backupSet, localCopyPath);

				copyHandler.commit();
				remoteHandler.close();
				if (!silent)
				{
					String logMsg = messages.getMessage("BS_GENERAL_MSG", messages.getMessage("BS_LOCAL_COPY"), messages.getMessage("BS_EXTRA_LOCAL_END"));
					com.ixdaria.afc.event.LogEvent logFormat = new com.ixdaria.afc.event.LogEvent();
					logFormat.message = logMsg;
					logFormat.detail = "";
					logFormat.code = -1;
					listener.fireLogBackupEvent(logFormat);
					listener.fireLogLocalInfoEvent(logMsg);
					listener.fireLogInfoEvent(logMsg);
					listener.fireLogServerInfoEvent(logMsg);
				}

			}
			catch (Exception e)
			{
				listener.fireLogErrorEvent(e.getMessage());
				listener.fireLogLocalErrorEvent(e.getMessage());
			}
			finally
			{
				remoteHandler.close();
			}
		}

		if (localHandler != null)
		{
			if (localDispatcherThrd != null)
			{
				// Joins the dispatcher before reporting 100% and stopping the snapshot handler, so
				// the handler is stopped only after dispatching ends.
				localDispatcherThrd.join();
			}

			listener.fireSetTotalPercentEvent(new Integer(100));

			snapshotHandler.stop();

			localHandler.close();
			System.gc();
			System.runFinalization();
		}

	}

	/**
	 * Connects to the host and builds one snapshot worker per matched VM within the quota. It then
	 * spools and records each VM's files in list order and finally scans the collected nodes. Most
	 * failures are logged and end the method with a return rather than an exception.
	 */
	private void backupVms(FileSystemSource source) throws VMwareLoadNativeLibraryException, BackupException, BackupSetException, HostConnectException, IOException
	{
		String st = null;
		File tempFolder = null;

		// On any platform but Windows, an error is logged and nothing is backed up.
		if (!AppFlags.isWindows)
		{
			st = messages.getMessage("VMWARE_SUPPORTED_ON_WINDOWS_ONLY");
			listener.fireLogErrorEvent(st);
			return;
		}

		// find out how much quota is left in current backup account
		int quota = QuotaUtil.getRemainingQuota(backupContext, "VMware Virtualization", backupSet.getId());

		// get the working directory
		workingDirRoot = backupSet.getTempDir();
		if (aborted)
		{

			return;
		}

		ExplorerItem[] vms;

		// get the virtualization session handle
		VirtualizationSession vSession = null;
		try
		{
			// A HostConnectException from getting the session or listing VMs is caught below,
			// logged as a connect failure, and ends the backup.
			vSession = SessionManager.getInstance(backupSet.getJobName(), backupSet.getVmHost(), backupSet.getVmPort(), backupSet.getVmUser(), backupSet.getVmPassword(), backupSet.getVmVersion(), VMwareBackupManager.getInstance());

			if (aborted)
			{
				return;
			}

			vms = vSession.getVms();
			for (int i = 0; i < vms.length; i++)
			{
				// Gives each VM this task as its cancel check, so VM operations can poll
				// isAborted.
				vms[i].setCancelCheck(this);
			}

			if (aborted)
			{

				return;
			}
		}
		catch (HostConnectException hce)
		{
			st = messages.getMessage("VMWARE_CONNECT_HOST_FAILED");
			listener.fireLogErrorEvent(st);
			return;
		}

		// Each worker later uses tempFolder/<vm name> as its folder.
		tempFolder = new File(workingDir, vSession.getName());
		if (!tempFolder.exists())
		{
			tempFolder.mkdirs();
		}

		st = messages.getMessage("BS_USING_WORKING_DIR");
		com.ixdaria.afc.event.LogEvent logFormat = new com.ixdaria.afc.event.LogEvent();
		logFormat.message = st;
		logFormat.detail = workingDirRoot;
		logFormat.code = -1;
		listener.fireLogBackupEvent(logFormat);

		st = messages.getMessage("BS_GENERAL_MSG", st, workingDirRoot);
		listener.fireLogLocalInfoEvent(st);
		listener.fireLogInfoEvent(st);
		listener.fireLogServerInfoEvent(st);

		VmwareSession visc = (VmwareSession) vSession;
		// A non-null result from connect is treated as failure. The message depends on whether the
		// VM session's OS type is Linux or Windows, and the method returns.
		if (visc.createHypervisorSession().connect(visc.host, visc.sshPort, visc.user, visc.password) != null)
		{
			st = null;
			if (FileTypeUtil.isLinux(visc.getOsType()))
			{
				st = messages.getMessage("VMWARE_CONNECT_SSH_FAILED");
			}
			else if (FileTypeUtil.isWindows(visc.getOsType()))
			{
				st = messages.getMessage("VMWARE_CONNECT_WINSHARE_FAILED");
			}
			listener.fireLogErrorEvent(st);
			return;
		}

		// temporary holder for quota exceeded VM
		List quotaExceededList = new ArrayList(backupSet.getSourceList().size());

		// construct a list of VMs to be backup'ed
		List vmPaths = backupSet.getSourceList();
		QuotaUtil.resolveVmPaths(backupContext, backupSet.getId(), vmPaths);

		// get a list of VmSnapshot worker
		List wList = new ArrayList(vmPaths.size());

		// A source path matches a VM when the path ends with the VM's UUID, and only the first
		// matching VM is used. The quota is checked before the backupable check, so an over-quota
		// VM is only listed and never checked. One unbackupable VM ends the whole method before
		// any worker starts. A path with no match only gets a warning.
		for (int i = 0; i < vmPaths.size(); i++)
		{
			if (aborted)
			{
				return;
			}
			String vmPath = (String) vmPaths.get(i);
			boolean isExist = false;
			for (int j = 0; j < vms.length; j++)
			{
				ExplorerItem vm = vms[j];
				if (vmPath.endsWith(vm.getUuid()))
				{
					isExist = true;
					if (quota <= 0)
					{
						quotaExceededList.add(vm);
						break;
					}
					quota--;

					// check if the vm is backup'able
					if (!vm.getBackupStatus().isBackupable())
					{
						BackupStatus status = vm.getBackupStatus();
						String logmsg = messages.getMessage("VMWARE_VM_UNBACKUPABLE", status.getDescription());
						listener.fireLogErrorEvent(logmsg);
						// return imediately since one of the vm cannot be backup would stop the entire process
						return;
					}
					wList.add(new VmSnapshotWorker(this, tempFolder, vm));
					break;
				}
			}

			if (!isExist)
			{
				String logmsg = messages.getMessage("VM_MISSING_VM", vmPath);
				listener.fireLogWarnEvent(logmsg);
			}
		}

		// log down any exceeded VM
		for (int i = 0; i < quotaExceededList.size(); i++)
		{
			ExplorerItem vm = (ExplorerItem) quotaExceededList.get(i);
			String logMsg = messages.getMessage("VM_QUOTA_EXCEEDED", vm.getName());
			listener.fireLogWarnEvent(logMsg);
		}

		// The dispatcher starts the workers one at a time on its own thread. The loop below
		// consumes them in the same order, waiting on each worker's done flag.
		VmSnapshotDispatcher dispatcher = new VmSnapshotDispatcher(this, wList);
		Thread dispatcherThread = new Thread(dispatcher);
		dispatcherThread.start();

		for (int i = 0; i < wList.size(); i++)
		{
			VmSnapshotWorker w = (VmSnapshotWorker) wList.get(i);
			// Repeats join plus a 500 ms sleep until the worker sets done; interrupts are ignored.
			while (!w.done)
			{
				try
				{
					w.thread.join();
					Thread.sleep(500);
				}
				catch (InterruptedException ex)
				{
				}
			}

			if (aborted)
			{
				return;
			}

			// log backup for individual vm
			if (w.error == null)
			{
				VmwareVm curVm = (VmwareVm) w.vm;
				VmwareDatastore storage = null;
				DatastoreVolume[] datastoreVolumes = null;

				String st1 = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("VMWARE_BACKUP_VM_SPOOL_STARTED", curVm.getName()));
				com.ixdaria.afc.event.LogEvent logFormat1 = new com.ixdaria.afc.event.LogEvent();
				logFormat1.message = st1;
				logFormat1.detail = "";
				logFormat1.code = -1;
				listener.fireLogBackupEvent(logFormat1);
				listener.fireLogInfoEvent(st1);

				curVm.getHost().refresh();

				Set vmFolderMounts = null;

				try
				{
					// Spools the VM's files into the worker folder and returns the set of its
					// other mounts. A failure is logged and the loop moves on to the next VM
					// without adding any entries for this one.
					vmFolderMounts = curVm.spool(w.folder.getAbsolutePath(), w.fileList, this.listener, this.messages, this);
				}
				catch (Exception ex)
				{
					String s1 = messages.getMessage("VMWARE_BACKUP_VM_SPOOL_FAILED") + "\n(" + ex.getMessage() + ")";
					listener.fireLogErrorEvent(s1);
					continue;
				}

				// construct file list
				FileCopyRunner fileRunner = curVm.getFileRunner();

				datastoreVolumes = vSession.getDatastoreVolumes();
				storage = null;
				// Uses the first datastore whose isOwnPath accepts the VM's folder path.
				for (int k = 0; k < datastoreVolumes.length; k++)
				{
					if (((VmwareDatastore) datastoreVolumes[k]).isOwnPath(curVm.getFolderPath()))
					{
						storage = (VmwareDatastore) datastoreVolumes[k];
						break;
					}
				}

				// store an entry for VM's folder to backup set file

				String vmFolderLogical = storage.getPath() + curVm.getName();
				// Arguments are positional: the host name is the root, the VM folder path is
				// passed as vmFolderMount, and vmFolderLogical is passed as VmFolderPhysical.
				this.addVmFolderNodes(curVm.getHost().getName(), curVm.getUuid(), curVm.getName(), curVm.getFolderPath(), vmFolderLogical, vmFolderMounts);

				// lookup last copied file table
				int sizePrev = 0;
				int fileIndex = -1;
				// Each round reads the runner's copied-file list and handles only entries past
				// sizePrev, with fileIndex tracking the last one handled. The loop ends when a
				// round adds nothing or the runner reports an error. For example, rounds seeing 3,
				// then 5, then 5 files add indexes 0-2, then 3-4, then stop.
				while (true)
				{
					fileRunner.waitForCopied(sizePrev);

					if (fileRunner.getError() != null)
					{
						if (aborted)
						{
							return;
						}
						listener.fireLogErrorEvent(fileRunner.getError());
						break;
					}

					List copiedFiles = fileRunner.getCopiedFiles();
					int sizeCurrent = copiedFiles.size();

					if (sizeCurrent == sizePrev)
					{
						break;
					}

					for (int k = 0; k < sizeCurrent - sizePrev; k++)
					{
						++fileIndex;
						String copiedFile = (String) copiedFiles.get(fileIndex);
						// Files that curVm.isBakFile accepts are stored with "." plus the
						// digestHex of the full copied path appended to their name.
						String bakFileSuffix = curVm.isBakFile(copiedFile) ? "." + VMwareSizeUtil.digestHex(copiedFile) : "";
						// create local file entry
						File vmStoreFile = new File(w.folder, PathUtil.getFileName(copiedFile) + bakFileSuffix);
						// Logical path <session name>/<vm name>/<stored file name>; addVmFileNode
						// derives the fileNodes key from it.
						String vmStorePhysical = vSession.getName() + "/" + curVm.getName() + "/" + vmStoreFile.getName();
						String vmStorePath = PathUtil.getParentPath(copiedFile);
						String vmStoreOriName = null; // used when storage is virtual (datastore)

						// vmStoreOriName is set from the first datastore whose path prefixes the
						// file's parent path and stays null when none does.
						for (int m = 0; m < datastoreVolumes.length; m++)
						{
							DatastoreVolume vol = datastoreVolumes[m];
							if (vmStorePath.startsWith(vol.getPath()))
							{
								vmStoreOriName = ((VmwareDatastore) vol).toDatastorePath(vmStorePath);
								break;
							}
						}

						// add VM's related data file to backup set
						addVmFileNode(vmStoreFile, vmStorePhysical, vmStorePath, PathUtil.getFileName(copiedFile), vmStoreOriName);

					}
					sizePrev = sizeCurrent;
				}


				// Waits for each handler to finish before the VM's temp folder is deleted below;
				// the remote handler is flushed before its wait.
				if (snapshotHandler != null)
				{
					waitForBackupSet(snapshotHandler);
				}

				if (this.copyHandler != null)
				{
					remoteHandler.flush();
					waitForBackupSet(this.copyHandler);
				}
				String logMsg = messages.getMessage("BS_GENERAL_MSG", messages.getMessage("VMWARE_UPLOAD_VM", curVm.getName()), messages.getMessage("BS_COMPLETE"));
				com.ixdaria.afc.event.LogEvent logFormat2 = new com.ixdaria.afc.event.LogEvent();
				logFormat2.message = logMsg;
				logFormat2.detail = "";
				logFormat2.code = -1;
				listener.fireLogBackupEvent(logFormat2);
				listener.fireLogInfoEvent(logMsg);

				// remove the temp folder
				if (backupSet.isDeleteTempFiles())
				{
					st = messages.getMessage("BS_DELETE_TEMP_FILE");
					String logMsg1 = messages.getMessage("BS_GENERAL_MSG", st, w.folder.getAbsolutePath());
					com.ixdaria.afc.event.LogEvent logFormat3 = new com.ixdaria.afc.event.LogEvent();
					logFormat3.message = st;
					logFormat3.detail = workingDirRoot;
					logFormat3.code = -1;
					listener.fireLogBackupEvent(logFormat3);
					listener.fireLogLocalInfoEvent(logMsg1);
					listener.fireLogInfoEvent(logMsg1);
					listener.fireLogServerInfoEvent(st);

					// Files are deleted before the folder because File.delete does not remove a
					// non-empty directory.
					File[] files = w.folder.listFiles();
					for (int k = 0; k < files.length; k++)
					{
						files[k].delete();
					}

					w.folder.delete();
				}
			}
			else
			{
				// Reached when the snapshot worker recorded an error; its message is appended to
				// the log line.
				st = messages.getMessage("VMWARE_BACKUP_VM_TAKE_SNAPSHOT_FAILED");

				String logmsg = st;

				if (w.error != null)
				{
					logmsg += "\n" + w.error.getMessage();
				}
				listener.fireLogErrorEvent(logmsg);
			}
		}

		// map the collected file nodes back so that their child nodes get scanned
		if (snapshotHandler != null)
		{
			((VMwareFileSystemSource) source).setFileNodes(fileNodes);
			LocalFileScanner s = new LocalFileScanner(localHandler, source, this.listener);
			s.startScan(backupSet, new ArrayList(), true);
		}

		if (this.copyHandler != null)
		{
			((VMwareFileSystemSource) source).setFileNodes(fileNodes);
			LocalFileScanner fs = new LocalFileScanner(remoteHandler, source, this.listener);
			fs.startScan(backupSet, new ArrayList(), true);
		}

	}

	/**
	 * Sleeps 2 s once, then polls once per second until the task is aborted or the handler reports
	 * finished; interrupts are ignored, and a null handler returns at once.
	 */
	private void waitForBackupSet(BackupFileHandler f)
	{
		if (f != null)
		{
			try
			{
				Thread.sleep(2000);
			}
			catch (InterruptedException ex)
			{
			}
			while (true)
			{
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException ex)
				{
				}
				if (aborted || f.isFinished())
				{
					break;
				}
			}
		}
	}

	/**
	 * Adds two entries to each existing handler and to fileNodes. One is a hypervisor node for the
	 * host, keyed "". The other is a VM folder node at <host>/<VmFolderLogical>, keyed by the host
	 * name. Its data reads, for example, uuid=U|vmName=N|vmFolderPhysical=P followed by one "|"
	 * segment per other mount.
	 */
	private void addVmFolderNodes(String entryLogicalRootPath, String vmUuid, String VmFolderLogical, String vmFolderMount, String VmFolderPhysical, Set vmFolderOtherMounts)
	{
		String logicalPath = "";
		File vmaRoot = new File(entryLogicalRootPath);
		LocalFileEntry vmafile = this.newFileEntry(vmaRoot, entryLogicalRootPath);
		vmafile.setType("T");
		vmafile.setSize(0);
		vmafile.setFullSize(0);
		vmafile.setSizeText(Long.toString(0));
		vmafile.setData("");
		vmafile.setNodeType("HYPERVISOR_NODE");
		vmafile.setStatus((byte) 2);
		if (this.remoteHandler != null)
		{
			this.remoteHandler.addEntry(vmafile);
		}

		if (this.localHandler != null)
		{
			this.localHandler.addEntry(vmafile);
		}

		this.addNode(logicalPath, vmafile);

		logicalPath = entryLogicalRootPath;
		File vmFolder = new File(VmFolderPhysical);
		vmafile = this.newFileEntry(vmFolder, entryLogicalRootPath + "/" + VmFolderLogical);
		vmafile.setType("T");
		vmafile.setSize(0);
		vmafile.setFullSize(0);
		vmafile.setSizeText(Long.toString(0));

		String data = "uuid=" + vmUuid + "|" + "vmName" + "=" + VmFolderLogical + "|" + "vmFolderPhysical" + "=" + VmFolderPhysical;

		Object[] vmFolderOtherMountArray = vmFolderOtherMounts.toArray();

		// Other mounts are appended in the Set's iteration order.
		for (int onom = 0; onom < vmFolderOtherMountArray.length; onom++)
		{
			data += "|" + vmFolderOtherMountArray[onom];
		}

		vmafile.setData(data);
		vmafile.setNodeType("VMFOLDER_NODE");
		vmafile.setMountPath(vmFolderMount);
		vmafile.setStatus((byte) 2);
		if (this.remoteHandler != null)
		{
			this.remoteHandler.addEntry(vmafile);
		}

		if (this.localHandler != null)
		{
			this.localHandler.addEntry(vmafile);
		}

		this.addNode(logicalPath, vmafile);
	}

	/**
	 * SneakyThrows lets the checked Exception below leave this method without a throws clause.
	 */
	@SneakyThrows
	protected void addVmFileNode(File vmFile, String VmStorePhysical, String VmStorePath, String VmFileNameOri, String VmStoreOriName)
	{
		LocalFileEntry vmafile = this.newFileEntry(vmFile, VmStorePhysical);

		// Only regular files get type, size, data and mount path. A directory throws, and a path
		// that is neither is still added with only what newFileEntry set.
		if (vmFile.isFile())
		{
			vmafile.setType("F");
			vmafile.setLastModified(Long.toString(vmFile.lastModified()));
			vmafile.setSize(vmFile.length());
			vmafile.setFullSize(vmFile.length());
			vmafile.setSizeText(vmFile.length() + "");

			String data = "";
			data += "itemFolderPhysical" + "=" + VmStorePath;
			data += "|";
			data += "itemFilenameOriginal" + "=" + VmFileNameOri;

			vmafile.setData(data);
			vmafile.setNodeType("VMFILE_NODE");
			// The mount path is the datastore path, or "" when none matched, followed by the
			// stored file name.
			vmafile.setMountPath((VmStoreOriName == null ? "" : VmStoreOriName) + vmFile.getName());
			vmafile.setStatus((byte) 2);

		}
		else if (vmFile.isDirectory())
		{
			throw new Exception("Sub-directory under vm folder is not support!");

		}

		if (this.remoteHandler != null)
		{
			this.remoteHandler.addEntry(vmafile);
		}

		if (this.localHandler != null)
		{
			this.localHandler.addEntry(vmafile);
		}
		String logicalPath = PathUtil.getParentPath(VmStorePhysical);
		// Drops the last character of the parent path. For example, a parent of "a/b/" gives the
		// key "a/b".
		this.addNode(logicalPath.substring(0, logicalPath.length() - 1), vmafile);
	}

	protected void deleteWorkingDir()
	{
		// Removes the same <temp dir>/<backup set id> directory that workingDir points to.
		File f = new File(backupSet.getTempDir(), backupSet.getId());
		f.getAbsolutePath();
		FileOps.deleteDirectory(f);
	}

	protected void createSnapshotHandler()
	{
		snapshotHandler = new CachedClassBackupFile(listener, backupSet, backupJob, dispatchQueue, serverSession, backupContext, options);
	}

	protected void createLocalHandler(boolean isPreferenceEnabled) throws IOException, ParserConfigurationException, SAXException
	{
		// Casts snapshotHandler to CachedClassBackupFile, so createSnapshotHandler must run before
		// this.
		localHandler = new RemoteBackupFile(backupContext, backupSet, localIndex, listener, preferences, (CachedClassBackupFile) snapshotHandler);
	}

	protected void createRemoteHandler(boolean isPreferenceEnabled) throws IOException, ParserConfigurationException, SAXException
	{
		// The remote handler is built around copyHandler.
		remoteHandler = new RemoteBackupFileScan(backupContext, backupSet, remoteIndex, listener, preferences, isPreferenceEnabled, copyOptions, copyHandler);
	}

	/**
	 * Requests a job token. The backup is accepted only when the first response line equals the OK
	 * reply. Any other line, including null from an empty response, or any exception is reported
	 * through fireInterruptedBySystemEvent instead of being thrown.
	 */
	protected void startServerSession()
	{
		if (aborted)
		{
			return;
		}
		try
		{
			AuthEntry aEntry = backupContext.getAuthEntry();

			String user = aEntry.getUser();
			String pwd = aEntry.getPassword();

			// request a job token
			JobTokenRequest eout = new JobTokenRequest(user, pwd, backupSet.getId(), backupJob, getClientInfo(), serverSession.getSessionId(), backupContext);

			// connect and receive the result from server
			InputStream sin = eout.getResponse();
			BufferedReader reader = new BufferedReader(new InputStreamReader(sin));

			String s;
			try
			{
				s = reader.readLine();
			}
			finally
			{
				try
				{
					reader.close();
				}
				catch (IOException ex)
				{
				}
			}
			if ("<Reply><OK/></Reply>".equals(s))
			{
				// Deem OK if actually no error
				return;
			}

			throw new Exception(s);
		}
		catch (Exception e)
		{
			String msg = messages.getMessage("BS_LOG_START_ERROR", e.getMessage());
			listener.fireInterruptedBySystemEvent(msg);
		}
	}

	protected void finishBackup()
	{
		ServerEntry aEntry = backupContext.getServerEntry();
		String host = aEntry.getHost();
		String port = aEntry.getPort();
		String unum = backupSet.getId();

		try
		{
			// The last backup time is recorded and settings are saved only if the end request was
			// sent without an exception. The end-local event fires in either case.
			BackupEndRequest out = new BackupEndRequest(host, port, unum, backupJob, serverSession.getSessionId(), backupResult, backupContext);
			out.send(listener);

			backupSet.setLastBackupTime(System.currentTimeMillis());
			saveSettings(backupContext);

		}
		catch (Exception e)
		{
			listener.fireLogErrorEvent(e.getMessage());
		}

		listener.fireLogEndLocalEvent(backupResult);
	}

	/**
	 * Adds a clone of the node under the key. An entry equal to one already listed is skipped, and
	 * each add replaces the list with a new ArrayList.
	 */
	private void addNode(String key, LocalFileEntry node)
	{
		LocalFileEntry newNode = (LocalFileEntry) node.clone();

		if (fileNodes.containsKey(key))
		{
			ArrayList fileEntryList = new ArrayList((ArrayList) fileNodes.get(key));
			if (!fileEntryList.contains(newNode))
			{
				fileEntryList.add(newNode);
				fileNodes.put(key, fileEntryList);
			}
		}
		else
		{
			ArrayList al = new ArrayList();
			al.add(newNode);
			fileNodes.put(key, al);
		}
	}

	protected FileSystemSource createTaskContext() throws IOException
	{
		// The source receives the start time and whether the VMware module is enabled.
		return new VMwareFileSystemSource(messages, backupSet, listener, startTime, isVmwareEnabled());
	}

	@SneakyThrows
	protected void checkVmwareEnabled()
	{
		if (!isVmwareEnabled())
		{
			throw new Exception(messages.getMessage("BS_VMWARE_MODULE_NOT_ENABLED"));
		}
	}

	protected boolean isVmwareEnabled()
	{
		return backupContext.isLicensed() && backupContext.getServerEntry().isVMwareModuleEnabled();
	}

	/**
	 * Serves as the CancelCheck used by VMs and snapshot workers.
	 */
	public boolean isAborted()
	{
		return aborted;
	}
}
