package com.ixdaria.vmbackup;

import com.ixdaria.afc.microsoft.MSClusterManager;
import com.ixdaria.afc.microsoft.MSClusterManager$ClusterGroup;
import com.ixdaria.afc.microsoft.MSClusterManager$ClusterGroupResource;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.util.PathUtil;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.obc.core.ObcContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import lombok.SneakyThrows;

import org.xml.sax.SAXException;

/**
 * Restores Hyper-V VMs with their cluster groups. Only cluster mode is handled here; anything else
 * goes to VmRestore.
 */
public class ClusterVmRestore extends VmRestore
{
	protected ClusterClient clusterHelper = null;

	protected File componentsFile; // components.xml restored from backup

	protected File writersFile; // writers.xml restored from backup

	private boolean clusterMode = false;

	// restored item paths, values are empty ("")
	private HashMap restoredKeys = new HashMap();

	/**
	 * Set from the path of the most recent SERVER_TYPE or CLUSTER_TYPE record seen while reading
	 * records. It stays "" until such a record arrives.
	 */
	private String clusterId = "";

	public ClusterVmRestore(ObcContext obRes, BackupSetContext2 bcs, String sDestPath, RestoreLocation restoreLocation, RestoreOptions restoreOptions, BackupJobContext job)
			throws MSExchangeExpt, MSVMExpt
	{
		super(obRes, bcs, sDestPath, restoreLocation, restoreOptions, job);

		// cluster mode when no restore location is given or the location targets the cluster
		if (restoreLocation == null || restoreLocation.clusterRestore)
		{
			clusterMode = true;

			clusterHelper = new ClusterClient(bcs, job);

			// initialize components.xml and writers.xml
			componentsFile = new File(bcs.getTempDir(), "components.xml");
			writersFile = new File(bcs.getTempDir(), "writers.xml");

			// create the backup set temp directory if it does not exist
			if (!bcs.getTempDir().exists())
			{
				PathUtil.mkdirs(bcs.getTempDir());
			}
		}
	}

