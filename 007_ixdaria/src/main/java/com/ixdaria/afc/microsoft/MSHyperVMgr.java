/*
 * Locates, loads and browses Hyper-V virtual machines on one host or on a failover cluster, and
 * passes cluster group and resource operations to a cluster manager. The constructor or
 * getInstance creates one shared instance, and that instance loads the native library once per
 * JVM. The cluster manager exists only when the product name is the failover-cluster one. Without
 * it, every cluster method returns 0, null or an empty list, or does nothing. list answers from
 * the nodesByPath cache and calls the native listVMDisk on a miss. reset clears that cache and the
 * shadow-copy and component maps before a new product is used.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.util.StringSplitter;
import com.ixdaria.afc.util.LogFormatter;
import com.ixdaria.vmbackup.SystemConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import com.ixdaria.afc.msvm.MSVMExpt;

public class MSHyperVMgr extends MSVMManager
{ 
	/**
	 * Shared instance set only by getInstance. A later getInstance call resets this object instead
	 * of building a new one.
	 */
	public static MSHyperVMgr instance = null;
	/**
	 * Non-null only after the product name has matched the failover-cluster name, either in the
	 * constructor or in reset. Every cluster method below checks it first.
	 */
	private MSClusterManager clusterManager = null;

	public MSHyperVMgr(MSVMBackupEvent event, String sVMProduct) throws MSVMExpt.FailLoadNativeDll, MSVMExpt.UnableToLoadLibrary, MSVMExpt.hyperVNotInstalled
	{
		this.backupEvent = event;	
		this.productName = sVMProduct;
		// productName was assigned just above, so this test sees the new product. The cluster
		// manager must exist before loadDLL so that loadDLL can also load the cluster library.
		if(isClusterBackupSet())
		{
			clusterManager = MSClusterManager.getInstance(event);
		}
		loadDLL();
	}

	/**
	 * dllLoaded is static, so the Hyper-V library is loaded only once per JVM. The cluster library
	 * load and the isHyperVInstall check still run on every call. The native check has to come
	 * after the load, because isHyperVInstall is itself a native method.
	 */
	public synchronized void loadDLL() throws MSVMExpt.FailLoadNativeDll, MSVMExpt.UnableToLoadLibrary, MSVMExpt.hyperVNotInstalled
	{		
		if(!dllLoaded)
		{
			String os = "";
			if(!SystemConfig.NATIVE_SUPPORTED)
			{
				// Throws before any load attempt is made, so dllLoaded stays false and a later
				// call tries again.
				throw new MSVMExpt.FailLoadNativeDll("");
			}
			String dllName= "MSHyperV64";
	        try
	        {
				//Load the dll via a filename (excluding the suffix).
				if(SystemConfig.LOAD_NATIVE)
				{
					if(debug)System.out.println(LogFormatter.getTimestamp() + " [MSHyperVMgr.loadDLL] Loading " + dllName + ".dll");
					// loadLibrary takes the bare name; on Windows the JVM maps it to
					// MSHyperV64.dll on the library path.
					System.loadLibrary(dllName);
				}
	        }
	        catch(SecurityException se)
	        {
	        	String sLogMsg = se.getMessage();
	        	if(debug){System.out.println( LogFormatter.getTimestamp() + " [MSHyperVMgr.loadDLL][SecurityException] " + sLogMsg);se.printStackTrace();}
	        	throw new MSVMExpt.UnableToLoadLibrary(sLogMsg, se);
	        }
	        catch(UnsatisfiedLinkError ule)
	        {
	        	String sLogMsg = ule.getMessage();
	        	if(debug){System.out.println( LogFormatter.getTimestamp() + " [MSHyperVMgr.loadDLL][SecurityException] " + sLogMsg);ule.printStackTrace();}
	        	throw new MSVMExpt.UnableToLoadLibrary(sLogMsg, ule);
	        }
	        
	        // Reached only when nothing was thrown. It is also reached when LOAD_NATIVE is false,
	        // so the flag is set even though this method loaded nothing.
	        dllLoaded = true;
			if(debug)System.out.println( LogFormatter.getTimestamp() + " [MSHyperVMgr.loadDLL] Loaded " + dllName + ".dll successfully");
		}

		if(clusterManager != null)
		{
		try
		{
			clusterManager.loadDLL();
		}
		catch(MSClusterExpt.UnableToLoadLibrary ccle)
		{
			// Only the message of the cluster exception is carried into the MSVMExpt exception.
			throw new MSVMExpt.UnableToLoadLibrary(ccle.getMessage());
		}
		}
		
		if( ! isHyperVInstall())
		{
			throw new MSVMExpt.hyperVNotInstalled("");
		}
	}
	
	/**
	 * In cluster mode, a backslash path with exactly three segments lists the disks of the
	 * cluster's server node and reads them from nodesByPath. Other depths ask the cluster manager
	 * and convert each result to a Node. In host mode, the cache is tried first and listVMDisk
	 * fills it on a miss.
	 */
	public ArrayList list(String sSelectedPath)
	{
		
		if(clusterManager != null) 
		{
			ArrayList list = new ArrayList();
			
			String[] sPathArray = StringSplitter.split(sSelectedPath, "\\");
			
			if ( sPathArray.length == 3 )
			{
				if(debug)
				{
					String sLogMsg = LogFormatter.getTimestamp() +
						" [MSHyperVMgr.list]" + 
						" SelectionPath='" + sSelectedPath + "'";
					System.out.println(sLogMsg);
				}					

				if(debug)
				{
					String sLogMsg = LogFormatter.getTimestamp() +
						" [MSHyperVMgr.list] listVMDisk," +
						" Server =" + getServerNode().getName();
					System.out.println(sLogMsg);
				}					

				listVMDisk( getServerNode().getName(), this.backupEvent );
																
				// Can be null if listVMDisk added nothing under this exact path.
				list = (ArrayList)nodesByPath.get(sSelectedPath);
			}
			else 
			{
				Collection collection = clusterManager.list(sSelectedPath);
				
				for(Iterator i=collection.iterator(); i.hasNext();)
				{
					MSClusterManager$MSCluster msClusterObj = (MSClusterManager$MSCluster)i.next();
					MSVMManager.Node node = convertMSClusterToNode(msClusterObj);
					list.add(node);
				}
	
			}
			return list;
		}
		else
		{			
			if(debug)
			{
				String sLogMsg = LogFormatter.getTimestamp() +
					" [MSHyperVMgr.list]" + 
					" SelectionPath='" + sSelectedPath + "'";
				System.out.println(sLogMsg);
			}					
			
			// A hit skips the native call. The cache stays filled until reset clears nodesByPath.
			ArrayList list = (ArrayList)nodesByPath.get(sSelectedPath);
			if (list == null)
			{
				listVMDisk( this.getServerNode().getSelectionPath(), this.backupEvent );
				list = (ArrayList)nodesByPath.get(sSelectedPath);
			}
			// In host mode the caller never gets null, only an empty list.
			if(list == null)return new ArrayList();
			return list;
		}
	}
	
	/**
	 * Case-sensitive suffix test: "Host Initial Store" gives true, "initial store" gives false,
	 * and null gives false.
	 */
	public static boolean isInitialStore(String sName)
	{
		if(sName != null)return sName.endsWith("Initial Store");
		return false;
	}
	
	/**
	 * Manual entry point that builds a host-mode manager and lists the empty root path. Any
	 * failure, including a failed library load, is only printed.
	 */
	public static void main(String args[])
	{
		try
		{
			String sVMProduct = "Microsoft Hyper-V Server R2";	
			MSVMBackupEvent evt = new MSVMBackupEvent();
			MSHyperVMgr vmManager = new MSHyperVMgr(evt, sVMProduct);
			vmManager.list("");
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}
	
	/**
	 * Returns null, not an empty collection, when there is no cluster manager.
	 */
	public Collection getClusterVMResource(String sNodeID)
	{
		if(clusterManager != null) 
		{
			return clusterManager.list(sNodeID);
		}
		return null;
	}
	
	/**
	 * Linear, case-insensitive search on group ID. The first match wins, and the result is null
	 * when nothing matches or there is no cluster.
	 */
	public MSClusterManager$ClusterGroup getClusterGroup(String sGroupID)
	{
		MSClusterManager$ClusterGroup clusterGroup = null;
		if(clusterManager != null) 
		{
			MSClusterManager$MSCluster msClusterObj = clusterManager.getCluster();
			ArrayList list = msClusterObj.getClusterGroup();
			for(Iterator i=list.iterator(); i.hasNext();)
			{
				MSClusterManager$ClusterGroup cluster = (MSClusterManager$ClusterGroup)i.next();
				
				if(cluster.getID().equalsIgnoreCase(sGroupID))
				{
					clusterGroup = cluster;
					break;
				}
			}
		}
		return clusterGroup;
	}
	
	/**
	 * Same search as getClusterGroup, but on the group name.
	 */
	public MSClusterManager$ClusterGroup getClusterGroupByName(String sGroupName)
	{
		MSClusterManager$ClusterGroup clusterGroup = null;
		if(clusterManager != null) 
		{
			MSClusterManager$MSCluster msClusterObj = clusterManager.getCluster();
			ArrayList list = msClusterObj.getClusterGroup();
			for(Iterator i=list.iterator(); i.hasNext();)
			{
				MSClusterManager$ClusterGroup cluster = (MSClusterManager$ClusterGroup)i.next();
				
				if(cluster.getName().equalsIgnoreCase(sGroupName))
				{
					clusterGroup = cluster;
					break;
				}
			}
		}
		return clusterGroup;
	}
	
	/**
	 * A handle of 0 means no cluster manager. The handle returned here is the one to pass to the
	 * group and resource methods below and finally to closeCluster.
	 */
	public long openCluster(String sClusterName, EventHandler event)
	{
		long lClusterHandle = 0;
		if(clusterManager != null) 
		{
			lClusterHandle = clusterManager.openCluster( sClusterName, event);
		}
		return lClusterHandle;
	}
	
	public void closeCluster(long lClusterHandle)
	{
		if(clusterManager != null) 
		{
			clusterManager.closeCluster( lClusterHandle );
		}
	}
	
	/**
	 * Returns 0 without a cluster manager; otherwise returns whatever handle the cluster manager
	 * gives.
	 */
	public long createVMClusterGroup(long lClusterHandle, String sServerPath, String sVMName, EventHandler event)
	{
		long lGroupHandle = 0;

		if(clusterManager != null) 
		{
			lGroupHandle = clusterManager.createVMClusterGroup( lClusterHandle, sServerPath, sVMName, event );
		}		
		return lGroupHandle;
	}
	
	public void closeClusterGroup(long sClusterGroup, EventHandler event)
	{
		if(clusterManager != null) 
		{
			clusterManager.closeClusterGroup( sClusterGroup, event );
		}		
	}
	
	public void setClusterGroupNode(long lClusterHandle, long lClusterGroup, String[] sNodeName, int iPreferredCount)
	{
		if(clusterManager != null) 
		{
			clusterManager.setClusterGroupNode( lClusterHandle, lClusterGroup, sNodeName, iPreferredCount );
		}		
	}
	
	public void loadClusterGroup(long lClusterHandle, MSClusterManager$ClusterGroup cluster)
	{
		if(clusterManager != null) 
		{
			clusterManager.loadClusterGroup( lClusterHandle, cluster );
		}		
	}
	
	public void loadClusterGroupResource(long lClusterHandle, long groupId, MSClusterManager$ClusterGroupResource resource)
	{
		if(clusterManager != null) 
		{
			clusterManager.loadClusterGroupResource(lClusterHandle, groupId, resource);
		}		
	}
	
	public void destroyClusterGroup(long lClusterHandle, String sServerPath)
	{
		if(clusterManager != null) 
		{
			clusterManager.destroyClusterGroup( lClusterHandle, sServerPath );
		}		
	}
	
	public long createClusterGroupResource(long lClusterHandle, long lClusterGroup, String sResourceName, String sResourceType, EventHandler event)
	{
		long lResourceHandle = 0;
		if(clusterManager != null) 
		{
			lResourceHandle = clusterManager.createClusterGroupResource(lClusterHandle, lClusterGroup, sResourceName, sResourceType, event);
		}	
		return lResourceHandle;
	}
	
	public void closeClusterGroupResource(long lResourceHandle, EventHandler event)
	{
		if(clusterManager != null) 
		{
			clusterManager.closeClusterGroupResource( lResourceHandle, event );
		}	
	}
	
	public void setClusterGroupResourceProperties(long lResourceHandle, byte[] btNames, byte[] btVals)
	{
		if(clusterManager != null) 
		{
			clusterManager.setClusterGroupResourceProperties( lResourceHandle, btNames, btVals );
		}	
	}
	
	/**
	 * Forwards to the cluster manager's setClusterGroupResourceDependency.
	 */
	public void addClusterGroupResourceDependency(long lGroupHandle, long lResourceHandle, String sDepResource)
	{
		if(clusterManager != null) 
		{
			clusterManager.setClusterGroupResourceDependency( lGroupHandle, lResourceHandle, sDepResource );
		}	
	}
	
	public void setClusterGroupProperties(long lGroupHandle, byte[] btNames, byte[] btVals)
	{
		if(clusterManager != null) 
		{
			clusterManager.setClusterGroupProperties(lGroupHandle, btNames, btVals );
		}	
	}
	
	public void addClusterGroupResourceNode(long lGroupHandle, long lResourceHandle, String sOwnerNode)
	{
		if(clusterManager != null) 
		{
			clusterManager.addClusterGroupResourceNode(lGroupHandle, lResourceHandle,  sOwnerNode );
		}
	}
	
	public void removeClusterGroupResourceNode(long lGroupHandle, long lResourceHandle, String sOwnerNode)
	{
		if(clusterManager != null) 
		{
			clusterManager.removeClusterGroupResourceNode(lGroupHandle, lResourceHandle,  sOwnerNode );
		}
	}
	
	public void setClusterGroupResourceName(long lResourceHandle, String sResourceName)
	{
		if(clusterManager != null) 
		{
			clusterManager.setClusterGroupResourceName(lResourceHandle, sResourceName );
		}
	}
	
	public void offlineClusterGroupResource(long resourcehandle)
	{
		if(clusterManager != null) 
		{
			clusterManager.offlineClusterGroupResource( resourcehandle );
		}
	}
	
	public void onlineClusterGroupResource(long resourcehandle)
	{
		if(clusterManager != null) 
		{
			clusterManager.onlineClusterGroupResource( resourcehandle );
		}
	}
	
	/**
	 * Returns 0 without a cluster manager, as createClusterGroupResource does.
	 */
	public long createClusterGroupResourceClusterDisk(long lGroupHandle, long lClusterGroup, String sResourceName, byte[] btNames, byte[] btVals)
	{
		long lResourceHandle = 0;
		if(clusterManager != null) 
		{
			lResourceHandle = clusterManager.createClusterGroupResourceClusterDisk(lGroupHandle, lClusterGroup, sResourceName, btNames, btVals);
		}
		return lResourceHandle;
	}
	
	public void update()
	{
		// Calls clusterManager directly. It relies on the constructor and reset having created the
		// manager whenever productName holds this value.
		if("Microsoft Hyper-V Server R2 (Failover Cluster)".equals(productName))
		{
			clusterManager.init();
		}
	}
	
	/**
	 * The caches are cleared for every product. Switching to a non-cluster product leaves an
	 * existing clusterManager in place, so the cluster methods keep forwarding to it.
	 */
	public void reset(EventHandler event, String productName)
	{
		this.productName = productName;
		nodesByPath.clear();
		shadowCopyPaths.clear();
		backupComponents.clear();
		if("Microsoft Hyper-V Server R2 (Failover Cluster)".equals(productName))
		{
			if(clusterManager == null) 
			{
				clusterManager = MSClusterManager.getInstance(event);
			}
			else
			{
				clusterManager.reset(event);
			}
		}
	}
	
	/**
	 * Only the first call runs the constructor and loadDLL. Later calls go through reset with the
	 * new event and product and do not load anything again.
	 */
	public static MSHyperVMgr getInstance(MSVMBackupEvent event, String productName) throws MSVMExpt.FailLoadNativeDll, MSVMExpt.UnableToLoadLibrary, MSVMExpt.hyperVNotInstalled
	{		
		if(instance == null)
	  	{
			if(debug)System.out.println(LogFormatter.getTimestamp()+ " [MSHyperVMgr.getInstance]");
    		return instance = new MSHyperVMgr(event, productName);
	  	}
    	instance.reset(event, productName);
    	
    	return instance;
	}
	
	/**
	 * The MSCluster test is made last so that the narrower resource and group types are matched
	 * first. Resource and group path names are upper-cased; the cluster node path is not. Any
	 * other object gives null.
	 */
	public Node convertMSClusterToNode(MSClusterManager$MSCluster msClusterObj)
	{
		if(msClusterObj instanceof MSClusterManager$ClusterGroupResource)
		{					
			return new MSVMManager.ClusterResourceNode(
					msClusterObj.getParentPath(),
					((MSClusterManager$ClusterGroupResource)msClusterObj).getType(),
					((MSClusterManager$ClusterGroupResource)msClusterObj).getPathName().toUpperCase(),					 
					((MSClusterManager$ClusterGroupResource)msClusterObj).getName()
					);	
		}
		else if(msClusterObj instanceof MSClusterManager$ClusterGroup)
		{
			return new MSVMManager.ClusterGroupNode(
					msClusterObj.getParentPath(),
					((MSClusterManager$ClusterGroup)msClusterObj).getPathName().toUpperCase(),										        
					((MSClusterManager$ClusterGroup)msClusterObj).getName()
					);		
		}
		else if(msClusterObj instanceof MSClusterManager$MSCluster)
		{
			return new MSVMManager.ClusterNode(msClusterObj.getPathName());
		}
		return null;
	}
	
	public Node getRootNode()
	{
		// The root node has an empty parent path and uses the product name as both its ID and its
		// display name.
		return new Node("", "ROOT_TYPE", this.productName, this.productName);
	}
	
	public Node getServerNode()
	{
		// In cluster mode the server node is rebuilt from the cluster path on each call. This
		// replaces the local-server default that the base class would create.
		if(clusterManager != null)
		{
			MSClusterManager$MSCluster msClusterObj = clusterManager.getCluster();
			serverNode = new ServerNode(msClusterObj.getPathName()); 
		}
		
		return super.getServerNode();
	}
	
	public Collection getActiveClusterGroup()
	{
		// Returns an empty list, not null, when there is no cluster manager.
		if(clusterManager != null)
		{
			MSClusterManager$MSCluster msClusterObj = clusterManager.getCluster();
			return msClusterObj.getActiveClusterGroup();
		}
		return new ArrayList();
	}
	public Collection getNonActiveClusterGroup()
	{
		if(clusterManager != null)
		{
			MSClusterManager$MSCluster msClusterObj = clusterManager.getCluster();
			return msClusterObj.getNonActiveClusterGroup();
		}
		return new ArrayList();
	}
}
