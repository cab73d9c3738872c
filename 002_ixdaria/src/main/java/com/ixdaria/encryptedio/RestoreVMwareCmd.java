/*
 * Restores virtual machine backups in one of two ways, chosen by whether the restore root is
 * empty. With an empty root, it logs in to the hypervisor named in the backup set and drains
 * downloaded entries from the DownloadCommand queue. For each VM it checks datastores, deals with
 * an existing VM of the same uuid, writes its files to the host through restore tasks and submits
 * a post-restore task. With a root set, the base RestoreJob downloads locally; VM file nodes from
 * nodes are then copied into their recorded folders below that root. restoreContext holds the
 * shared cancel flag, UI callbacks, messages, replace choice and task logger.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.file.VirtualMachineFile;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RestoreVMwareCmd extends RestoreJob implements VmHostConstants
{
	private BackupEntry currentNode = null;
	/**
	 * Read only by the local-restore branch; each element is cast to BackupEntry and null elements
	 * are passed over.
	 */
	private List nodes = Collections.synchronizedList(new ArrayList(512));

	/**
	 * Constructor
	 * @param context context
	 * @param fileSet file set
	 * @param backupSetRoot backup set root
	 * @param restoreRoot restore root
	 * @param options restore options
	 * @param dispatcher event listener
	 */
	public RestoreVMwareCmd(BackupContext context, RestoreFileSet fileSet, String backupSetRoot, String restoreRoot, RestoreOptions options,
													EventDispatcher dispatcher)
	{
		this(context, fileSet, backupSetRoot, restoreRoot, options, "", dispatcher);
	}
	public RestoreVMwareCmd(BackupContext context, RestoreFileSet fileSet, String backupSetRoot, String restoreRoot, RestoreOptions options,
													String valBufID, EventDispatcher dispatcher)
	{
		super(context, fileSet, backupSetRoot, restoreRoot, options, dispatcher);
	}

	protected void restoreFiles(DownloadCommand command, String fileFilter, Collection files) throws MSVMExpt, RestoreException, IOException, InterruptedException
	{
		// An empty restore root selects the restore-to-hypervisor path; any other value restores
		// to local disk under that root.
		if ("".equals(restoreContext.restoreRoot))
		{
			BackupSetting bs = restoreContext.backupSet.getProfile();
			if (bs != null)
			{
				String jobName = bs.getName();
				restoreContext.jobName = jobName;
			}
			// The run is marked running with status 2 before the cancel check, so the cancel check
			// sees a run that has already started.
			restoreContext.running = true;
			restoreContext.restoreStatus = 2;
			if (restoreContext.cancelled)
			{
				// user request interrupted
				throw new RestoreException(resource.getMessage("USER_INTERRUPTED"));
			}

			command.append('/');
			// From here on, restoreRoot is no longer empty; it holds the backup set's restore-set
			// root as an absolute path.
			restoreContext.restoreRoot = restoreContext.backupSet.getRestoreSetRoot().getAbsolutePath();

			// Array order is fixed by getVMwareParams: host, port, app version, user, password,
			// and host options in slot 5, which is used here as the SSH port.
			String vmwareParams[] = getVMwareParams(restoreContext.backupSet);

			String vmwareHost = vmwareParams[0];
			String vmwarePort = vmwareParams[1];
			String appVersion = vmwareParams[2];
			String vmwareUser = vmwareParams[3];
			String vmwarePassword = vmwareParams[4];
			String sshPort = vmwareParams[5];

			VmHost vmHost = null;
			try
			{
				vmHost =
						VmHost.createHost(vmwareHost, vmwareUser, vmwarePassword, vmwarePort, sshPort, event, VmType.fromAppVersion(appVersion));
			}
			catch (VmHostException e)
			{
				// ask for new credentials until login succeeds or the user aborts
				while (true)
				{
					// cleanup shows the login dialog; an empty array means there is no dialog or
					// the user chose option 0, and both end the restore.
					String vmwareLoginInfo[] = cleanup();
					if (vmwareLoginInfo.length == 0)
					{
						restoreContext.ui.onProgress(restoreContext.messages.getMessage("RESTORE_STOP_BY_USER"));
						restoreContext.ui.onMessage(restoreContext.messages.getMessage("RESTORE_STOP_BY_USER"), "", -1);
						// user request interrupted
						throw new RestoreException(restoreContext.messages.getMessage("USER_INTERRUPTED"));
					}

					//try again now with new credentials
					vmwareUser = vmwareLoginInfo[0];
					vmwarePassword = vmwareLoginInfo[1];
					try
					{
						// The app version is read again on each retry, so the host type follows
						// the backup set's current value rather than the first one read.
						appVersion = getBackupSet().getVmAppVersion();
						vmHost =
								VmHost.createHost(vmwareHost, vmwareUser, vmwarePassword, vmwarePort, sshPort, event,
																		VmType.fromAppVersion(appVersion));
						break;
					}
					catch (VmHostException ex)
					{
						// login failed again, prompt once more
					}
				}
			}

			// Holds a clone of the VM folder node being restored. Later file entries are matched
			// against its path, and a repeat of that path triggers registration.
			BackupEntry vmFolderNode = null;
			try
			{
				boolean skipVM = false;
				Collection vmInfoList = null;
				// The loop keeps running while downloads are unfinished, entries are still queued,
				// or the logger still has submitted tasks, such as post-restore tasks from
				// registerVM. It stops at once on cancel.
				while ( ( ( ! command.isFinished ()) || ( ! command.isQueueEmpty ()) || (restoreContext.logger.getTaskCount () > 0)) && !restoreContext.cancelled
									)
				{
					BackupEntry entry = command.nextNode();
					if (entry == null)
					{
						//No file currently in the queue but download is still running, wait a while
						new SignalGate().awaitSignal(500);
						continue;
					}
					// The first folder node with a new path starts a VM. A later node with the
					// same path marks that VM as ready to register, so each step below runs once
					// per VM.
					if ("VMFOLDER_NODE".equals(entry.getNodeType()))
					{
						//new vm
						if (vmFolderNode != null && vmFolderNode.getPath().equals(entry.getPath()))
						{
							//only register once for each VM
							if (!skipVM)
							{
								// The VM info list is handed over as a fresh ArrayList copy, or as
								// an empty list when none was collected.
								registerVM(vmHost, vmFolderNode, vmInfoList == null ? new ArrayList() : new ArrayList(vmInfoList));
							}
							continue;
						}
						vmFolderNode = (BackupEntry) entry.clone();
						skipVM = false;
						// The returned map supplies the VM's keys: vmName, uuid, vmFolderPhysical,
						// and any key that starts with datastore.
						Map vmInfo = VirtualMachineFile.deleteJobDir(entry.getKey());
						try
						{
							// A missing datastore ends the whole restore through the return below,
							// not just this VM.
							checkDatastores(vmInfo, vmHost);
						}
						catch (VmHostException vhe)
						{
							String error =
									restoreContext.messages.getMessage(restoreContext.errorKey,
							                                       restoreContext.backupSet.getName(),
																												 "Hypervisor error: " + vmHost.getHost() + " : " + vhe.getMessage());
							restoreContext.ui.onError(error);
							restoreContext.ui.onMessage(error, "", -1);
							return;
						}
						String vmName = (String) vmInfo.get("vmName");
						String uuid = (String) vmInfo.get("uuid");
						String physicalFolder = (String) vmInfo.get("vmFolderPhysical");
						restoreContext.ui.onProgress(
								restoreContext.messages.getMessage(restoreContext.vmStatusKey, vmName,
								                        new Integer(-1)));
						restoreContext.ui.onMessage(
								restoreContext.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
																									 restoreContext.messages.getMessage(restoreContext.vmTitleKey)), vmName,
								-1);
						if (restoreContext.cancelled)
						{
							//interrupted
							return;
						}

						//check if VM currently registered at the hypervisor
						GuestVm oldVm = vmHost.findVm(uuid);

						// An existing VM is only handled when the hypervisor finds the same uuid;
						// otherwise the VM is restored without a prompt.
						if (oldVm != null)
						{
							//confirm to replace or not
							if (4 != restoreContext.replaceChoice &&
							    2 != restoreContext.replaceChoice)
							{
								restoreContext.replaceChoice = confirmReplaceVM(vmName);
							}
							if (3 == restoreContext.replaceChoice ||
							    4 == restoreContext.replaceChoice)
							{
								//don't replace
								restoreContext.ui.onMessage(restoreContext.replacedVmKey, vmName, -1);
								// With skipVM set, every file entry for this VM is ignored, and so
								// is its repeated folder node.
								skipVM = true;
								continue;
							}
							else if (0 == restoreContext.replaceChoice)
							{
								// user request interrupted
								throw new RestoreException(restoreContext.messages.getMessage("USER_INTERRUPTED"));
							}

							// Only a VM registered at the host is stopped first; an unregistered
							// one goes straight to inventory removal.
							if (vmHost.isRegistered(oldVm))
							{
								try
								{
									//power off the existing VM before it is replaced
									String message =
											restoreContext.messages.getMessage("VM_POWERING_OFF_VM", vmName);
									message = restoreContext.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",
											message);
									restoreContext.ui.onProgress(message);
									restoreContext.ui.onMessage(message, "", -1);

									// On failure the VM is logged as skipped rather than replaced,
									// and the restore goes on with the next VM. A VMHost (vSphere, Workstation) powers
									// it off in powerOffGuest; a vmrun host (PlayerHost) stops it in registerVm.
									if (vmHost instanceof VMHost)
									{
										((VMHost) vmHost).powerOffGuest(oldVm);
									}
									else
									{
										vmHost.registerVm(oldVm);
									}
								}
								catch (Exception e)
								{
									//failed to power off the VM
									String error =restoreContext.messages.
									                    getMessage("VMWARE_VM_AUTO_SHUTDOWN_GUEST_FAILED",
																				 vmName);
									String errorMsg = e.getMessage();
									error = restoreContext.messages.getMessage("MSG_WITH_REASON", error, errorMsg);
									restoreContext.ui.onError(error);
									restoreContext.ui.onMessage(error, "", -1);
									error = restoreContext.messages.getMessage("BS_GENERAL_MSG",
											restoreContext.replacedVmKey, vmName);
									restoreContext.ui.onWarning(error);
									//log as skipped
									restoreContext.ui.onMessage(restoreContext.replacedVmKey, vmName, -1);
									// A power-off failure skips only this VM, unlike the inventory
									// failure below, which ends the whole restore.
									skipVM = true;
									continue;
								}
							}

							try
							{
								//remove the existing VM from the inventory
								if (vmHost.getVmType().supportsFileCopy ())
								{
									String msg = restoreContext.messages.getMessage( "VM_REMOVE_FROM_INVENTORY", vmName);
									restoreContext.ui.onProgress(msg);
									restoreContext.ui.onMessage(msg, "", -1);

									vmHost.prepareVm(oldVm);
								}
							}
							catch (VmHostException vhe)
							{
								//stop the whole restore
								String error = restoreContext.messages.getMessage(restoreContext.errorKey, vmName,
								"(error: " + vhe.getMessage() + ")");
								restoreContext.ui.onError(error);

								error = restoreContext.messages.getMessage("VMWARE_REREGIST_VM_AGAINST_HYPERVISOR_FAILED");
								restoreContext.ui.onMessage(error, "", -1);
								return;
							}
						}
					}
					else
					{
						// Only entries below the current, non-skipped VM folder are restored.
						// Files of a skipped VM, or files seen before any folder node, are passed
						// over.
						if (vmFolderNode != null && !skipVM && entry.getPath().startsWith(vmFolderNode.getPath()))
						{
							//file
							if (restoreContext.cancelled)
							{
								return;
							}
							// itemFolderPhysical is the folder on the host, and
							// itemFilenameOriginal, when present, replaces the local file's name.
							Map vmInfo = VirtualMachineFile.deleteJobDir(entry.getKey());
							String directory = (String) vmInfo.get("itemFolderPhysical");
							String slash = FileOps.getSeparatorSuffix(directory);
							//create the target folder on the host
							vmHost.makeDirs(directory);
							String filename = null;
							File sourceFile = new File(entry.getLocalPath());
							if (vmInfo.containsKey("itemFilenameOriginal"))
							{
								filename = (String) vmInfo.get("itemFilenameOriginal");
							}
							else
							{
								filename = sourceFile.getName();
							}
							File targetFile = null;
							boolean compareFile = false;
							// The per-type flag decides whether the target is resolved and checked
							// below restoreRoot, or built directly from the host folder.
							if (vmFileCopyTypes[vmHost.getVmType().ordinal()])
							{
								targetFile = resolveRestoreFile(FileOps.normalizeFolder(directory),
								                                           filename);
							}
							else
							{
								targetFile = new File(directory, filename);
							}

							// This joins the folder and name with exactly one separator. For
							// example, with "/" as the separator, "/vmfs/vm1" and "a.vmdk" give
							// "/vmfs/vm1/a.vmdk", and "/vmfs/vm1/" gives the same.
							if (!directory.endsWith(slash))
							{
								directory = directory + slash;
							}
							String targetFileName = directory + filename;
							Date modDate = FileRestoreTask2.parseEntryDate(entry);
							if (compareFile)
							{
								long targetFileSize = vmHost.getFileLength(targetFileName);
								long targetModDate = vmHost.getLastModified(targetFileName);
								if (targetFileSize == entry.getSize() && modDate.getTime() == targetModDate)
								{
									String message =
											restoreContext.messages.getMessage("ONLINE_RESTORE_CMD_SAME_FILE_MSG", filename);
									restoreContext.ui.onProgress(message);
									restoreContext.ui.onMessage(message, "", -1);
									continue;
								}
							}
							// The task is built through the overridable factory and run in this
							// thread before the next entry is taken.
							FileRestoreTask2 fileTask = createRestoreTask(entry, targetFile, targetFileName, modDate.getTime(), vmHost);
							fileTask.restore();
						}
					}
				}
			}
			finally
			{
				//Clean up
				vmHost.refresh();
			}
		}
		else
		{
			// The base class downloads the files under restoreRoot first; the loop below then
			// rearranges them from the backed-up layout into the VM folders.
			super.restoreFiles(command, fileFilter, files);

			//copy vm files and collect hypervisor and vm folders for deletion
			List oldfiles = new LinkedList();
			for (int i=0; i<nodes.size(); i++)
			{
				final BackupEntry entry = (BackupEntry)nodes.get(i);
				if (entry != null)
				{
					final String nodeType = entry.getNodeType ();
					// Hypervisor and VM folder nodes are only collected here; they are deleted
					// after every VM file has been copied out of them.
					if ( "HYPERVISOR_NODE".equals ( nodeType) || "VMFOLDER_NODE".equals(nodeType))
					{
						//deleted later in reverse order
						oldfiles.add(FileRestoreTask2.getRestoreFile(entry.getLocalPath(), backupSetRoot, restoreContext.restoreRoot));
					}
					else if ("VMFILE_NODE".equals(nodeType))
					{
						// The same map keys as in the hypervisor path give the target folder and
						// the optional original file name.
						Map vmInfo = VirtualMachineFile.deleteJobDir(entry.getKey ());
						File source = FileRestoreTask2.getRestoreFile(entry.getLocalPath(), backupSetRoot, restoreContext.restoreRoot);
						String directory = (String) vmInfo.get("itemFolderPhysical");
						String filename = null;
						if (vmInfo.containsKey("itemFilenameOriginal"))
						{
							filename = (String) vmInfo.get("itemFilenameOriginal");
						}
						else
						{
							//use filename from sourcefile
							filename = source.getName();
						}
						File restoreBase = new File(restoreContext.restoreRoot);
						File targetDirectory = new File(restoreContext.restoreRoot, directory);
						File targetFile = new File(targetDirectory, filename);
						// The copy is refused when the recorded folder or name would leave
						// restoreRoot. For example, root "/r" with folder "../x" gives canonical
						// "/x", which is not below "/r/", so an IOException is thrown.
						if (!isWithin(restoreBase, targetDirectory) || !isWithin(restoreBase, targetFile))
						{
							throw new IOException("[RestoreVMwareCmd.restoreFiles] Restore file '" + targetFile.getPath()
									+ "' is outside of restore path '" + restoreContext.restoreRoot + "'");
						}
						FileOps.ensureDirectory(targetDirectory);
						//copy file to target
						FileOps.copyFile(source, targetFile);
					}
				}
			}

			//Reverse for correct clean up
			List files2Delete = new LinkedList();
			// The order is reversed so entries that came later in nodes, typically nested folders,
			// are deleted before the folders that contain them.
			int count = oldfiles.size()-1;
			for(int i = count; i>=0;i--)
			{
				files2Delete.add((File)oldfiles.get(i));
			}

			//delete old files
			File restoreFile = null;
			for (int i=0; i<files2Delete.size(); i++)
			{
				restoreFile = (File) files2Delete.get(i);
				// File.delete returns false instead of throwing, so a folder that still holds
				// files stays in place and the restore goes on.
				restoreFile.delete ();
			}
		}
	}

	/**
	 * Returns an empty array when no login dialog is set or the user picks option 0; otherwise it
	 * returns exactly two elements, the user name and the password.
	 */
	private String[] cleanup()
	{
		if (restoreContext.VMWARE_LOGIN_DIALOG == null)
		{
			return new String[]{};
		}
		else
		{
			int option = restoreContext.VMWARE_LOGIN_DIALOG.showLoginDialog(restoreContext.messages.getMessage("VMWARE_LOGIN_FAILED_TITLE"),
																																restoreContext.messages.getMessage("VMWARE_LOGIN_INFO_REQUEST"),
																																restoreContext.messages.getMessage("VMWARE_LOGIN_ABORT_OPTIONS"),
																																restoreContext.messages.getMessage("VMWARE_USERNAME"),
																																restoreContext.messages.getMessage("VMWARE_PASSWORD"));
			if (option == 0)
			{
				return new String[]{} ;
			}
			else
			{
				return (new String[]{restoreContext.VMWARE_LOGIN_DIALOG.getUsername(), restoreContext.VMWARE_LOGIN_DIALOG.getPassword() });
			}
		}
	}

	protected String[] getVMwareParams(RestoreFileSet rfs)
	{
		BackupSet backupSet;
		// The backup set is looked up by the file set's job name; the array order below is what
		// restoreFiles reads by index.
		backupSet = context.getProfile().getBackupSet(rfs.getJobName());
		return new String[]{backupSet.getVmHost(), backupSet.getVmPort(), backupSet.getVmAppVersion(),
		                   backupSet.getVmUser(), backupSet.getVmPassword(), backupSet.getVmHostOptions()};
	}


	private void checkDatastores(Map vmInfo, VmHost vmHost) throws VmHostException
	{
		// Every key starting with "datastore" is treated as a host path that must exist. The first
		// missing one throws with that path, and a map without such keys passes.
		Set keys = vmInfo.keySet();
		String key = null;
		String datastorePath = null;
		for (Iterator iterator = keys.iterator(); iterator.hasNext(); )
		{
			key = (String) iterator.next();

			if (key.startsWith("datastore"))
			{
				// test if datastore exists
				datastorePath = (String) vmInfo.get(key);
				if (!vmHost.fileExists(datastorePath))
				{
					String errorMsg = datastorePath + " does not exist";
					throw new VmHostException(errorMsg);
				}
			}

		}


	}

	private int confirmReplaceVM(String vmName)
	{
		String replaceConfirmMsg = restoreContext.messages.getMessage("VMWARE_CONFIRM_VM_EXIST", vmName);
		// The raw dialog value is returned unchanged; restoreFiles interprets it and keeps it in
		// restoreContext.replaceChoice.
		int replaceChoice = restoreContext.showConfirmDialog(
							2,
	            restoreContext.messages.getMessage("VMWARE_CONFIRM_REPLACE_VM_TITLE"), "",
	            replaceConfirmMsg,
	            restoreContext.messages.getMessage("VMWARE_REPLACE_VM") );
		return replaceChoice;
	}


	/**
	 * Submits a post-restore task for the restored VM.
	 *
	 * @param vmInfoList ArrayList
	 */
	protected void registerVM(VmHost vmHost, BackupEntry entry, ArrayList vmInfoList)
	{
		try
		{
			// When cancelled, no task is submitted and the caller sees a normal return.
			if (restoreContext.cancelled)
			{
				return;
			}
			Map vmInfo = VirtualMachineFile.deleteJobDir(entry.getKey());
			String vmFolderPhysical = (String) vmInfo.get("vmFolderPhysical");
			PostRestoreVMTask task = new PostRestoreVMTask(restoreContext, entry, vmInfoList, vmFolderPhysical, vmHost);
			// The submitted task raises the logger's task count, which keeps the download loop in
			// restoreFiles running until the task completes.
			restoreContext.logger.submit(task, "[PostRestoreVMwareTask] " + entry.getPath());
		}
		catch (Throwable ex)
		{
			// Any failure, even an unchecked one, is wrapped in an IOException with its cause and
			// thrown without a throws clause.
			IOException ioe = new IOException("[RestoreVMwareCmd.registerVM] Unexpected error. " +
				ex.getMessage());
			ioe.initCause(ex);
			throw sneakyThrow(ioe);
		}
	}


	protected FileRestoreTask2 createRestoreTask(BackupEntry entry, File targetFile,
	    	String fullFileName, long modDate, VmHost vmHost)
	{
		return new FileRestoreTask3(restoreContext, entry, targetFile, fullFileName, modDate, vmHost);
	}

	/**
	 * Resolves the restore file below the target path.
	 * @param relPathName a String, relative path name.
	 * @param fileName a String, file name in relative path
	 * @return the restore file object.
	 */
	public File resolveRestoreFile(String relPathName, String fileName)
	{
		// The result is restoreRoot/relPathName/fileName, returned only after both the folder and
		// the file are confirmed to stay below restoreRoot.
		File targetDir = new File(restoreContext.restoreRoot, relPathName);
		File target = new File(targetDir, fileName);
		try
		{
			File restoreBase = new File(restoreContext.restoreRoot);
			if (!isWithin(restoreBase, targetDir) || !isWithin(restoreBase, target))
			{
				throw new IOException("[RestoreVMwareCmd.resolveRestoreFile] Restore file '" + target.getPath()
						+ "' is outside of restore path '" + restoreContext.restoreRoot + "'");
			}
		}
		catch (IOException ioe)
		{
			// The check's IOException, including one from canonical path resolution, leaves this
			// method undeclared through sneakyThrow.
			throw sneakyThrow(ioe);
		}
		return target;
	}

	// tells whether file resolves to base or to a location below base
	private static boolean isWithin(File base, File file) throws IOException
	{
		// Canonical paths resolve "." and ".." before comparing, so relative segments cannot step
		// outside base unnoticed.
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The trailing separator stops a sibling with a shared prefix from matching. For example,
		// "/r2/f" does not start with "/r/", so it is not within "/r".
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is inferred as an unchecked type at each call site, so a checked exception passes
		// through without a declaration. The RuntimeException return type lets callers write throw
		// to end control flow.
		throw (T) thrown;
	}

}
