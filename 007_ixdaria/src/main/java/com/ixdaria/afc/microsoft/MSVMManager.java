/*
 * Base for Hyper-V managers that wraps native shadow-copy, restore and disk-listing calls and
 * keeps the state those calls share. startShadowCopy or startRestore stores a handle, and the
 * component, file-list and end methods then pass that same handle back to the native side.
 * shadowCopyPaths maps volume prefixes to shadow roots so that paths can be translated in both
 * directions. nodesByPath caches the browse tree, with each selection path mapped to a list of
 * child nodes. Static helpers classify a path by how many segments it has.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.afc.util.LogFormatter;
import com.ixdaria.vmbackup.PathEntry;
import com.ixdaria.vmbackup.SystemConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class MSVMManager implements MSClusterResource, MSVMResource
{
	/**
	 * The product entries known to this class.
	 */
	public static PathEntry[] products = {new PathEntry("Microsoft Hyper-V Server"), new PathEntry("Microsoft Hyper-V Server R2")};

	
	public final static String debugProperty = System.getProperty("com.ixdaria.afc.msvm.debug");
	/**
	 * Read once when the class loads. Only the value "true", in any case, turns on the console
	 * logging.
	 */
	public final static boolean debug = "true".equalsIgnoreCase(debugProperty);
	
	// event
	public EventHandler event = new EventHandler();

	
	protected boolean enabled = false;
	protected int count = 0;
	// whether the Hyper-V dll is loaded
	static protected boolean dllLoaded = false;
	protected boolean initialized = false;

	// nodes listed under each selection path
	protected HashMap nodesByPath = new HashMap(128);
	// handle returned by the native shadow copy and restore calls
	protected long shadowCopyHandle = 0;
	// list of shadow path by VolumePath
	public HashMap shadowCopyPaths = new HashMap();
	// list of backup components
	protected HashMap backupComponents = new HashMap();
	/**
	 * Created lazily by getServerNode. It is public, so subclasses and callers can replace it.
	 */
	public Node serverNode = null;
	

	/**
	 * Returns the native handle that the startShadowCopy(BackupOption) wrapper stores in
	 * shadowCopyHandle.
	 */
	public native long startShadowCopy(BackupOption backupOption, EventHandler event);
	public native long startRestore(String bid, String bkpID, String shadowID, BackupOption backupOption, EventHandler event);	
	public native void endRestore(long shadowHandle, boolean step, EventHandler event);
	public native void endShadowCopy(long shadowHandle, boolean step, EventHandler event);
	public native void getFileList(long shadowHandle, String restorePath, BackupOption backupOption);
	public native void setComponentSuccess(long shadowHandle, String componentId, boolean success, EventHandler event);
	public native void saveComponentXML(long shadowHandle, String componentId, EventHandler event);
	public native void saveWriterXML(long shadowHandle, String componentId, EventHandler event);
	/**
	 * list reads nodesByPath right after this native call returns.
	 */
	public native void listVMDisk(String sName, EventHandler event);
	public native boolean isHyperVInstall();
	
	// translate VolumePath to ShadowPath
	public String VolumeToShadowPath(String volumePath)
	{
		// Iteration follows HashMap order, and the first non-empty key that prefixes the path
		// wins. Overlapping keys such as "C:\" and "C:\VM" can therefore match in either order.
		// Null and empty keys are skipped, and with no match the path comes back unchanged.
		Iterator it = shadowCopyPaths.entrySet().iterator();
		while (it.hasNext()) 
		{
			Map.Entry pairs = (Map.Entry)it.next();
			String volumePathKey = (String)pairs.getKey();
			
			if(volumePathKey == null)
			{
				continue;
			}
			if(volumePath.startsWith(volumePathKey) && !"".equals(volumePathKey))
			{	
				String shadowRoot = (String)pairs.getValue();
				if(shadowRoot != null)
				{
					if(shadowRoot == null || "".equals(shadowRoot))
					{
						return volumePath;
					}
					else
					{
						// Example: path "C:\VM\a.vhd", key "C:\" and root "S" give "S" + separator
						// + "VM\a.vhd".
						String subPath = volumePath.substring(volumePathKey.length());
						return shadowRoot + File.separator + subPath; 
					}
				}
			}
		}
		return volumePath;
	}

	// translate ShadowPath to VolumePath
	public String ShadowPathToVolume(String shadowPath)
	{
		// Reverse lookup by shadow-root prefix. One extra character after the root is dropped as
		// the separator. Example: "S\VM\a.vhd" with root "S" and key "C:\" gives "C:\VM\a.vhd",
		// and a path equal to the root gives the key alone.
		Iterator it = shadowCopyPaths.entrySet().iterator();
		while (it.hasNext()) 
		{
			Map.Entry pairs = (Map.Entry)it.next();
			
			String shadowRoot = (String)pairs.getValue();
			if(shadowRoot != null)
			{
				if(shadowPath.startsWith(shadowRoot))
				{
					String volumePath = (String)pairs.getKey();
					if(shadowRoot.length() < shadowPath.length())
					{
						return volumePath + shadowPath.substring(shadowRoot.length() + 1);
					}
					else
					{
						return volumePath;
					}
				}
			}
		}
		return shadowPath;
	}
	
	// store the paring of VolumePath and Shadowpath
	public void addShadowCopyPath(String volumePath, String shadowPath)
	{
		// A second call for the same volume replaces its shadow path.
		shadowCopyPaths.put(volumePath, shadowPath);
	}
	
	public void addBackupComponent(String id, String name)
	{
		Node serverNode = getServerNode();
		Node vmNode = new VMNode(serverNode.getSelectionPath(), id, name);
		// Keyed by VM ID, so a repeated ID replaces the earlier node.
		backupComponents.put(vmNode.getID(), vmNode);
	}
	
	public HashMap getBackupComponentList()
	{
		return backupComponents;
	}
	
	// create a shadowhandle for writer
	public void startShadowCopy(BackupOption backupOption)
	{
		// Every later wrapper passes this handle. Before any start call it is 0.
		shadowCopyHandle = startShadowCopy(backupOption, event);
	}
	
	public void endShadowCopy(boolean step)
	{
		endShadowCopy(shadowCopyHandle, step, event);
	}
	
	public void getFileList(String componentId, BackupOption backupOption)
	{
		getFileList(shadowCopyHandle, componentId, backupOption);
	}
	
	//mark the component succeed or failed
	public void finishBackupComponent(String componentId, boolean step)
	{
		setComponentSuccess(shadowCopyHandle, componentId, step, event);
	}
	
	public void saveComponentXML(String componentId)
	{
		saveComponentXML(shadowCopyHandle, componentId, event);
	}
	
	public void saveWriterXML(String componentId)
	{
		saveWriterXML(shadowCopyHandle, componentId, event);
	}
	
	public void startRestore(String bid, String bkpID, String shadowID, BackupOption backupOption)
	{
		// Restore stores its handle in the same field, so it replaces any backup handle on this
		// instance.
		shadowCopyHandle = startRestore(bid, bkpID, shadowID, backupOption, event);
	}
	
	public void endRestore()
	{
		// Always passes true as the step flag.
		endRestore(shadowCopyHandle, true, event);
	}
	
	public Node getServerNode()
	{
		if(serverNode == null)
		{
			// The default is the local server name; MSHyperVMgr replaces it in cluster mode.
			serverNode = new ServerNode(SystemConfig.getServerName());
		}        
		return serverNode;
	}
	
	public void setServerNode(Node serverNode)
	{
		this.serverNode = serverNode;
	}
	
	public static boolean isServerPath(String sPath)
	{
		// True only for a single non-empty path segment.
		return getUploadType(sPath).equals("SERVER_TYPE");
	}
	
	private void addNode(String sPath, Node node)
	{
		// Within one path's list, a node whose ID matches an existing one ignoring case is
		// dropped, so the first node added is kept.
		Object nodeList = nodesByPath.get(sPath);
		if(nodeList == null)
		{
			ArrayList list = new ArrayList();
			list.add(node);
			nodesByPath.put(sPath, list);
		}
		else
		{
			Collection c = (Collection)nodeList;
			for(Iterator i = c.iterator(); i.hasNext();)
			{
				Node node2 = (Node)i.next();
				if(node2.getID().equalsIgnoreCase(node.getID()))
				{
					return;
				}
			}
			c.add(node);
		}
	}
	
	/**
	 * Suffixes are checked in this order, for example "...\Snapshots" gives VM_SNAPSHOT_DIR_TYPE.
	 * Any other name gives "".
	 */
	private static String getDirTypeFromName(String sDirName)
	{
		if(sDirName.endsWith("Snapshots"))
		{
			return "VM_SNAPSHOT_DIR_TYPE";
		}
		else if(sDirName.endsWith("Virtual Machines"))
		{
			return "VM_DIR_TYPE";
		}
		else if(sDirName.endsWith("Virtual Hard Disks"))
		{
			return "VIRTUAL_HARD_DISK_DIR_TYPE";
		}
		else if(sDirName.endsWith("Resource"))
		{
			return "VM_RESOURCE_TYPE";
		}
		else 
		{
			return "";
		}
	}
	
	public void addVMNode(VMNode vmNode)
	{
		// add server node
		Node serverNode = getServerNode();
    	// The server node is registered under this fixed key before the Initial Store check, so it
    	// is added even when the VM is skipped.
    	addNode("Microsoft Windows Virtualization", serverNode);

		String sVMName = vmNode.getName();
		if(debug)
		{
			String sLogMsg = LogFormatter.getTimestamp() +
				" [MSHyperVMgr.addVMNode]" +
				" sServerName='"	+
				serverNode.getName() + "'" + 
				" sVMName='"	+
				sVMName + "'";
			System.out.println(sLogMsg);
		}
		
		if ("Initial Store".equalsIgnoreCase(sVMName))
		{
			return;
		}		
		
		// The VM goes under the server's path, and its file nodes then go under the VM's own
		// selection path.
		addNode(serverNode.getSelectionPath(), vmNode);
		
		String sServerName = vmNode.getSelectionPath();
		for(Iterator i= vmNode.fileNodes.iterator(); i.hasNext();)
		{
			VMFileNode vhdNode = (VMFileNode)i.next();				
			addNode(sServerName, vhdNode);
		}		
	}

	public static String getVMFromSelectedPath(String sPath)
	{
		// Example: "A\B\C\D" whose third segment matches VM_PATTERN gives "A\B\C". Fewer than
		// three segments, or no match, give "".
		String[] sPathArray = StringSplitter.split(sPath, "\\");
		int iLen = sPathArray.length;
		if ( iLen >= 3  )
		{
			if (VMNode.VM_PATTERN.matcher(sPathArray[2]).matches())
			{
				return sPathArray[0] + "\\" + sPathArray[1] + "\\" + sPathArray[2];
			}
		}
		
		 return "";
	}
	
	public static boolean isVSSConfigXMLDir(String sPath)
	{
		
		return isVMDir(sPath);
	}
	
	public static String getUploadType(String sPath)
	{
		// Splits on Node.SEPARATOR and falls back to "/" when that gives one segment. One
		// non-empty segment is a server and two are a VM. Three are typed by directory name, and
		// any other count gives "".
		String[] sPathArray = StringSplitter.split(sPath, Node.SEPARATOR);
		if(sPathArray.length == 1)
		{
			sPathArray = StringSplitter.split(sPath, "/");
			if(sPathArray.length == -1)
			{
				return "";
			}
		}
		int iLen = sPathArray.length;
		String sType = "";
		if ( iLen == 2 )
		{
			sType = "VM_TYPE";
		}
		else if( iLen == 1 )
		{
			if("".equals(sPathArray[0]))
			{
				sType = "";
			}
			else 
			{
				sType = "SERVER_TYPE"; 
			}
		}
		else if( iLen == 3 )
		{	
			// The whole path is passed, so only the suffix of its last segment decides the type.
			sType = getDirTypeFromName(sPath);
		}
		else
		{
			sType = "";
		}
		return sType;
	}

	public static boolean isVMDir(String sPath)
	{
		return "VM_TYPE".equals(getUploadType(sPath));
	}
	
	
	public abstract void loadDLL() throws MSVMExpt.FailLoadNativeDll, MSVMExpt.UnableToLoadLibrary, 
		MSVMExpt.hyperVNotInstalled;

	public abstract ArrayList list( String sSelectedPath );
	
	public boolean isClusterBackupSet()
	{
		// Exact, case-sensitive comparison with the failover-cluster product name.
		return "Microsoft Hyper-V Server R2 (Failover Cluster)".equals(productName);
	}
	
	/**
	 * Static, so every manager shares one product name, and reset or the constructor changes it
	 * for all of them.
	 */
	public static String productName;

}