	protected void restore(RestoreCommand pRestoreCommand, String sTargetDrive, Collection vhdxPathMapping) throws MSExchangeExpt, MSVMExpt, ConfigException, RestoreException, IOException, InterruptedException
	{
		if (!clusterMode)
		{
			super.restore(pRestoreCommand, sTargetDrive, vhdxPathMapping);
		}
		else
		{
			ClusterDescriptor desc = session.backupSet.getClusterInfo();
			if(desc != null)
			{
				String nodeName = desc.getNodeName();
				session.nodeChecker.check(nodeName);
			}
			
			session.started = true;
			session.restoreType = 2;

			if ((session.interrupted))
			{
				throw new RestoreException(obcRes.getMessage("USER_INTERRUPTED"));
			}

			if (clusterHelper.isClusterEnvironment())
			{
				// hCluster is the cluster handle
				long hCluster = clusterHelper.openCluster(SessionTimestamp.current(), session.progress);
				try
				{

				// we only interested in "VM_TYPE" 
				FileRecord record = nextVmRecord(pRestoreCommand, null);
				while (!(session.interrupted) && record != null)
				{
					String vhdPathKey = PathUtil.normalize(record.getPath());

					// make sure each VM is restored only once
					if (restoredKeys.containsKey(vhdPathKey))
					{
						record = nextVmRecord(pRestoreCommand, null);
						continue;
					}

					restoredKeys.put(vhdPathKey, "");

					final FileRecord vmRecord = record; // VM record holding the cluster group data
					final String vmName = record.getName(); // cluster group name
					final String dspName = "".equals(record.getDisplayName()) ? vmName : record.getDisplayName(); // virtual machine display name
					final String restoreVmMsg = obcRes.getMessage("BS_GENERAL_MSG",
							obcRes.getMessage("RS_RESTORE_VM"), "\"" + dspName + "\"");
					session.progress.info(restoreVmMsg);
					session.progress.log(restoreVmMsg, "", 0);

					// restore data: components.xml, writers.xml
					extractConfigFiles(record);

					// Looked up after the config files are extracted. A null group means the VM
					// has no group in the cluster yet, so there is nothing to replace or destroy.
					MSClusterManager$ClusterGroup group = clusterHelper.findClusterGroup(vhdPathKey);
					if (group != null)
					{
						// Exact, case-sensitive match against the local computer name. Only a
						// group owned by this node may be replaced.
						if (!group.getCurrentOwner().equals(com.ixdaria.obc.core.HostInfo.getComputerName()))
						{
							// restore VM exist in different cluster node is not allowed
							String skipMsg = obcRes.getMessage("SKIP_RESTORE_VM_IN_DIFFERENT_NODE",
									group.getName(), group.getCurrentOwner());
							session.progress.warn(skipMsg);
							session.progress.log(skipMsg, "", 0);
							continue;
						}

						// Choices 2 and 4 are kept for every later VM without asking again. Any
						// other stored value prompts again for this group.
						if (4 != session.replaceChoice
								&& 2 != session.replaceChoice)
						{
							// ask for replace vm
							session.replaceChoice = confirmReplaceVm(group.getName());
						}

						// 3 and 4 skip this VM and 0 aborts the whole restore. Any other value
						// goes on to destroy the group.
						if (3 == session.replaceChoice
								|| 4 == session.replaceChoice)
						{
							// skip this vm
							final String skipVmMsg = obcRes.getMessage("BS_GENERAL_MSG", session.skipMessage,
									group.getName());
							session.progress.info(skipVmMsg);
							session.progress.log(session.skipMessage, group.getName(), -1);
							continue;
						}
						else if (0 == session.replaceChoice)
						{
							// user want to stop the restore process
							throw new RestoreException(session.res.getMessage("USER_INTERRUPTED"));
						}

						// destroy the existing cluster group
						String destroyVm = obcRes.getMessage("DESTROY_CLUSTER_GROUP", group.getName());
						session.progress.info(destroyVm);
						session.progress.log(obcRes.getMessage("DESTROY_CLUSTER_GROUP", group.getName()), "", 0);
						clusterHelper.destroyClusterGroup(hCluster, group.getName());
					}

					// Reads the extracted components.xml and writers.xml. It must run after
					// extractConfigFiles and before the finally block below deletes them.
					vhdxPathMapping = clusterHelper.getVhdxPathMapping(clusterId, componentsFile.getAbsolutePath(), writersFile.getAbsolutePath(), vhdPathKey);

					HashMap isClusterResource = new HashMap();

					try
					{
						// restore data: vm data files
						// at this point all cluster resource files were collected in 'isClusterResource' HashMap object
						record = nextVmRecordCollectingResources(pRestoreCommand, vhdxPathMapping, isClusterResource);
						while (!(session.interrupted) && (session.downloadQueue.pendingCount() > 0))
						{
							// wait until all download jobs queued complete.
							new Sleeper().sleep(500);
						}
						final String restoreCompleteMsg = obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", restoreVmMsg, obcRes.getMessage("BS_COMPLETE"));
						session.progress.info(restoreCompleteMsg);
						session.progress.log(restoreCompleteMsg, "", 0);
					}
					finally
					{
						// Cleanup always runs, so a failed VM does not leave its config files
						// behind for the next extractConfigFiles.
						clusterHelper.cleanup();
						PathUtil.delete(componentsFile);
						PathUtil.delete(writersFile);
					}

					// create cluster group
					final String msg2 = obcRes.getMessage("CREATE_CLUSTER_GROUP", dspName);
					session.progress.info(msg2);
					long hGroup = clusterHelper.createClusterGroup(hCluster, vmName, dspName, session.progress);
					// A zero handle means the group could not be created. Its resources and
					// dependencies are then skipped and only a failure is reported.
					if (hGroup != 0)
					{
						MSClusterManager$ClusterGroup cluGroup = new MSClusterManager$ClusterGroup(clusterId);
						byte[] bytes = ByteArrayUtil.toBytes(vmRecord.getData());
						if (bytes.length > 0)
						{
							cluGroup.parseBytes(bytes);
							clusterHelper.setGroupProperties(hGroup, cluGroup.getCommonProperties(), cluGroup.getPrivateProperties());

							ArrayList list = cluGroup.getPreferredNode();
							int count = list.size();
							String[] preferNodeNames = new String[count];
							for (int j = 0; j < list.size(); j++)
								preferNodeNames[j] = (String) list.get(j);

							clusterHelper.setGroupPreferredNodes(hCluster, hGroup, preferNodeNames, count);
						}

						// Add all group resources before preparing dependency
						saveGroupResources(hCluster, hGroup, cluGroup);

						// add or replace the cluster resources from the backup
						for (Iterator iIter = isClusterResource.values().iterator(); iIter.hasNext();)
						{
							FileRecord rs = (FileRecord) iIter.next();
							MSClusterManager$ClusterGroupResource bRes = new MSClusterManager$ClusterGroupResource(clusterId, cluGroup.getID());
							bRes.parseBytes(ByteArrayUtil.toBytes(rs.getData()));
							String resname = bRes.getName();
							long hResource = -1L;
							MSClusterManager$ClusterGroupResource cluRes1 = null; // resource as known by the cluster

							final String msg3 = obcRes.getMessage("ADD_CLUSTER_RESOURCE", resname);
							session.progress.info(msg3);

							// reuse the resource of the same type if the group already has one
							cluRes1 = findResourceByType(cluGroup, bRes.getType());
							if (cluRes1 != null)
							{
								// retrieve resource from the cluster
								hResource = cluRes1.getPointer();

								clusterHelper.renameResource(hResource, resname); // resource name may or may not be the same

								clusterHelper.setResourceProperties(hResource, bRes.getCommonProperties(), bRes.getPrivateProperties());

								// use resource pointer from the cluster
								bRes.setPointer(hResource);

								// replace the existing resource with the backup resource in the local group
								replaceClusterResource(cluGroup, cluRes1, bRes);
							}
							else if ("Physical Disk".equals(bRes.getType()))
							{
								hResource = clusterHelper.addPhysicalDisk(hCluster, hGroup, bRes.getName(), bRes.getCommonProperties(), bRes.getPrivateProperties());
								// A non-positive handle means no matching disk was found. The
								// resource is skipped, including its preferred-node changes.
								if (hResource <= 0)
								{
									final String noDiskMsg = obcRes.getMessage("CLUSTER_DISK_NOT_FOUND", bRes.getName());
									session.progress.warn(noDiskMsg);
									continue;
								}

								cluRes1 = new MSClusterManager$ClusterGroupResource(clusterId, cluGroup.getID()); // filled in from the cluster below

								// retrieve resource ID from cluster
								clusterHelper.loadResourceInfo(hCluster, hResource, cluRes1);

								// use resource pointer from the cluster
								bRes.setPointer(hResource);

								// add resource (which already exists in the cluster) to the local group
								cluGroup.addClusterResource(bRes);

							}
							else
							{
								hResource = clusterHelper.createResource(hCluster, hGroup, resname, bRes.getType(), session.progress);

								if (hResource <= 0)
								{
									final String errorSummaryMsg = obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", msg3, obcRes.getMessage("BS_FAILED"));
									session.progress.warn(errorSummaryMsg);
									continue;
								}

								cluRes1 = new MSClusterManager$ClusterGroupResource(clusterId, cluGroup.getID()); // filled in from the cluster below

								// retrieve resource ID from cluster
								clusterHelper.loadResourceInfo(hCluster, hResource, cluRes1);

								// set properties for this resource created from backup file
								clusterHelper.setResourceProperties(hResource, bRes.getCommonProperties(), bRes.getPrivateProperties());

								// use resource pointer from the cluster
								bRes.setPointer(hResource);

								// Add this resource (which do not already exist in the cluster) to the local group
								cluGroup.addClusterResource(bRes);
							}

							// set prefer node after cluster resource added to or replaced in group
							ArrayList nodeList = bRes.getPreferredNode(); // these preferred nodes will be added to the resource
							ArrayList nodeList2 = cluRes1.getPreferredNode(); // these preferred nodes exist
							// Drops names found in both lists, compared without regard to case.
							// Afterwards nodeList2 holds only the nodes to remove and nodeList
							// only the nodes to add. Example: existing [A, B], backup [b, C] gives
							// remove [A] and add [C].
							for (Iterator iter = nodeList2.iterator(); iter.hasNext();)
							{
								String name = (String) iter.next();
								for (Iterator x = nodeList.iterator(); x.hasNext();)
								{
									if (((String) x.next()).equalsIgnoreCase(name))
									{
										iter.remove();
										x.remove();
										break;
									}
								}
							}

							for (int i = 0; i < nodeList2.size(); i++)
							{
								String nodeName = (String) nodeList2.get(i);
								clusterHelper.removePreferredNode(hCluster, hResource, nodeName);
							}

							for (int i = 0; i < nodeList.size(); i++)
							{
								String nodeName = (String) nodeList.get(i);
								clusterHelper.addPreferredNode(hCluster, hResource, nodeName);
							}
						}

						// add dependency of cluster resource
						ArrayList resArray = cluGroup.getClusterResource();

						for (Iterator iter = resArray.iterator(); iter.hasNext();)
						{
							MSClusterManager$ClusterGroupResource tRes = (MSClusterManager$ClusterGroupResource) iter.next();
							long hRes = tRes.getPointer();

							boolean bOnline = false;
							// Dependencies are only added to resources that have a positive
							// cluster handle. An Online or OnlinePending resource is taken offline
							// for the change and brought back online afterwards.
							if (hRes > 0)
							{
								if ("Online".equals(tRes.getStatusString())
										|| "OnlinePending".equals(tRes.getStatusString()))
								{
									clusterHelper.offlineResource(hRes);
									bOnline = true;
								}

								ArrayList depList = tRes.getDependencies();
								for (int i = 0; i < depList.size(); i++)
								{
									String depName = (String) depList.get(i);
									clusterHelper.addDependency(hCluster, hRes, depName);
								}
								if (bOnline)
									clusterHelper.onlineResource(hRes);
							}
							clusterHelper.startResource(hRes, session.progress);
						}

						// Runs only after every resource has been started and given its
						// dependencies.
						clusterHelper.startGroup(hGroup, session.progress);

						final String okMsg = obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", msg2, obcRes.getMessage("BS_COMPLETE"));
						session.progress.info(okMsg);
					}
					else
					{
						final String errorSummaryMsg = obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", msg2, obcRes.getMessage("BS_FAILED"));
						session.progress.warn(errorSummaryMsg);
					}
				}

				}
				finally
				{
					// close cluster
					clusterHelper.closeCluster(hCluster);
				}
			}
			else
			{
				// Non-cluster path: existing VMs are matched by ID against this inventory list,
				// which is read once before the loop.
				ArrayList vmList = clusterHelper.listVms(clusterHelper.getSelection().getSelectionPath());

				// we only interested in "VM_TYPE"
				FileRecord record = nextVmRecord(pRestoreCommand, null);
				while (!(session.interrupted) && record != null)
				{
					String vhdPathKey = PathUtil.normalize(record.getPath());

					// make sure each VM is restored only once
					if (restoredKeys.containsKey(vhdPathKey))
					{
						record = nextVmRecord(pRestoreCommand, null);
						continue;
					}

					restoredKeys.put(vhdPathKey, "");

					String vmName = record.getName();
					final String restoreVmMsg = obcRes.getMessage("BS_GENERAL_MSG",
							obcRes.getMessage("RS_RESTORE_VM"), "\"" + vmName + "\"");
					session.progress.info(restoreVmMsg);
					session.progress.log(restoreVmMsg, "", 0);

					// restore data: components.xml, writers.xml
					extractConfigFiles(record);

					// Matched on the exact, case-sensitive normalized path key. A null inventory
					// list matches nothing.
					MSVMManager.Node nodeFromInventory = findNodeById(vmList, vhdPathKey);
					if (nodeFromInventory != null)
					{
						if (4 != session.replaceChoice
								&& 2 != session.replaceChoice)
						{
							// ask for replace vm
							session.replaceChoice = confirmReplaceVm(nodeFromInventory.getName());
						}

						if (3 == session.replaceChoice
								|| 4 == session.replaceChoice)
						{
							// skip this vm
							final String skipVmMsg = obcRes.getMessage("BS_GENERAL_MSG", session.skipMessage,
									nodeFromInventory.getName());
							session.progress.info(skipVmMsg);
							session.progress.log(session.skipMessage, nodeFromInventory.getName(), -1);
							continue;
						}
						else if (0 == session.replaceChoice)
						{
							// user want to stop the restore process
							throw new RestoreException(session.res.getMessage("USER_INTERRUPTED"));
						}

						String removeVm = obcRes.getMessage("VM_REMOVE_FROM_INVENTORY", "\"" + nodeFromInventory.getName() + "\"");
						session.progress.info(removeVm);
						session.progress.log(removeVm, "", 0);
					}

					vhdxPathMapping = clusterHelper.getVhdxPathMapping(clusterId, componentsFile.getAbsolutePath(), writersFile.getAbsolutePath(), vhdPathKey);

					try
					{
						// restore data: vm data files
						record = nextVmRecord(pRestoreCommand, vhdxPathMapping);
						while (!(session.interrupted) && (session.downloadQueue.pendingCount() > 0))
						{
							// wait until all download jobs queued complete.
							new Sleeper().sleep(500);
						}

						final String restoreCompleteMsg = obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", restoreVmMsg, obcRes.getMessage("BS_COMPLETE"));
						session.progress.info(restoreCompleteMsg);
						session.progress.log(restoreCompleteMsg, "", 0);
					}
					finally
					{
						clusterHelper.cleanup();
						PathUtil.delete(componentsFile);
						PathUtil.delete(writersFile);
					}
				}
			}

		}
	}

