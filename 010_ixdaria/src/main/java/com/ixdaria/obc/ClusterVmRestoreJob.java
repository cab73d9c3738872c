/*
 * Restores virtual machines from a backup set item by item and, when the local node runs the
 * cluster service, rebuilds each VM's cluster group and resources afterwards. An empty selection
 * switches the job into a per-VM mode; any other selection falls through to the ordinary file
 * restore of the parent class. In per-VM mode, restoreFiles pulls items through nextVmEntry, which
 * records the cluster name, collects resource items and starts restore tasks for mapped files
 * until it reaches the next VM item. For each VM, its two config XML files are restored first,
 * because buildVmMap reads them to decide where the VM's files go. The fields clusterName,
 * restoredFiles, componentsFile and writersFile carry state across VMs.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MSClusterExpt;
import com.ixdaria.afc.microsoft.MSClusterManager;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.obc.core.ClientCore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import com.ixdaria.afc.microsoft.MSClusterManager$ClusterGroup;
import com.ixdaria.afc.microsoft.MSClusterManager$ClusterGroupResource;

/**
 * Restores virtual machines from the current {@link FileSetDownloader} object and,
 * when the cluster service is running, re-creates their cluster groups and resources.
 */
public class ClusterVmRestoreJob extends RestoreFilesCmd
{
	/**
	 * Created only in per-VM mode, so it stays null when a selection is given and the parent
	 * restore path runs instead.
	 */
	protected HyperVBackup clusterHelper = null;

	/**
	 * Fixed target in the working directory; it is overwritten for every VM, so only one VM's
	 * config is valid at a time.
	 */
	protected File componentsFile;

	protected File writersFile;

	private boolean xmlOnlyMode = false;

	/**
	 * Used as a set: keys are normalized VM paths and the absolute config file paths, and values
	 * are always the empty string.
	 */
	private HashMap restoredFiles = new HashMap();

	/**
	 * Starts empty and is set by nextVmEntry from the path of the latest server or cluster type
	 * item, so it depends on that item arriving before the VMs that need it.
	 */
	private String clusterName = "";

	public ClusterVmRestoreJob(ClientCore core, RestoreSet rs,
			String restoreSetName, String selection, RestoreOptions options, RestoreContext context) throws MSClusterExpt, MSVMExpt
	{
		this(core, rs, restoreSetName, selection, options, "", context);
	}

	public ClusterVmRestoreJob(ClientCore core, RestoreSet rs,
			String restoreSetName, String selection, RestoreOptions options, String target_representation, RestoreContext context) throws MSClusterExpt, MSVMExpt
	{
		super(core, rs, restoreSetName, selection, options, context);
		// An empty selection turns on per-VM mode; otherwise none of the per-VM fields are set up.
		if ("".equals(selection))
		{
			xmlOnlyMode = true;

			clusterHelper = new HyperVBackup(rs, context);

			componentsFile = new File(rs.getWorkingDir(), "components.xml");
			writersFile    = new File(rs.getWorkingDir(), "writers.xml");

			// The config XML files are later written into this directory, so it must exist before
			// the first restore task starts.
			if(!rs.getWorkingDir().exists())
				FileOps.mkdirs(rs.getWorkingDir());
		}
	}

