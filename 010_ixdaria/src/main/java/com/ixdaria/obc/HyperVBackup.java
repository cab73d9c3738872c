/*
 * Wraps a Hyper-V VM manager and, for failover-cluster sets, a cluster manager, and serves both
 * backup and restore of virtual machines. Each constructor records its set and registers a
 * listener on a private VM event object. It then creates the VM manager once, after checking the
 * set type against the installed Hyper-V flags, and cluster sets also get a cluster manager. For
 * backup, startShadowCopy and getFileList attach a listener to the backup set event only for the
 * length of the call, and getFileList returns the shared list that addFileEntry appends to. For
 * restore, startComponentRestore clears and returns the shared map that addRestorePath fills.
 * Cluster calls pass through only when a cluster manager exists.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSClusterExpt;
import com.ixdaria.afc.microsoft.MSClusterManager;
import com.ixdaria.afc.microsoft.MSClusterManager$ClusterGroup;
import com.ixdaria.afc.microsoft.MSClusterManager$ClusterGroupResource;
import com.ixdaria.afc.microsoft.MSClusterManager$MSCluster;
import com.ixdaria.afc.microsoft.MSVMBackupEvent;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.microsoft.MSVMManager.Node;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class HyperVBackup
{	
	/**
	 * Backup mode: restoreSet and restoreParams stay null.
	 */
	public HyperVBackup(BackupSet backupSet, BackupSetEvent event) throws MSClusterExpt, MSVMExpt 
	{
		// The set is stored before initVmManager runs because handleVmException reads the set type
		// to build its message when the native library fails to load.
		this.backupSet = backupSet;
		this.event = event;
				
		// Field initializers have already run, so vmBackupEvent and vmListener exist here. The
		// same event object is then handed to the VM manager.
		vmBackupEvent.addListener(vmListener);
		
		try
		{
			initVmManager(backupSet.getBackupSetType(), vmBackupEvent);
		}
		catch(MSVMExpt e) { handleVmException(e); }
		
		if(isClusterBackup())
		{
			try { clusterManager = MSClusterManager.getInstance(event); }
			catch(MSClusterExpt e) { handleClusterException(e); }
		}
	}
	
	/**
	 * Restore mode: backupSet and event stay null, so the backup-only methods that use event or
	 * backupSet are not meant for an instance built here.
	 */
	public HyperVBackup(RestoreSet restoreSet, RestoreContext restoreParams) throws MSClusterExpt, MSVMExpt 
	{
		this.restoreSet = restoreSet;
		this.restoreParams = restoreParams;
		
		// Restore registers clusterListener rather than vmListener on the VM event.
		vmBackupEvent.addListener(clusterListener);
		
		try
		{
			initVmManager(restoreSet.getBackupSetType(), vmBackupEvent);
		}
		catch(MSVMExpt e) { handleVmException(e); }
		
		if(isClusterRestore())
		{
			try { clusterManager = MSClusterManager.getInstance(restoreParams); }
			catch(MSClusterExpt e) { handleClusterException(e); }
		}
	}
	
	/**
	 * The listener is attached only for the duration of the shadow copy. The finally block removes
	 * it whether the call returns or handleVmException rethrows.
	 */
	public synchronized void startShadowCopy() throws MSVMExpt 
	{
		finished = false;
		event.addListener(eventListener);
		
		try 
		{ 
			vmManager.startShadowCopy(backupOption); 
		}
		catch(MSVMExpt e) 
		{ handleVmException(e); }
		finally 
		{ event.removeListener(eventListener); }
	}
	
	public synchronized void endShadowCopy(boolean deleteSnapshots)
	{ vmManager.endShadowCopy(deleteSnapshots); }
	
	/**
	 * Empties and then returns the same list instance on every call. A caller that keeps the
	 * result sees it cleared by the next call.
	 */
	public synchronized ArrayList getFileList(String path)
	{
		finished = false;
		fileList.clear();
		event.addListener(eventListener);
		
		try { vmManager.getFileList(path, backupOption); }
		finally { event.removeListener(eventListener); }
		
		return fileList;
	}
	
	private boolean isFinished() { return finished; }
	
	/**
	 * Returns true only when the restore-style path for nodePath matches an entry in skippedVms,
	 * ignoring case. That match is removed, so each entry is consumed once. Otherwise it returns
	 * false, and it logs the quota warning when checkQuota returned true. With no backup set it
	 * always returns false.
	 */
	private boolean checkVmQuota(String nodePath, String vmName) 
	{		
		nodePath = buildRestorePath(nodePath, true);
		
		if(backupSet != null) 
		{
			boolean quotaAvailable = backupSet.checkQuota(nodePath, backupSet.getQuotaLimit(), 
					                                     backupSet.getQuotaUsage(), new ArrayList(), true);
			
			boolean skip = false;
			
			for(int i = 0; i < skippedVms.size(); i++)
			{
				String vmNodePath = (String) skippedVms.get(i);
				
				if(nodePath.equalsIgnoreCase(vmNodePath))
				{
					skip = true;
					skippedVms.remove(i);
					break;
				}
			}
			
			if(skip) { return true; }
			
			if(quotaAvailable)
			{
				event.fireLogWarnEvent(res.getMessage("VM_QUOTA_EXCEEDED", vmName));
			}	
			
			return false;
		}
		else
		{ return false; }
	}
	
	/**
	 * Clears and returns the shared restorePaths map. The server node is rebuilt only when no node
	 * exists yet or its ID differs from serverID, so repeated calls for the same server keep one
	 * node.
	 */
	public synchronized HashMap startComponentRestore(String serverID, String serviceName, String writerName, String selectedComponent)
	   throws MSVMExpt
	{
		restorePaths.clear();
		
		if(serverNode == null || !serverNode.getID().equals(serverID))
		{
			serverNode = new MSVMManager.Node("SERVER_TYPE", serverID, serverID);
		}				
		
		finished = false;
		
		try { vmManager.startRestore(serviceName, writerName, selectedComponent, backupOption); }
		catch(MSVMExpt e) { handleVmException(e); }
		
		return restorePaths;
	}
	
	/**
	 * Keeps only the last separator-delimited segment of nodePath and places it under the server
	 * node ID. For example, on Windows "X\Y\VM1" with bAppendRoot gives "Microsoft Windows
	 * Virtualization\SRV\VM1" when the server ID is SRV. A path without a separator is used whole,
	 * because lastIndexOf returns -1 and the substring starts at 0.
	 */
	public String buildRestorePath(String nodePath, boolean bAppendRoot)
	{			
		String restoreRoot     = (bAppendRoot ? "Microsoft Windows Virtualization" + File.separator : "");
		String restoreParentID = getServerNode().getID();
		String restoreNodePath = restoreParentID + File.separator + nodePath.substring(nodePath.lastIndexOf(File.separator) + 1);
		
		return restoreRoot + restoreNodePath;
    }
	
	protected BackupFile convertFileToBackupFile(com.ixdaria.afc.util.ExtendedFile file, String nodePath, String nodeName, String displayName)
	{
        // Directories get node type "T" and files "F". The object type below follows the same
        // test, 0 for a directory and 2 for a file.
        String nodeType = (file.isDirectory() ? "T" : "F");
        
        com.ixdaria.obc.core.DebugLog.log("convertFileToBackupFile sType ", nodeType);
        
        String attributes        = "";
        long   modifiedTime      = file.lastModified();
        long   modifiedTimeGMT   = -1L;
        long   size              = file.length();
		String md5               = "";
        int   fileSystemObjectFlg = -1;  
        int   fileSystemObjectTargetPathFlg = -1;
        String fileSystemObjectTargetPath   = "";
        String fileSystemObjectTargetCanonicalPath   = "";
        byte fileSystemObjectTargetType   = 1;
        String fileOwnerName = "";
        String extendedAttributesAccessTimeDetail   = "";
        String extendedAttributesCopyBackupTimeDetail    = "";
        String extendedAttributesReparsePointPrint   = "";
        String extendedAttributesStat   = "";
        String compressionFlagDetail   = "";
        String encryptionFlagDetail   = "";               
        String securityInfoDetail  = file.getFilePermission();
        long other1 = file.length();
        byte fileSystemObjectType    = (byte) (file.isDirectory() ? 0 : 2);  
        String pathOnClient       = file.getAbsolutePath();

        // The file length is passed as both size arguments and again as the string form of other1.
        // The target-path fields stay empty.
        BackupFile backupFile = new BackupFile(nodeType, 
            attributes,
            nodePath,
            Long.toString(modifiedTime),
            modifiedTimeGMT,
            md5,
            false,
            "",
            size,
            size,
            fileOwnerName,
            fileSystemObjectFlg,
            fileSystemObjectTargetPathFlg,
            "",
            nodeName,
            extendedAttributesCopyBackupTimeDetail,
            compressionFlagDetail,
            encryptionFlagDetail,
            extendedAttributesAccessTimeDetail,
            extendedAttributesReparsePointPrint,
            securityInfoDetail,
            displayName,
            Long.toString(other1),
            extendedAttributesStat,
            pathOnClient);
        backupFile.setFileSystemObjectType(fileSystemObjectType);
        backupFile.setFileSystemObjectTargetPath(fileSystemObjectTargetPath);
        backupFile.setFileSystemObjectTargetCanonicalPath(fileSystemObjectTargetCanonicalPath);
        backupFile.setFileSystemObjectTargetType(fileSystemObjectTargetType);
        com.ixdaria.obc.core.DebugLog.log("convertFileToBackupFile ", backupFile.toString());
		return backupFile;
    }  
	    
	/**
	 * Maps a file reported during backup to a node path under serverID\component and appends it to
	 * fileList.
	 */
	public void addFileEntry(String selectedComponent, String fileId, String absPath)
	{	
		// The file is fetched from the path before any trailing separator is stripped.
		com.ixdaria.afc.util.ExtendedFile file     = FileOps.getFile(absPath, true);
		String             componentPath = buildNodePath(selectedComponent);
		String             nodeName = buildNodePath(fileId);
		String             displayName = "";
		String             nodePath;
		
		if(absPath.endsWith(File.separator))
		{
			absPath = absPath.substring(0,absPath.length() -1);
		}
		// The tests run in order. An InitialStore.xml suffix wins, and then the cut is made at the
		// first occurrence of "Snapshots", "Virtual Machines" or "Virtual Hard Disks" in that
		// order. For example, "D:\VMs\Virtual Machines\a.xml" becomes "Virtual Machines\a.xml".
		if(absPath.endsWith("InitialStore.xml"))
		{
			nodePath = "InitialStore.xml";
		}        
		else if (absPath.indexOf("Snapshots") != -1)
		{
			nodePath = absPath.substring(absPath.indexOf("Snapshots"));
		}        
		else if (absPath.indexOf("Virtual Machines") != -1)
		{
			nodePath = absPath.substring(absPath.indexOf("Virtual Machines"));
		}   
		else if (absPath.indexOf("Virtual Hard Disks") != -1)
		{
			nodePath = absPath.substring(absPath.indexOf("Virtual Hard Disks"));
		}  
		else if (absPath.endsWith(".avhd") || absPath.endsWith(".vhd"))
		{		     // virtual disk files not stored under the 'Virtual Hard Disks' folder
			 nodePath = "Virtual Hard Disks" + File.separator + FileOps.toNodeName(absPath);
		}
		else    // add drive letter support
		{
			// For any other file, the node is named after its volume, with each colon replaced by
			// an underscore.
			String driveLetter	=	vmManager.ShadowPathToVolume(absPath).replace(":","_");
			
			nodePath = driveLetter;
		}
		BackupFile backupFile = convertFileToBackupFile(file, componentPath + File.separator + nodePath, nodeName, displayName );
		
		fileList.add(backupFile);	
	}
	
	/**
	 * Records where one restored node goes on disk, keyed by the node path under
	 * serverID\component. A later call with the same key replaces the earlier entry.
	 */
	public void addRestorePath(String selectedComponent, String fileId, String restorePath)
	{
		VmMappingEntry entry;
		String         nodePath, filePath;
        
        com.ixdaria.obc.core.DebugLog.log("addRestorePath", "sComponentPath " + selectedComponent + " sFileName " + fileId + " sFilePath " + restorePath);
		
		selectedComponent = buildPath(serverNode.getID(), selectedComponent);
		com.ixdaria.obc.core.DebugLog.log("addRestorePath", "After sComponentPath " + selectedComponent + " sFileName " + fileId + " sFilePath " + restorePath);

		// Only an exact fileId of InitialStore.xml takes this path. The separator is added only
		// when restorePath lacks a trailing one, so the join never doubles it.
		if(fileId.equals("InitialStore.xml"))
		{
			nodePath = selectedComponent + File.separator + fileId;
			filePath = (restorePath.endsWith(File.separator) ? (restorePath + fileId) : (restorePath + File.separator + fileId) );
			entry = new VmMappingEntry(nodePath, filePath, true);

			restorePaths.put(entry.getKey(), entry);
			return;
		}
		// Unlike addFileEntry, the folder names are searched in restorePath, while the
		// disk-extension test looks at fileId.
		if (restorePath.indexOf("Snapshots") != -1)
		{
			nodePath = restorePath.substring(restorePath.indexOf("Snapshots"));
		}        
		else if (restorePath.indexOf("Virtual Machines") != -1)
		{
			nodePath = restorePath.substring(restorePath.indexOf("Virtual Machines"));
		}   
		else if (restorePath.indexOf("Virtual Hard Disks") != -1)
		{
			nodePath = restorePath.substring(restorePath.indexOf("Virtual Hard Disks"));
		}   
		else if (fileId.endsWith(".avhd") || fileId.endsWith(".vhd"))
		{
			 // virtual disk files not stored under the 'Virtual Hard Disks' folder
			 nodePath = "Virtual Hard Disks" + File.separator + FileOps.toNodeName(restorePath);
		}
		else
		{
			nodePath = restorePath;
		}
		
		if (nodePath.endsWith(File.separator))
		{
			nodePath = nodePath.substring(0,nodePath.length() - 1);		
		}		

		// A "*" fileId maps the whole folder to restorePath with flag false. Any other fileId maps
		// a single file, appended to both sides, with flag true.
		if("*".equals(fileId))		
		{
			nodePath = selectedComponent + File.separator + nodePath ;
			entry = new VmMappingEntry(nodePath, restorePath, false);
		}
		else
		{
			nodePath = selectedComponent + File.separator + nodePath + File.separator + fileId;
			filePath = (restorePath.endsWith(File.separator) ? (restorePath + fileId) : (restorePath + File.separator + fileId));
			entry    = new VmMappingEntry(nodePath, filePath, true);
		}
		restorePaths.put(entry.getKey(), entry);
    }
	
	public HashMap getBackupComponentList()
	{ return vmManager.getBackupComponentList(); }
	
	/**
	 * Uses getServerNode, so it may trigger the lazy server-node lookup.
	 */
	public String buildNodePath(String path) { return buildPath(getServerNode().getID(), path); }
	/**
	 * Build the node path from the parent path and the converted node name
	 * @param path the parent path
	 * @param name the node name
	 * @return String - the node path
	 */
	public String buildPath(String path, String name)
	{
		name  = FileOps.toNodeName(name);
		return (path + File.separator + name);
	}
	
	public void saveComponentXml(String xmlFile)
	{ vmManager.saveComponentXML(xmlFile); }
	
	public void saveWriterXml(String xmlFile)
	{ vmManager.saveWriterXML(xmlFile); }
	
	public Collection listVms(String path) throws MSVMExpt
	{
		if(isClusterBackup()) 
		{
			ArrayList groups = clusterManager.list(path);
			return toNodes(groups);
		}
		else
		{
			try { return vmManager.list(path); }
			catch(MSVMExpt e) { handleVmException(e); }
		}
		
		return null;
	}
	
	public void endRestore()
	{ vmManager.endRestore(); }
	
	public void addSkippedVm(String vmName)
	{ skippedVms.add(vmName); }
	
	public ArrayList getSkippedVms() { return skippedVms; }
	
	/**
	 * Runs its checks only while vmManager is null, so later calls keep the first manager. The R2
	 * flag is tested first, and it accepts the plain R2 type or the R2 cluster type. The older
	 * flag accepts only the plain type. With neither flag set, it throws hyperVNotInstalled.
	 */
	public void initVmManager(String hyperVVersion, MSVMBackupEvent event) throws MSVMExpt
	{
		if(vmManager == null)
		{
			if(OperatingSystemFlags.HYPER_V_R2) 
			{ 
				if(!(hyperVVersion.equals("Microsoft Hyper-V Server R2") || 
				     hyperVVersion.equals("Microsoft Hyper-V Server R2 (Failover Cluster)")))
				{
					throw new MSVMExpt(com.ixdaria.obc.core.ResourceManager.getObcRes().getMessage("BS_HYPER_V_VERSION_MISMATCH"));
				}
			}
			else if(OperatingSystemFlags.HYPER_V)
			{
				if(!hyperVVersion.equals("Microsoft Hyper-V Server")) 
				{
					throw new MSVMExpt(com.ixdaria.obc.core.ResourceManager.getObcRes().getMessage("BS_HYPER_V_VERSION_MISMATCH"));
				}
			}
			else { throw new MSVMExpt.hyperVNotInstalled(com.ixdaria.obc.core.ResourceManager.getObcRes().getMessage("BS_HYPER_V_NOT_FOUND"));	}
			
			vmManager = MSVMManager.getInstance((MSVMBackupEvent) event, hyperVVersion);
		}
	}
	
	/**
	 * Follows the same flag order as initVmManager and never returns the cluster variant.
	 */
	public static String getHyperVVersion() throws MSVMExpt.hyperVNotInstalled
	{
		if(OperatingSystemFlags.HYPER_V_R2) { return "Microsoft Hyper-V Server R2"; }
		else if(OperatingSystemFlags.HYPER_V) { return "Microsoft Hyper-V Server"; }
		else { throw new MSVMExpt.hyperVNotInstalled(com.ixdaria.obc.core.ResourceManager.getObcRes().getMessage("BS_HYPER_V_NOT_FOUND")); }
	}
	
	/**
	 * Always throws. The two known failure types are replaced by new ones carrying localized
	 * messages, and the 32-bit message includes the set type. Any other exception is rethrown
	 * unchanged.
	 */
	private void handleVmException(MSVMExpt e) throws MSVMExpt
	{
		if(e instanceof MSVMExpt.FailLoadNativeDll) 
		{
			String setType = (backupSet != null ? backupSet.getBackupSetType() : restoreSet.getBackupSetType());
			throw new MSVMExpt.FailLoadNativeDll(com.ixdaria.obc.core.ResourceManager.getObcRes().getMessage("BS_FAIL_RUN_32_BIT", setType));
		}
		else if(e instanceof MSVMExpt.hyperVNotInstalled)
		{
			throw new MSVMExpt.hyperVNotInstalled(com.ixdaria.obc.core.ResourceManager.getObcRes().getMessage("BS_HYPER_V_NOT_FOUND"));
		}
		else { throw e; }
	}
	
	/**
	 * Lazily resolves the node. With a cluster manager, every listed cluster overwrites
	 * serverNode, so the last one listed wins, and an empty list leaves it null. Without one, the
	 * node comes from the VM manager.
	 */
	public Node getServerNode() 
	{ 
		if(serverNode == null) 
		{
			if(clusterManager != null) 
			{ 
				ArrayList clusters = clusterManager.list("");
				
				for(int loop = 0; loop < clusters.size(); loop++) 
				{ 
					MSClusterManager$MSCluster cluster = (MSClusterManager$MSCluster) clusters.get(loop);
					
					serverNode = new Node("CLUSTER_TYPE", cluster.getPathName(), cluster.getPathName());
				} 
			}
			else { serverNode = vmManager.getServerNode(); }
		}
		
		return serverNode;
	}
	
	public boolean isClusterBackup()
    { return "Microsoft Hyper-V Server R2 (Failover Cluster)".equals(backupSet.getBackupSetType()); }
	
	public boolean isClusterRestore()
	{ return "Microsoft Hyper-V Server R2 (Failover Cluster)".equals(restoreSet.getBackupSetType()); }
	
	/**
	 * The MSClusterManager$ClusterGroup and MSClusterManager$ClusterGroupResource checks come before MSClusterManager$MSCluster. Every element passes
	 * the MSClusterManager$MSCluster cast, so the last branch takes whatever the first two did not.
	 */
	public Collection toNodes(ArrayList clusters)
	{
		ArrayList nodes = new ArrayList();
		for(int loop = 0; loop < clusters.size(); loop++)
		{
			MSClusterManager$MSCluster cluster = (MSClusterManager$MSCluster) clusters.get(loop);
			Node      node    = null;
			
			if(cluster instanceof MSClusterManager$ClusterGroup)
			{
				node = new Node("VM_TYPE", cluster.getPathName(), cluster.getName());
			}
			else if(cluster instanceof MSClusterManager$ClusterGroupResource)
			{
				MSClusterManager$ClusterGroupResource cgr = (MSClusterManager$ClusterGroupResource) cluster;
				
				node = new Node(cgr.getType(), cluster.getPathName(), cluster.getName());			
			}
			else if(cluster instanceof MSClusterManager$MSCluster)
			{
				node = new Node("CLUSTER_TYPE", cluster.getPathName(), cluster.getPathName());
			}
			
			nodes.add(node);
		}
		
		return nodes;
	}
	
	/**
	 * Lists only when splitting the path on the separator gives exactly two parts, such as
	 * cluster\group. Otherwise it returns null, as it does when there is no cluster manager.
	 */
	public Collection getClusterGroups(String path)
	{ 	
		String[] paths = StringUtil.split(path, File.separator);
		
		if(clusterManager == null || paths.length != 2) { return null; }
		else { return clusterManager.list(path); } 
	}
	
	/**
	 * Returns the first match, or null when nothing matches or no cluster manager exists.
	 */
	public MSClusterManager$ClusterGroup findClusterGroup(String clusterGroupID)
	{
		if(clusterManager == null) { return null; }
		
		// Every entry listed under the server node is cast to MSClusterManager$ClusterGroup, and IDs are compared
		// ignoring case.
		ArrayList list   = clusterManager.list(getServerNode().getID());
		
		for(int loop = 0; loop < list.size(); loop++)
		{
			MSClusterManager$ClusterGroup vmClusterGroup = (MSClusterManager$ClusterGroup) list.get(loop);
			
			if(vmClusterGroup.getID().equalsIgnoreCase(clusterGroupID)) { return vmClusterGroup; }
		}
		
		return null;
	}
	
	public void initCluster()
	{
		if(clusterManager != null) { clusterManager.init(); }
	}
	
	/**
	 * Like the other cluster pass-throughs below, it does nothing without a cluster manager.
	 * Methods that return a handle return 0 in that case.
	 */
	public long openCluster(String clusterName, com.ixdaria.afc.event.Event event)
	{ 
		return (clusterManager != null ? clusterManager.openCluster(clusterName, event) : 0); 
	}
	
	public void closeCluster(long cluster)
	{ if(clusterManager != null) { clusterManager.closeCluster(cluster); } }
	
	public long createVmClusterGroup(long cluster, String name, com.ixdaria.afc.event.Event event)
	{
		return (clusterManager != null ?  clusterManager.createVMClusterGroup(cluster, name, event) : 0);
	}
	                               
	public void closeClusterGroup(long group, com.ixdaria.afc.event.Event event)
	{ if(clusterManager != null) { clusterManager.closeClusterGroup(group, event); } }
	
	public void setClusterGroupNode(long group, long cluster, String[] nodeNames, int retry)
	{ if(clusterManager != null) { clusterManager.setClusterGroupNode(group, cluster, nodeNames, retry); } }
	
	public void loadClusterGroup(long clusterGroupHandle, MSClusterManager$ClusterGroup clusterGroup)
	{ if(clusterManager != null) { clusterManager.loadClusterGroup(clusterGroupHandle, clusterGroup); } }
	
	public void loadClusterGroupResource(long groupHandle, long resourceHandle, MSClusterManager$ClusterGroupResource resource)
	{ if(clusterManager != null) { clusterManager.loadClusterGroupResource(groupHandle, resourceHandle, resource); } }
	
	public void destroyClusterGroup(long groupHandle, String clusterGroupName)
	{ if(clusterManager != null) { clusterManager.destroyClusterGroup(groupHandle, clusterGroupName); } }
	
	public long createClusterGroupResource(long clusterGroupHandle,
			                               long clusterHandle,
										   String resourceName,
										   String resourceType,
				                           com.ixdaria.afc.event.Event pEvent)
	{ 
		return clusterManager != null ?
			   clusterManager.createClusterGroupResource(clusterGroupHandle,
					                                     clusterHandle,
					                                     resourceName,
					                                     resourceType, pEvent) : 0;
	}
	
	public void closeClusterGroupResource(long resourceHandle, com.ixdaria.afc.event.Event pEvent)
	{ 
		if(clusterManager != null) { clusterManager.closeClusterGroupResource(resourceHandle, pEvent); } 
	}
	
	public void setClusterGroupResourceProperties(long resourceHandle,
			                                      byte[] commonProps,
			                                      byte[] privateProps)
	{
		if(clusterManager != null)
		{ clusterManager.setClusterGroupResourceProperties(resourceHandle, commonProps, privateProps); }
	}
	
	public void setClusterGroupResourceDependency(long clusterGroupHandle,
			                                      long resourceHandle,
			                                      String resourceDependency)
	{
		if(clusterManager != null) 
		{ clusterManager.setClusterGroupResourceDependency(clusterGroupHandle, resourceHandle, resourceDependency); }
	}
	
	public void setClusterGroupProperties(long clusterGroupHandle, byte[] commonProps, byte[] privateProps)
	{
		if(clusterManager != null) 
		{ clusterManager.setClusterGroupProperties(clusterGroupHandle, commonProps, privateProps); }
	}
	
	public void addClusterGroupResourceNode(long resourceHandle, long clusterGroupHandle, String nodeName)
	{
		if(clusterManager != null) 
		{ clusterManager.addClusterGroupResourceNode(resourceHandle, clusterGroupHandle, nodeName); }
	}
	
	public void removeClusterGroupResourceNode(long resourceHandle, long clusterGroupHandle, String nodeName)
	{
		if(clusterManager != null) 
		{ clusterManager.removeClusterGroupResourceNode(resourceHandle, clusterGroupHandle, nodeName); }
	}
	
	public void setClusterGroupResourceName(long resourceHandle, String resourceName)
	{
		if(clusterManager != null) 
		{ clusterManager.setClusterGroupResourceName(resourceHandle, resourceName); }
	}
	
	public void offlineClusterGroupResource(long clusterGroupResourceHandle)
	{
		if(clusterManager != null) 
		{ clusterManager.offlineClusterGroupResource(clusterGroupResourceHandle); }
	}
	
	public void onlineClusterGroupResource(long clusterGroupResourceHandle)
	{
		if(clusterManager != null) 
		{ clusterManager.onlineClusterGroupResource(clusterGroupResourceHandle); }
	}
	
	/**
	 * Returns 0 when no cluster manager exists.
	 */
	public long createClusterGroupResourceClusterDisk(long clusterHandle,
			                                          long clusterGroupHandle,
			                                          String clusterGroupResourceName,
			                                          byte[] commonProps,
			                                          byte[] privateProps)
	{
		if(clusterManager != null) 
		{
			return clusterManager.createClusterGroupResourceClusterDisk(clusterHandle,
					                                                    clusterGroupHandle,
					                                                    clusterGroupResourceName,
					                                                    commonProps,
					                                                    privateProps);
		}
		
		return 0;
	}
	
	/**
	 * Always throws, mirroring handleVmException: the library-load and cluster-not-found cases get
	 * localized messages and anything else is rethrown.
	 */
	private void handleClusterException(MSClusterExpt e) throws MSClusterExpt
	{
		if(e instanceof MSClusterExpt.UnableToLoadLibrary)
		{
			String setType = (backupSet != null ? backupSet.getBackupSetType() : restoreSet.getBackupSetType());
			throw new MSClusterExpt.UnableToLoadLibrary(com.ixdaria.obc.core.ResourceManager.getObcRes().getMessage("BS_FAIL_RUN_32_BIT", setType));
		}
		else if(e instanceof MSClusterExpt.ClusterNotFoundException)
		{
			throw new MSClusterExpt.ClusterNotFoundException(com.ixdaria.obc.core.ResourceManager.getObcRes().getMessage("CLUSTER_NOT_FOUND"));
		}
		else throw e;
	}
	
	/**
	 * The VM name is the text after the last backslash, taken literally rather than through
	 * File.separator. isCVGuid selects which reason message is logged.
	 */
	public void logSkippedVm(String sCurrentPath, String logMSG, boolean isCVGuid )
	{
		String VmName = sCurrentPath.substring(sCurrentPath.lastIndexOf("\\") + 1);
		if (isCVGuid)
			event.fireLogWarnEvent( res.getMessage("MSG_WITH_REASON", res.getMessage("SKIP_BACKUP_VM", VmName), res.getMessage("CLUSTER_VOL_NOT_LOCAL",logMSG) ) );
		else
			event.fireLogWarnEvent( res.getMessage("MSG_WITH_REASON", res.getMessage("SKIP_BACKUP_VM", VmName), res.getMessage("GET_VOL_GUID_FAILED",logMSG) ) );
	}
	
	private boolean finished        = false;
	private BackupSet backupSet = null;
	private RestoreSet restoreSet   = null;
	private BackupSetEvent event;
	private MSVMManager vmManager = null;
	private RestoreContext restoreParams;
	private ArrayList fileList    = new ArrayList();
	private HashMap restorePaths = new HashMap();
	/**
	 * checkVmQuota compares these entries against restore-style node paths and removes each one as
	 * it matches.
	 */
	private ArrayList<String> skippedVms = new ArrayList<String>();
	/**
	 * Set by startComponentRestore or lazily by getServerNode, and used as the parent of every
	 * built node path.
	 */
	private Node serverNode = null;
	private MSClusterManager clusterManager = null;
	private static final ObcRes res = com.ixdaria.obc.core.ResourceManager.getObcRes();
	/**
	 * These listeners and the backup option are built around this instance. vmListener serves
	 * backup and clusterListener serves restore.
	 */
	private MSVMBackupEvent.Listener vmListener = new VmBackupEventListener(this);
	private com.ixdaria.afc.event.EventListener eventListener = new BackupSetEventListener(this);
	private MSVMBackupEvent.Listener clusterListener = new VmRestoreEventListener(this);
	private MSVMBackupEvent vmBackupEvent = new MSVMBackupEvent();	
	private MSVMManager.BackupOption backupOption = new VmBackupOption(this);
}
