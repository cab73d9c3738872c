/*
 * Tracks one Hyper-V backup or restore session and builds the tree of server, VM and disk-file
 * nodes offered for selection. startShadowCopy or startRestore stores the native handle in
 * shadowCopyHandle, and the later wrappers pass it to their native calls, so one of these starts
 * must run first. shadowCopyPaths maps volume prefixes to shadow-copy roots and is read by the two
 * path translators. addVMNode fills nodesByPath with each node's children, keyed by the parent's
 * selection path. getInstance always returns an MSHyperVMgr.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.BackupEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;
import com.ixdaria.afc.msvm.MSVMExpt;

public abstract class MSVMManager implements MSClusterResource, MSVMResource
{
	/******************************************
	 *************** Variables ****************
	 ******************************************/
	
	public static BackupEvent[] knownServerTypes = new BackupEvent[] {
		new BackupEvent("Microsoft Hyper-V Server"),
		new BackupEvent("Microsoft Hyper-V Server R2"),
		new BackupEvent("Microsoft Hyper-V Server R2 (Failover Cluster)")
	};
	
	public final static String debugProperty = System.getProperty("com.ixdaria.afc.msvm.debug");
	/**
	 * True only when the property equals "true" in any case; a missing property is null, which
	 * equalsIgnoreCase treats as false.
	 */
	public final static boolean debug = "true".equalsIgnoreCase(debugProperty);

	/**
	 * Passed to every native call that reports progress or errors.
	 */
	public MSVMBackupEvent backupEvent = new MSVMBackupEvent();
	
	protected boolean started = false;
	protected int componentIndex = 0;
	protected static boolean dllLoaded = false;
	protected boolean initialized = false;
	
	/**
	 * Through addNode, no list holds two nodes whose IDs match ignoring case.
	 */
	protected HashMap nodesByPath = new HashMap(128); // selection path -> list of child nodes
	
	/**
	 * Zero until startShadowCopy or startRestore stores the handle returned by the native side.
	 */
	protected long shadowCopyHandle = 0;
	
	/**
	 * Key is a volume path prefix and value is the shadow-copy root that replaces it.
	 */
	public HashMap shadowCopyPaths = new HashMap();
	
	/**
	 * Keyed by node ID, so a second component with the same ID replaces the first.
	 */
	protected HashMap backupComponents = new HashMap();
	
	public Node serverNode = null;
	
	/**
	 * Static, so every manager shares the one value read by isClusterBackupSet.
	 */
	public static String productName = null;
	
	/******************************************
	 **************** Methods *****************
	 ******************************************/
	public static MSVMManager getInstance(MSVMBackupEvent backupEvent, String password) throws MSVMExpt.FailLoadNativeDll, MSVMExpt.UnableToLoadLibrary, MSVMExpt.hyperVNotInstalled
	{
		if (debug)
		{
			System.out.println(DateFormatter.getCurrentTime() + " [MSVMManager.getInstance]");
		}
		MSVMManager mgr = null;
		mgr = new MSHyperVMgr(backupEvent, password);
		
		return mgr;
	}
	
	/**
	 * Returns the first entry, in HashMap iteration order, whose non-empty key prefixes volPath,
	 * with that prefix swapped for the shadow root plus a separator. For example, with key "C:\"
	 * and value "S", "C:\vm\a.vhd" becomes "S\vm\a.vhd" when the separator is "\".
	 */
	public String VolumeToShadowPath(String volPath)
	{
	      Iterator it = shadowCopyPaths.entrySet().iterator();
	      for(;it.hasNext();)
	      {
	  		Map.Entry entry = (Map.Entry)it.next();
	  		String key = (String)entry.getKey();
			if(key != null && volPath.startsWith(key) && !"".equals(key))
			{
				String value = (String)entry.getValue();
				// A null value skips the entry and the scan goes on. An empty value ends the scan
				// and returns volPath unchanged.
				if(value != null)
				{
					String sv = value;
					if(sv != null && !"".equals(sv))
					{
						String head = volPath.substring(key.length());
						sv = sv + File.separator + head;
						return sv;					
					}
					return volPath;
				}				
      		}
	      }
		return volPath;
	}

	/**
	 * Performs the reverse mapping. It matches a value equal to realpath, or a value that is a
	 * directory prefix of it, so the value "S" does not match "S2\x".
	 */
	public String ShadowPathToVolume(String realpath)
	{
		Iterator it = shadowCopyPaths.entrySet().iterator();
	      for(;it.hasNext();)
	      {
	  		Map.Entry entry = (Map.Entry)it.next();
	  		String value = (String)entry.getValue();
			if(value != null && (realpath.equals(value) || realpath.startsWith(value + File.separator)))
			{
				String key = (String)entry.getKey();
				// Appends whatever follows the value and its separator to the key, so the key
				// should end with a separator: key "C:\", value "S" and path "S\vm\a.vhd" give
				// "C:\vm\a.vhd". An exact match returns the key alone.
				if(value.length() < realpath.length())
				{
					key += realpath.substring(value.length() + 1);
				}
				return key;
			}
	      }
		return realpath;
	}

	public void addShadowCopyPath(String vol, String shadow)
	{
		shadowCopyPaths.put(vol, shadow);
	}

	public void addBackupComponent(String compId, String compName)
	{
		// Creates the server node if needed, so each component sits one level below the server.
		Node svrNode = getServerNode();
		Node n = new VMNode(svrNode.getSelectionPath(), compId, compName);
		backupComponents.put(n.getID(), n);
	}

	public HashMap getBackupComponentList()
	{
		return backupComponents;
	}
		
	public void startShadowCopy(BackupOption boption) throws MSVMExpt
	{
		// Each later session call uses this handle.
		shadowCopyHandle = startShadowCopy(boption, backupEvent);
	}

	public void endShadowCopy(boolean status)
	{
		endShadowCopy(shadowCopyHandle, status, backupEvent);
	}

	public void getFileList(String compId, BackupOption boption)
	{
		getFileList(shadowCopyHandle, compId, boption);
	}

	public void finishBackupComponent(String compId, boolean status)
	{
		setComponentSuccess(shadowCopyHandle, compId, status, backupEvent);
	}
	
	public void saveComponentXML(String path)
	{
		saveComponentXML(shadowCopyHandle, path, backupEvent);
	}
	
	public void saveWriterXML(String path)
	{
		saveWriterXML(shadowCopyHandle, path, backupEvent);
	}

	public void startRestore(String backupTime, String udpPort, String comPort, BackupOption boption) throws MSVMExpt
	{
		// Uses the same field as startShadowCopy, so starting either one replaces the other's
		// handle.
		shadowCopyHandle = startRestore(backupTime, udpPort, comPort, boption, backupEvent);
	}
	
	public void endRestore()
	{
		// The status passed to the native side is always true.
		endRestore(shadowCopyHandle, true, backupEvent);
	}

	public Node getServerNode()
	{
		// Created on first use from the host name. setServerNode can replace it.
		if (serverNode == null)
		{
			serverNode = new ServerNode(AppConfig.getHostName());
		}
		
		return serverNode;
	}

	public void setServerNode(Node node)
	{
		serverNode = node;
	}
	
	/**
	 * Loads the native library.
	 *
	 */
	public abstract void loadDLL() throws MSVMExpt.FailLoadNativeDll, MSVMExpt.UnableToLoadLibrary, MSVMExpt.hyperVNotInstalled;
	
	public abstract Collection list(String path) throws MSVMExpt;

	public boolean isClusterBackupSet()
	{
		// Compares the static productName with the cluster label in knownServerTypes.
		return "Microsoft Hyper-V Server R2 (Failover Cluster)".equals(productName);
	}

    public static boolean isServerPath(String name)
    {
    	// Splits on backslash first and retries on "/" only when that yields one token. "host"
    	// gives one token and returns true; "host\vm" gives two and returns false.
    	String[] tks = StringUtil.split(name, "\\");

    	if(tks.length == 1)
		{
    		tks = StringUtil.split(name, "/");
    		if (tks.length == -1)
    		{
    			return false;
    		}
		}
    	
        // True only when the path has exactly one non-empty part, split on "\" or else on "/".
        if(tks.length == 1)
            return "".equals(tks[0]) ? false : true;
        
        return false;
    }

    /**
     * Whether the path is a VM's folder ("server\vm"), which holds the VM's VSS configuration files.
     */
    public static boolean isVSSConfigXMLDir(String path)
    {
    	return StringUtil.split(path, "\\").length == 2;
    }
    
	/**
	 * Appends node to the child list for path, creating the list on first use. A node whose ID
	 * matches an existing child's ignoring case is dropped, so repeated calls add nothing new.
	 */
	private void addNode(String path, Node node)
	{
		Object o = nodesByPath.get(path);
		
		if (o == null)
		{
			ArrayList al = new ArrayList();
			al.add(node);
			
			nodesByPath.put(path, al);
		}
		else
		{
			Collection c = (Collection) o;
			
			for(Iterator it = c.iterator(); it.hasNext(); )
			{
				Node n = (Node) it.next();
				if (n.getID().equalsIgnoreCase(node.getID()))
					return;
			}
			
			c.add(node);
		}
	}

	/**
	 * Registers the server under the fixed root key, then the VM under the server's selection
	 * path, then each disk under the VM's path.
	 */
	public void addVMNode(VMNode vmNode)
	{
		Node serverNode = getServerNode();
		
		String path = "Microsoft Windows Virtualization";
		Node node = serverNode;
		addNode(path, node);
		
		String sServerName = node.getName();
		String sVMName = vmNode.getName();

		if (debug)
		{
			System.out.println(DateFormatter.getCurrentTime() 
				+ " [MSHyperVMgr.addShadowBackupNode]"
				+ " sServerName='" + sServerName + "'"
				+ " sVMName='" + sVMName + "'");
		}

		// The server is already registered when this VM name is skipped, so the server still
		// appears without that VM.
		if("Initial Store".equalsIgnoreCase(sVMName))
			return;

		// add the vm and its disk files
		path = node.getSelectionPath();
		node = vmNode;
		addNode(path, node);
		String pathVM = node.getSelectionPath();

		for(int i = 0; i < vmNode.fileNodes.size(); i++)
		{
			addNode(pathVM, (VMFileNode)vmNode.fileNodes.get(i));
		}
	}

	/**
	 * Keeps the first three backslash segments when the third is a GUID, and otherwise returns "".
	 * For example, "A\B\<GUID>\x.vhd" gives "A\B\<GUID>".
	 */
	public static String getVMFromSelectedPath(String path)
	{
		String[] tks = StringUtil.split(path, "\\");

		if((tks.length >= 3) && (VMNode.guidPattern.matcher(tks[2]).matches()))
		    return tks[0] + "\\" + tks[1] + "\\" + tks[2];

		return "";
	}
	/******************************************
	 *************** Node Classes *************
	 ******************************************/
	
	public static class Node
	{
		public static String separator = "\\";
		
		protected String type;
		protected String nodeId;
		protected String name;
		protected String selectionPath;

		public Node()
		{
		}
		
		public Node(String parentSelectionPath, String type, String nodeId, String name)
		{
			this.name = name;
			this.nodeId = nodeId;
			this.type = type;
			setSelectionPath(parentSelectionPath);
		}
		
		public String getID()
		{
			return nodeId;
		}
		
		public String getName()
		{
			return name;
		}
		
		public String getType()
		{
			return type;
		}
		
		public String getSelectionPath()
		{
			return selectionPath;
		}
		
		/**
		 * A null or blank parent makes this node the root, with the fixed label as its path.
		 * Otherwise the path is the parent path, a backslash and the ID: parent "Microsoft Windows
		 * Virtualization" and ID "host" give "Microsoft Windows Virtualization\host".
		 */
		protected void setSelectionPath(String parentSelectionPath)
		{
			if (parentSelectionPath != null && !"".equals(parentSelectionPath.trim()))
			{
				selectionPath = parentSelectionPath + separator + nodeId;
			}
			else
			{
				selectionPath = "Microsoft Windows Virtualization";
			}
		}
		
		public String toString()
		{
			return name;
		}
	}
	
	public static class VMNode extends Node
	{
		/**
		 * Bare 8-4-4-4-12 hex GUID with no braces, matched whole against one path segment.
		 */
		final static Pattern guidPattern = Pattern.compile("[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");
		ArrayList fileNodes = new ArrayList();

		public VMNode(String parentSelectionPath, String nodeId, String name)
		{
			this(parentSelectionPath, "VM_TYPE", nodeId, name);
		}

		/**
		 * A name or ID that starts with the separator is cut to its last segment and then passed
		 * through FileOps.getFileName. setSelectionPath runs last because it reads the trimmed
		 * nodeId.
		 */
		public VMNode(String parentSelectionPath, String type, String nodeId, String name)
		{
			this.name = name.startsWith(File.separator) ?
					name.substring(name.lastIndexOf(File.separator) + 1) : name;
			this.name = FileOps.getFileName(this.name); 			
					
			this.nodeId = nodeId.startsWith(File.separator) ?
					nodeId.substring(nodeId.lastIndexOf(File.separator) + 1) : nodeId;
			this.nodeId = FileOps.getFileName(this.nodeId);
						
			this.type = type;
			setSelectionPath(parentSelectionPath);
		}
		
		/**
		 * Adds a VMFileNode only for an existing, non-null path ending in ".vhd", case-sensitive.
		 * The full path becomes the node ID and the file name becomes its display name.
		 */
		public void addVMDiskFile(String fullpath, long lastModified, long size, boolean exists)
		{
			if(!exists)
				return;
			
			if(fullpath == null)
				return;
			
			if(fullpath.endsWith(".vhd"))
			{
				String name = FileOps.getFileName(fullpath); 
				VMFileNode fnode = new VMFileNode(selectionPath, "F", name, fullpath, lastModified, size);
				fileNodes.add(fnode);
			}
			else
			{
				//	Do nothing when the disk has other format than .vhd, e.g. .vhdx
			}
		}
	}
	
	public static class VMFileNode extends Node
	{
		private final static Pattern guidSuffixPattern = Pattern.compile(
			"_[0-9a-fA-F]{8}(-[0-9a-fA-F]{4}){3}-[0-9a-fA-F]{12}");
		private String path = null;
		/**
		 * Both stay -1 when the four-argument constructor is used.
		 */
		private long lastModified = -1;
		private long size = -1;

		public VMFileNode(String parentSelectionPath, String type, String nodeId, String name)
		{
			super(parentSelectionPath, type, nodeId, name);
		}
		
		/**
		 * Passes path as the four-argument constructor's nodeId and name as its name, so the full
		 * path is the ID.
		 */
		public VMFileNode(String parentSelectionPath, String type, String name, String path, long lastModified, long size)
		{
			this(parentSelectionPath, type, path, name);
			this.path = path;
			this.lastModified = lastModified;
			this.size = size;
		}
		
		public long getLastModified()
		{
			return lastModified;
		}
		
		public String getPath()
		{
			return path;
		}
		/*
		 * An .avhd file whose name ends with "_<GUID>" is treated as the .vhd disk it was named after:
		 * the GUID suffix and the .avhd extension are replaced by ".vhd".
		 */
		public static String getSelectionPath(String sDisk)
		{
			String sEntry = sDisk;
			String sResult = sDisk;
			// 37 is one underscore plus a 36-character GUID. For example, "disk_<GUID>.avhd" gives
			// "disk.vhd".
			if(sEntry != null && sEntry.endsWith(".avhd") && sEntry.length() >= 37 + ".avhd".length())
			{
				int iPos = sEntry.length() - ".avhd".length() - 37;
				String sGUID = sEntry.substring(iPos, iPos + 37);
				if(guidSuffixPattern.matcher(sGUID).matches())
					sResult = sEntry.substring(0, iPos) + ".vhd";
			}
			return sResult;
		}
		
		public long getSize()
		{
			return size;
		}
		
		/**
		 * Joins the parent path and the display name, not the ID. Unlike Node, there is no root
		 * fallback for a blank parent.
		 */
		protected void setSelectionPath(String parentSelectionPath)
		{
			selectionPath = parentSelectionPath + separator + name;
		}
	}
	
	/******************************************
	 *******  Native Methods Declaration ******
	 ******************************************/
	public native long startShadowCopy(MSVMManager.BackupOption flag, MSVMBackupEvent backupEvent);
	
	/**
	 * Like startShadowCopy, returns the handle that the wrapper keeps in shadowCopyHandle.
	 */
	public native long startRestore(String backupTime, String udpPort, String comPort, MSVMManager.BackupOption option, MSVMBackupEvent backupEvent);
	
	public native void endRestore(long handle, boolean status, MSVMBackupEvent backupEvent);
	
	public native void endShadowCopy(long handle, boolean status, MSVMBackupEvent backupEvent);
	
	public native void getFileList(long handle, String compId, MSVMManager.BackupOption option);

	public native void setComponentSuccess(long handle, String compId, boolean status, 
											MSVMBackupEvent backupEvent);

	public native void saveComponentXML(long handle, String XMLDocPath, MSVMBackupEvent backupEvent);

	public native void saveWriterXML(long handle, String XMLDocPath, MSVMBackupEvent backupEvent);

	public native void listVMDisk(String sVM, MSVMBackupEvent backupEvent);

	public native boolean isHyperVInstall();

	/**
	 * Callback passed to the native backup and restore calls for selection, path collection and
	 * interruption checks.
	 */
	public static abstract class BackupOption
	{
		public abstract boolean isInterrupted();
		
		public abstract boolean isComponentSelected(String compId, String path);
		
		public abstract void addBackupPath(String compId, String componentNm, String path);
		
		public abstract void addRestorePath(String compId, String componentNm,  String path);
		
		public abstract void skipBackupVM(String compId, String componentNm,  boolean skip);
		
		/**
		 * Returns options that are never interrupted, select no component and ignore every path or
		 * skip report.
		 */
		public static BackupOption getDefault()
		{
			BackupOption backupOption = new BackupOption()
			{
				public boolean isInterrupted()
				{
					return false;
				}
				
				public boolean isComponentSelected(String compId, String componentNm)
				{
					return false;
				}
				
				public void addBackupPath(String compId, String componentNm, String path)
				{
				}
				
				public void addRestorePath(String compId, String componentNm, String path)
				{
				}
				
				public void skipBackupVM(String compId, String componentNm, boolean skip)
				{
				}
			};
			
			return backupOption;
		}
	}
}