	/**
	 * Checked exceptions, including the one thrown when neither copy is found, are passed to the
	 * caller undeclared.
	 */
	@SneakyThrows
	private void extractConfigFiles(FileRecord record)
	{
		// components.xml
		String path = clusterHelper.getXmlPath(record.getPath(), "components.xml");

		// writers.xml
		String writersPath = clusterHelper.getXmlPath(record.getPath(), "writers.xml");

		String restoreconfigMsg = obcRes.getMessage("RS_GET_CONFIG_XML") + " [" + record.getName() + "]";
		session.progress.info(restoreconfigMsg);
		session.progress.log(restoreconfigMsg, "", 0);

		FileRecord cXml = null;

		// The copy stored under the VM path is tried first, then the copy under clusterId. Null,
		// missing entries and an empty entry list all count as not found.
		cXml = loadBackupXml(path);
		if (cXml == null || cXml.getEntries() == null || cXml.getEntries().size() == 0)
		{
			// fall back to the copy stored under the cluster id
			cXml = loadBackupXml(clusterHelper.getXmlPath(clusterId, "components.xml"));

			if (cXml == null || cXml.getEntries() == null || cXml.getEntries().size() == 0)
			{
				throw new Exception(obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", restoreconfigMsg, obcRes.getMessage("BS_FAILED")));
			}
		}

		MergerItem fileGrabber1 = createRestoreItem(cXml, componentsFile, "", null, null);
		fileGrabber1.run(); // run this 'job' (grab file)
		restoredKeys.put(componentsFile.getAbsolutePath(), "");

		cXml = loadBackupXml(writersPath);
		if (cXml == null || cXml.getEntries() == null || cXml.getEntries().size() == 0)
		{
			// fall back to the copy stored under the cluster id
			cXml = loadBackupXml(clusterHelper.getXmlPath(clusterId, "writers.xml"));

			if (cXml == null || cXml.getEntries() == null || cXml.getEntries().size() == 0)
			{
				throw new Exception(obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", restoreconfigMsg, obcRes.getMessage("BS_FAILED")));
			}
		}

		MergerItem fileGrabber2 = createRestoreItem(cXml, writersFile, "", null, null);
		fileGrabber2.run(); // run this 'job' (grab file)

		// wait for jobs to finish
		while (!(session.interrupted) && (session.downloadQueue.pendingCount() > 0))
		{
			// wait until all download jobs queued complete.
			new Sleeper().sleep(500);
		}

		final String msg1 = obcRes.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", restoreconfigMsg, obcRes.getMessage("BS_COMPLETE"));
		session.progress.info(msg1);
		session.progress.log(msg1, "", 0);

		restoredKeys.put(writersFile.getAbsolutePath(), "");

	}

	/**
	 * nextVmRecord Collect virtual machine data from the command
	 * 
	 * @param pRestoreCommand
	 * @param fSelectionMap
	 * @return null if the records are consumed
	 * @throws MSExchangeExpt
	 * @throws RestoreException
	 * @throws InterruptedException
	 */
	private FileRecord nextVmRecord(RestoreCommand pRestoreCommand, Collection fSelectionMap) throws MSExchangeExpt, RestoreException, InterruptedException
	{
		HashMap isClusterResource = new HashMap();
		return nextVmRecordCollectingResources(pRestoreCommand, fSelectionMap, isClusterResource);
	}

	/**
	 * nextVmRecordCollectingResources Collect virtual machine data from the command and return a list containing cluster resource data
	 * 
	 * @param pRestoreCommand
	 * @param fSelectionMap
	 * @param isClusterResource
	 * @return null if the records are consumed
	 * @throws MSExchangeExpt
	 * @throws RestoreException
	 * @throws InterruptedException
	 */
	private FileRecord nextVmRecordCollectingResources(RestoreCommand pRestoreCommand, Collection fSelectionMap, HashMap isClusterResource)
			throws MSExchangeExpt, RestoreException, InterruptedException
	{
		// Runs until listing is done and the queue is empty. A null record only means nothing is
		// ready yet, so it polls every 500 ms.
		while (!pRestoreCommand.isListingDone() || !pRestoreCommand.isQueueEmpty())
		{
			FileRecord f = pRestoreCommand.nextRecord();
			if (f != null)
			{
				// ignore node record.
				if ("SERVER_TYPE".equals(f.getType()) || "CLUSTER_TYPE".equals(f.getType()))
				{
					// Get the cluster id.
					clusterId = f.getPath();
					continue;
				}

				if (MSClusterManager.isClusterResource(f.getType()))
				{
					// Do not use put because, we need to keep the first data record.
					if (!isClusterResource.containsKey(f.getPath()))
					{
						isClusterResource.put(f.getPath(), f);
					}
					continue;
				}
				else if ("VM_TYPE".equals(f.getType()))
				{
					// VM records end the scan so that the caller handles one VM at a time.
					return f;
				}
				else
				{
					// Other records are restored only when a selection map is given and a mapping
					// matches. All others are consumed and dropped.
					if (fSelectionMap != null)
					{
						ResourceMapping map = findResourceMapping(fSelectionMap, f);
						if (map != null)
						{
							String sRestorePath = map.getTargetPath();

							// create the restore item for the mapped file
							MergerItem fileGrabber = createRestoreItem(f, new File(sRestorePath), map.getSourcePath(), null, null);
							fileGrabber.run(); // run this 'job' (grab file).
						}
					}
				}
			}
			else
			{
				// wait a bit for next f (FileRecord)
				new Sleeper().sleep(500);
			}
		}

		return null;
	}

	protected FileRecord loadBackupXml(String xmlStream) throws RestoreException, IOException, InterruptedException, ParserConfigurationException, SAXException
	{
		return ServerQuery.queryFile(session.server, session.backupSet, session.backupSet.getId(), xmlStream, "F");
	}

	private MSClusterManager$ClusterGroupResource findResourceByType(MSClusterManager$ClusterGroup cluGroup, String resType)
	{
		ArrayList cluResArray = cluGroup.getClusterResource();
		for (int i = 0; i < cluResArray.size(); i++)
		{
			MSClusterManager$ClusterGroupResource cluRes = (MSClusterManager$ClusterGroupResource) cluResArray.get(i);

			if (cluRes.getType().equals(resType))
			{
				return cluRes;
			}
		}

		return null;
	}

	/**
	 * Swaps in place, keeping each matching entry's position in the list.
	 */
	private void replaceClusterResource(MSClusterManager$ClusterGroup cluGroup, MSClusterManager$ClusterGroupResource oldRes, MSClusterManager$ClusterGroupResource newRes)
	{
		ArrayList cluResArray = cluGroup.getClusterResource();
		for (int i = 0; i < cluResArray.size(); i++)
		{
			MSClusterManager$ClusterGroupResource cluRes = (MSClusterManager$ClusterGroupResource) cluResArray.get(i);

			if (cluRes.equals(oldRes))
			{
				cluResArray.remove(i);
				cluResArray.add(i, newRes);
			}
		}
	}

	private void saveGroupResources(long hCluster, long hGroup, MSClusterManager$ClusterGroup cluGroup)
	{
		clusterHelper.loadGroupInfo(hGroup, cluGroup);

		ArrayList cluResArray = cluGroup.getClusterResource();

		// Need to add resource first then replace resource ID with that allocated by the cluster
		for (Iterator iter = cluResArray.iterator(); iter.hasNext();)
		{
			MSClusterManager$ClusterGroupResource tRes = (MSClusterManager$ClusterGroupResource) iter.next();
			// Created with an empty type. The handle and cluster info are stored back into the
			// same entry that later dependency steps read.
			long hResource = clusterHelper.createResource(hCluster, hGroup, tRes.getName(), "", session.progress);
			tRes.setPointer(hResource); // keep resource pointer
			clusterHelper.loadResourceInfo(hCluster, hResource, tRes); // save just allocated information from the cluster
		}

	}

	private int confirmReplaceVm(String name)
	{
		return session.confirm(2,
				session.res.getMessage("VMWARE_CONFIRM_REPLACE_VM_TITLE"), "",
				session.res.getMessage("VMWARE_CONFIRM_VM_EXIST", name),
				session.res.getMessage("VMWARE_REPLACE_VM"));
	}

	private MSVMManager.Node findNodeById(Collection list, String id)
	{
		if (list == null)
		{
			return null;
		}

		for (Iterator iter = list.iterator(); iter.hasNext();)
		{
			MSVMManager.Node node = (MSVMManager.Node) iter.next();
			if (node.getID().equals(id))
			{
				return node;
			}
		}

		return null;
	}

	public ResourceMapping findResourceMapping(Collection mappings, FileRecord f)
	{
		String fName = f.getFileName();
		for (Iterator i = mappings.iterator(); i.hasNext();)
		{
			ResourceMapping map = (ResourceMapping) i.next();
			// A record with an empty file name is matched by its path against the source path.
			// Otherwise its file name is compared with the target path. Both comparisons ignore
			// case.
			if ("".equals(fName))
			{
				// find base on source path rather than file name
				if (f.getPath().equalsIgnoreCase(map.getSourcePath()))
				{
					return map;
				}
			}
			else
			{
				if (fName.equalsIgnoreCase(map.getTargetPath()))
				{
					return map;
				}
			}
		}

		return null;
	}
}