	@Override
	protected void restoreFiles(FileSetDownloader restoreEngine, String restoreLocation, Collection restoreFileList) throws MSVMExpt, JobCancelledException, IOException, InterruptedException
	{
		if (!xmlOnlyMode)
		{ // perform usual file restore jobs
			super.restoreFiles(restoreEngine, restoreLocation, restoreFileList);
		}
		else
		{
			// When the backup set has an XML restore item, its path becomes the restore location.
			RestoreItem xmlRestoreItem = job.backupSet.getXmlRestoreItem();
			if (xmlRestoreItem != null)
			{
				String path = xmlRestoreItem.getPath();
				job.restoreLocation.setPath(path);
			}
			job.restoreStarted = true;

			job.restoreState = 2;

			if(job.cancelled)
				throw new JobCancelledException(obcRes.getMessage("USER_INTERRUPTED"));

			// The first call passes a null VM map and a throwaway resource map, so file and
			// resource items seen before the first VM are not restored; server or cluster items
			// still update clusterName.
			FileSetItem restoreItem = nextVmEntry(restoreEngine, null);
			while(!job.cancelled && restoreItem != null)
			{
				// The normalized path is both the duplicate key and the lookup key for the cluster
				// group and the VM map.
				String vmKey = FileOps.normalizePath(restoreItem.getPath());

				// prevent restoring the same vm more than once
				if(restoredFiles.containsKey(vmKey))
				{
					// This advance is what moves on after the skip and cancel-free continue
					// statements in the cluster branch, because those leave restoreItem on a VM
					// that is already recorded here.
					restoreItem = nextVmEntry(restoreEngine, null);
					continue;
				}
				restoredFiles.put(vmKey, "");

				String vmName = restoreItem.getName();
				FileSetItem vmItem = restoreItem;
				final String startString =
					obcRes.getMessage("BS_GENERAL_MSG", obcRes.getMessage("RS_RESTORE_VM"), "\"" + vmName + "\"");
				job.listener.logInfo(startString);
				job.listener.addMessage(startString, "", 0);

				// Must run before buildVmMap, which reads componentsFile and writersFile; any
				// failure in it is rethrown unchanged.
				restoreConfigFiles(restoreItem);   // retrieve vm config files

				if(clusterHelper.isClusterRunning())
				{
					// Every shown exit from this branch (node skip, VM skip, cancel and normal
					// end) closes this handle.
					long pCluster = clusterHelper.openCluster(ClockUtil.now(), job.listener);

					MSClusterManager$ClusterGroup group = clusterHelper.findGroup(vmKey);
					if(group != null)
					{
						// A group owned by another node is left alone; the continue re-enters the
						// loop with the same item, which the duplicate check then advances past.
						if(!group.getCurrentOwner().equals(OperatingSystemFlags.getComputerName()))
						{
							String msg = obcRes.getMessage("SKIP_RESTORE_VM_IN_DIFFERENT_NODE", group.getName(), group.getCurrentOwner());
							job.listener.logWarning(msg);
							job.listener.addMessage(msg, "", 0);
							clusterHelper.closeCluster(pCluster);
							continue;
						}

						// Choices 2 and 4 are kept for later VMs, so the dialog is shown again
						// only while the stored choice is something else.
						if((4 != job.overwriteChoice) && (2 != job.overwriteChoice))
						{
							job.overwriteChoice = confirmReplaceVm(group.getName());
						}

						// Choices 3 and 4 skip this VM, 0 cancels the job, and any other value
						// falls through to destroy and re-create the group.
						if(3 == job.overwriteChoice || 4 == job.overwriteChoice)
						{ // skip this vm
							job.listener.logInfo(obcRes.getMessage("BS_GENERAL_MSG", job.skipMessage, group.getName()));
							job.listener.addMessage(job.skipMessage, group.getName(), -1);
							clusterHelper.closeCluster(pCluster);
							continue;
						}
						else if(0 == job.overwriteChoice)
						{ // user cancelled the job
							clusterHelper.closeCluster(pCluster);
							throw new JobCancelledException(job.dialogRes.getMessage("USER_INTERRUPTED"));
						}

						job.listener.logInfo(obcRes.getMessage("DESTROY_CLUSTER_GROUP", group.getName()));
						clusterHelper.destroyGroup(pCluster, group.getName());
					}

					// Maps backed-up file paths to entries that give the target path and relative
					// path, built from the config XMLs just restored.
					HashMap tempMap = clusterHelper.buildVmMap(clusterName, componentsFile.getAbsolutePath(), writersFile.getAbsolutePath(), vmKey);

					HashMap resourceMap = new HashMap();
					try
					{
						// Drains and restores this VM's mapped files and collects its resource
						// items, and also returns the next VM item, which becomes the item for the
						// next loop pass.
						restoreItem = nextVmEntry(restoreEngine, tempMap, resourceMap);
						// Polls every 500 ms until the restore tasks started above have finished
						// or the job is cancelled.
						while(!job.cancelled && job.taskQueue.pendingCount() > 0)
						{
							new Sleeper().sleep(500L);
						}
						if(job.cancelled)
						{
							clusterHelper.closeCluster(pCluster);
							throw new JobCancelledException(obcRes.getMessage("USER_INTERRUPTED"));
						}

						final String restoreCompleteString =
							obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
									startString, obcRes.getMessage("BS_COMPLETE"));
						job.listener.logInfo(restoreCompleteString);
						job.listener.addMessage(restoreCompleteString, "", 0);
					}
					finally
					{
						clusterHelper.cleanup();
					}

					final String createClusterGroup = obcRes.getMessage("CREATE_CLUSTER_GROUP" , vmName);
					job.listener.logInfo(createClusterGroup);
					long pClusterGroup = clusterHelper.createGroup(pCluster, vmName, job.listener);

					MSClusterManager$ClusterGroup vmGroup = new MSClusterManager$ClusterGroup(clusterName);

					// An empty decoded array means no group properties were saved, so properties
					// and preferred nodes are left as the new group has them.
					byte[] propertyBytes = XmlBytesCodec.decode(vmItem.getProperties());
					if(propertyBytes.length > 0)
					{
						vmGroup.parseBytes(propertyBytes);
						clusterHelper.setGroupProperties(pClusterGroup, vmGroup.getCommonProperties(), vmGroup.getPrivateProperties());
						ArrayList nodeList = vmGroup.getPreferredNode();
						int size = nodeList.size();
						String nodeName[] = new String[size];
						for(int j = 0; j < nodeList.size(); j++)
						{
							nodeName[j] = (String)nodeList.get(j);
						}
						// The array is copied out of the list so its length equals the size
						// argument; for example, a list of two nodes gives size 2.
						clusterHelper.setPreferredNodes(pCluster, pClusterGroup, nodeName, size);
					}

					// Creates the resources parsed from the saved group and stores each new handle
					// back into the resource objects.
					restoreGroupResources(pCluster, pClusterGroup, vmGroup);

					Collection resourceList = resourceMap.values();
					for(Iterator iter = resourceList.iterator(); iter.hasNext(); )
					{
						FileSetItem resourceItem = (FileSetItem)iter.next();
						MSClusterManager$ClusterGroupResource resourceNew = new MSClusterManager$ClusterGroupResource(clusterName);
						resourceNew.parseBytes(XmlBytesCodec.decode(resourceItem.getProperties()));

						String resourceName = resourceNew.getName();
						long pResource = -1;

						final String addClusterResource = obcRes.getMessage("ADD_CLUSTER_RESOURCE", resourceName);
						job.listener.logInfo(addClusterResource);

						MSClusterManager$ClusterGroupResource resourceOld = null;
						//get old resource oject by resource type name
						resourceOld = findResourceByType(vmGroup, resourceNew.getType());
						if(resourceOld != null)
						{ // if the resource known by resource type exsits in the group, replace it with the new resource
							pResource = resourceOld.getPointer();
							clusterHelper.renameResource(pResource, resourceName);
							clusterHelper.setResourceProperties(pResource, resourceNew.getCommonProperties(), resourceNew.getPrivateProperties());
							resourceNew.setPointer(pResource);
							replaceResource(vmGroup, resourceOld, resourceNew);
						}
						else
						{
							// A physical disk is attached by name with its saved properties; a
							// result of zero or less means the disk was not found and this
							// resource is skipped.
							if("Physical Disk".equals(resourceNew.getType()))
							{
								pResource = clusterHelper.addPhysicalDisk(pCluster, pClusterGroup, resourceNew.getName(),
										resourceNew.getCommonProperties(),
										resourceNew.getPrivateProperties());
								// The continue also skips the preferred node sync below, which
								// needs a valid handle and a loaded resourceOld.
								if(pResource <= 0)
								{
									job.listener.logWarning(obcRes.getMessage("CLUSTER_DISK_NOT_FOUND", resourceNew.getName()));
									continue;
								}
								resourceOld = new MSClusterManager$ClusterGroupResource(clusterName);
								// Loads the current state into resourceOld so its preferred nodes
								// can be compared with the saved ones below.
								clusterHelper.loadResource(pCluster, pResource, resourceOld);
								resourceNew.setPointer(pResource);
								vmGroup.addClusterResource(resourceNew);
							}
							else
							{
								// Any other type is created empty and then given the saved
								// properties; a handle of zero or less is logged as a failure and
								// skipped.
								pResource = clusterHelper.createResource(pCluster, pClusterGroup, resourceName, resourceNew.getType(), job.listener);
								if(pResource <= 0)
								{
									job.listener.logWarning(obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
											addClusterResource, obcRes.getMessage("BS_FAILED")));
									continue;
								}
								resourceOld = new MSClusterManager$ClusterGroupResource(clusterName);
								clusterHelper.loadResource(pCluster, pResource, resourceOld);
								clusterHelper.setResourceProperties(pResource, resourceNew.getCommonProperties(), resourceNew.getPrivateProperties());
								resourceNew.setPointer(pResource);
								vmGroup.addClusterResource(resourceNew);
							}
						}

						// Both lists are edited in place: nodes present in both, compared ignoring
						// case, are removed from each.
						ArrayList aListNode = resourceNew.getPreferredNode();
						ArrayList aListOrg = resourceOld.getPreferredNode();
						// Example: old [A, B] and new [b, C] leave old [A] and new [C], so A is
						// removed and C is added while B stays untouched.
						for(Iterator oldIter = aListOrg.iterator(); oldIter.hasNext(); )
						{ //remove from list if new set contains old node
							String sOldName = (String)oldIter.next();
							for(Iterator newIter = aListNode.iterator(); newIter.hasNext(); )
							{
								String sNewName = (String)newIter.next();
								if(sNewName.equalsIgnoreCase(sOldName))
								{
									oldIter.remove();
									newIter.remove();
									break;
								}
							}
						}

						for(int m = 0; m < aListOrg.size(); m++)
						{
							String nodeName = (String)aListOrg.get(m);
							clusterHelper.removePreferredNode(pCluster, pResource, nodeName);
						}

						for(int m = 0; m < aListNode.size(); m++)
						{
							String nodeName = (String)aListNode.get(m);
							clusterHelper.addPreferredNode(pCluster, pResource, nodeName);
						}
					}

					// get vm's resource list and statuses
					ArrayList vmResourceList = vmGroup.getClusterResource();
					// Each resource with a valid handle gets its saved dependencies back and is
					// then started; resources without one are skipped.
					for(Iterator iter = vmResourceList.iterator(); iter.hasNext(); )
					{
						MSClusterManager$ClusterGroupResource res = (MSClusterManager$ClusterGroupResource)iter.next();
						long pTemp = res.getPointer();
						boolean isOwnedByCurrentNode = false;
						if(pTemp > 0)
						{
							// An online resource is taken offline while dependencies are added and
							// is brought back online afterwards; the flag records that it had been
							// online.
							if("Online".equals(res.getStatusString()) ||
									"OnlinePending".equals(res.getStatusString()))
							{
								clusterHelper.offlineResource(pTemp);
								isOwnedByCurrentNode = true;
							}

							//recover dependency list
							ArrayList dependencies = res.getDependencies();
							for(int ii = 0; ii < dependencies.size(); ii++)
							{
								String depResource = (String)dependencies.get(ii);
								clusterHelper.addDependency(pCluster, pTemp, depResource);
							}
							if(isOwnedByCurrentNode)
							{
								clusterHelper.onlineResource(pTemp);
							}
						}

						if(pTemp > 0)
							clusterHelper.startResource(pTemp, job.listener);
					}

					clusterHelper.startGroup(pClusterGroup, job.listener);

					clusterHelper.closeCluster(pCluster);

					job.listener.logInfo(obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
							createClusterGroup, obcRes.getMessage("BS_COMPLETE")));
				}
				else
				{ // cluster service not running on local node
					// Without the cluster service, only the VM's files are restored and no group
					// work is done.
					HashMap tempMap = clusterHelper.buildVmMap(clusterName, componentsFile.getAbsolutePath(), writersFile.getAbsolutePath(), vmKey);
					try
					{
						// Same dual role as in the cluster branch: restores this VM's mapped files
						// and returns the next VM item.
						restoreItem = nextVmEntry(restoreEngine, tempMap);
						while(!job.cancelled && job.taskQueue.pendingCount() > 0)
						{
							new Sleeper().sleep(500L);
						}

						final String restoreCompleteString =
							obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER",
									startString, obcRes.getMessage("BS_COMPLETE"));
						job.listener.logInfo(restoreCompleteString);
						job.listener.addMessage(restoreCompleteString, "", 0);

					}
					finally
					{
						clusterHelper.cleanup();
						// The config files are removed only in this branch; the cluster branch
						// leaves them in place until the next VM overwrites them.
						FileOps.delete(componentsFile);
						FileOps.delete(writersFile);
					}
				}
			}
		}
	}

	private void restoreConfigFiles(FileSetItem restoreItem)
	{
		try
		{
			// The VM-level config path is tried first; the cluster-level path, built from
			// clusterName, is used only when the VM-level entry is missing or has no files.
			String componentsFilePath = clusterHelper.getConfigPath(restoreItem.getPath(), "components.xml");
			String writersFilePath    = clusterHelper.getConfigPath(restoreItem.getPath(), "writers.xml");

			String getConfigXmlStartString = obcRes.getMessage("RS_GET_CONFIG_XML") + " [" + restoreItem.getName() + "]";
			job.listener.logInfo(getConfigXmlStartString);
			job.listener.addMessage(getConfigXmlStartString, "", 0);

			restoreItem = readConfigEntry(componentsFilePath);
			if (restoreItem == null || restoreItem.getFiles() == null || restoreItem.getFiles().size() == 0)
			{
				String clusterComponentsFilePath = clusterHelper.getConfigPath(clusterName, "components.xml");
				restoreItem      = readConfigEntry(clusterComponentsFilePath);
				if (restoreItem == null || restoreItem.getFiles() == null || restoreItem.getFiles().size() == 0)
					throw new Exception(obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", getConfigXmlStartString, obcRes.getMessage("BS_FAILED")));
			}
			// The task is started here but is only waited on after the writers task has also
			// started.
			createRestoreTask(restoreItem, componentsFile, "", null, null).start();
			restoredFiles.put(componentsFile.getAbsolutePath(), "");

			restoreItem = readConfigEntry(writersFilePath);
			if (restoreItem == null || restoreItem.getFiles() == null || restoreItem.getFiles().size() == 0)
			{
				String clusterWritersFilePath = clusterHelper.getConfigPath(clusterName, "writers.xml");
				restoreItem      = readConfigEntry(clusterWritersFilePath);
				if (restoreItem == null || restoreItem.getFiles() == null || restoreItem.getFiles().size() == 0)
					throw new Exception(obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", getConfigXmlStartString, obcRes.getMessage("BS_FAILED")));
			}
			createRestoreTask(restoreItem, writersFile, "", null, null).start();
			// Both config downloads must finish before buildVmMap reads the files, so this polls
			// until no tasks are pending.
			while (!job.cancelled && job.taskQueue.pendingCount() > 0)
			{
				new Sleeper().sleep(500L);
			}

			String getConfigXmlCompleteString = obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", getConfigXmlStartString, obcRes.getMessage("BS_COMPLETE"));
			job.listener.logInfo(getConfigXmlCompleteString);
			job.listener.addMessage(getConfigXmlCompleteString, "", 0);

			restoredFiles.put(writersFile.getAbsolutePath(), "");
		}
		catch (Throwable t)
		{
			// Rethrows the original exception without wrapping it, so checked exceptions escape
			// even though this method declares none.
			throw sneakyThrow(t);
		}
	}

	private FileSetItem nextVmEntry(FileSetDownloader restoreEngine, HashMap vmMap) throws JobCancelledException, InterruptedException
	{
		return nextVmEntry(restoreEngine, vmMap, new HashMap());
	}

	/**
	 * Returns the next VM item to restore. <br>If the VM restore is done, this
	 * method returns <code>null</code>.
	 */
	private FileSetItem nextVmEntry(FileSetDownloader restoreEngine, HashMap vmMap, HashMap resourceMap) throws JobCancelledException, InterruptedException
	{
		// Runs until the downloader is both finished and empty; a null item means nothing is ready
		// yet, so it waits 500 ms and retries.
		while(!(restoreEngine.isFinished() && restoreEngine.isEmpty()))
		{
			FileSetItem restoreItem = restoreEngine.nextItem();
			if (restoreItem == null)
			{
				new Sleeper().sleep(500L);
				continue;
			}

			if("SERVER_TYPE".equals(restoreItem.getType()) || "CLUSTER_TYPE".equals(restoreItem.getType()))
			{
				clusterName = restoreItem.getPath();
			}
			else if (MSClusterManager.isClusterResource(restoreItem.getType()))
			{
				// Keyed by path; the first item for a path wins and later duplicates are ignored.
				if(!resourceMap.containsKey(restoreItem.getPath()))
					resourceMap.put(restoreItem.getPath(), restoreItem);
			}
			else if ("VM_TYPE".equals(restoreItem.getType()))
			{
				// Returns as soon as a VM item appears, leaving any later items for the next call.
				return restoreItem;
			}
			else
			{
				// Items absent from the map, or any item when the map is null, are consumed
				// without being restored.
				if(vmMap != null)
				{
					VmMappingEntry mapEntry = (VmMappingEntry)(vmMap.get(restoreItem.getPath()));
					if(mapEntry != null)
					{
						String xmlContent = mapEntry.getTargetPath();
						File packFile = new File(xmlContent);
						// Each mapped file gets its own task, written to the target path from the
						// map entry; these tasks are awaited through the task queue by the caller.
						createRestoreTask(restoreItem, packFile, mapEntry.getRelativePath(), null, null).start();
					}
				}
			}
		}
		return null;
	}

	protected FileSetItem readConfigEntry(String filePath) throws JobCancelledException, IOException, InterruptedException, ParserConfigurationException, SAXException
	{
		// Looks up the backed-up entry for one file path in the current backup set.
		return RestoreConfigReader.readEntry(job.restoreClient, job.backupSet, job.backupSet.getBackupSetId(), filePath, "F");
	}

	private MSClusterManager$ClusterGroupResource findResourceByType(MSClusterManager$ClusterGroup group, String objectType)
	{
		// Returns the first resource whose type equals the argument exactly, or null when none
		// does.
		ArrayList resourceList = group.getClusterResource();
		for(int i = 0; i < resourceList.size(); i++)
		{
			MSClusterManager$ClusterGroupResource res = (MSClusterManager$ClusterGroupResource)resourceList.get(i);
			if(res.getType().equals(objectType))
			{
				return res;
			}
		}
		return null;
	}

	private void replaceResource(MSClusterManager$ClusterGroup group, MSClusterManager$ClusterGroupResource oldResource, MSClusterManager$ClusterGroupResource newResource)
	{
		ArrayList resourceList = group.getClusterResource();
		for(int i = 0; i < resourceList.size(); i++)
		{
			// Replaces in place so the list keeps its order; every element equal to the old
			// resource is swapped out.
			if(((MSClusterManager$ClusterGroupResource)resourceList.get(i)).equals(oldResource))
			{
				resourceList.remove(i);
				resourceList.add(i, newResource);
			}
		}
	}

	private void restoreGroupResources(long pCluster, long pGroup, MSClusterManager$ClusterGroup group)
	{
		// The group info is applied before any resources are created in it.
		clusterHelper.setGroupInfo(pGroup, group);

		java.util.ArrayList objList = group.getClusterResource();

		for(java.util.Iterator iter = objList.iterator(); iter.hasNext(); )
		{
			MSClusterManager$ClusterGroupResource res = (MSClusterManager$ClusterGroupResource)iter.next();

			// Resources are created with an empty type, and the new handle is stored before
			// loadResource reads the resource's current state into the object.
			long pTmp = clusterHelper.createResource(pCluster, pGroup, res.getName(), "", job.listener);
			res.setPointer(pTmp);
			clusterHelper.loadResource(pCluster, pTmp, res);
		}
	}

	private int confirmReplaceVm(String VmName)
	{
		// The returned value becomes job.overwriteChoice and is read by the caller as skip, cancel
		// or replace.
		return job.showConfirmDialog(2, job.dialogRes.getMessage("VMWARE_CONFIRM_REPLACE_VM_TITLE"),
				"", job.dialogRes.getMessage("VMWARE_CONFIRM_VM_EXIST", VmName), job.dialogRes.getMessage("VMWARE_REPLACE_VM"));
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased, so the original Throwable is thrown as is;
		// callers write throw sneakyThrow(t) so the compiler treats the line as ending the method.
		throw (T) thrown;
	}
}
