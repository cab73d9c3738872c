/*
 * Wraps a native cluster library behind one shared instance. On creation it loads the library,
 * takes the domain name from a Windows helper and builds an in-memory tree of cluster, groups and
 * resources. init opens the cluster handle and loads its groups, then opens each group and each of
 * its resources to fill their fields. It keeps only groups holding a "Virtual Machine" resource
 * and closes every handle it opened. list then walks that tree by a path split on File.separator,
 * without calling native code. Most native methods take a long handle from an earlier open or
 * create call plus the event logger kept as session.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.event.EventLogger;
import com.ixdaria.afc.util.ByteStringUtil;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.obc.OperatingSystemFlags;
import com.ixdaria.obc.ClockUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * <b>Note:</b> This class uses JNI (the MSCluster32 / MSCluster64 libraries)
 * to manage Clusters. This requires a Windows operating system.
 * <p>
 * Provide calls to access all information about a MS Cluster. The general
 * structure of a MS Cluster is as follow,
 *  1. MSClusterManager objects
 * {@code MSClusterManager$MSCluster}
 * </p>
 */

public class MSClusterManager implements MSClusterResource
{
	// debug flag, activated by jvm parameter "-Dcom.ixdaria.afc.cluster.debug=true"
	public static final String debugProperty = System.getProperty("com.ixdaria.afc.cluster.debug");
	/**
	 * True only when the property is "true" in any letter case. An unset property leaves debug
	 * printing off.
	 */
	public static final boolean debugEnabled = "true".equalsIgnoreCase(debugProperty);

	// native method call
	public native long openCluster(String sClusterName, EventLogger session);

	public native void loadCluster(long itrHandle, MSClusterManager$MSCluster cluster, EventLogger session);

	public native void loadClusterGroup(long itrHandle, MSClusterManager$ClusterGroup clustergroup, EventLogger session);

	public native void loadClusterGroupResource(long itrHandleGroup, long itrHandleGroupResource, MSClusterManager$ClusterGroupResource cg, EventLogger session);

	public native void closeCluster(long itrHandle, EventLogger session);

	public native long createClusterGroup(long itrHandle, String groupname, EventLogger session);
	public native void closeClusterGroup(long itrHandle, EventLogger session);
	public native void setClusterGroupNode(long itrHandleCluster, long itrHandleClusterGroup, String nodeNames[], int count);	
	public native void destroyClusterGroup(long itrHandle, String groupname);
	public native long createVMClusterGroup(long ClusterHandle,String vmname, EventLogger session);
	public native long createClusterGroupResource(long ClusterHandle,long itrHandleClusterGroup, String clusterResourcename, String resourceTypes, EventLogger session);
	public native void closeClusterGroupResource(long itrHandle, EventLogger session);
	public native void setClusterGroupResourceProperties(long itrHandle, byte[] commonProperties, byte[] privateProperties);
	public native void setClusterGroupResourceDependency(long itrHandleCluster, long itrHandleClusterGroup, String clusterGroupResourceName);
	public native void setClusterGroupProperties(long itrHandle, byte[] commonProperties, byte[] privateProperties);
	public native void addClusterGroupResourceNode(long itrHandle,long itrHandleClusterGroup, String nodeName);
	public native void removeClusterGroupResourceNode(long itrHandle,long itrHandleClusterGroup, String nodeName);
	public native void setClusterGroupResourceName(long itrHandle, String clusterGroupResourceName);
	public native void offlineClusterGroupResource(long itrHandle);
	public native void onlineClusterGroupResource(long itrHandle);
	public native long createClusterGroupResourceClusterDisk(long clusterhandle, long ResourceHandle, String clusterGroupName, byte[] commonProperties, byte[] privateProperties);
	
	/**
	 * <pre>
	 * The general structure of a Cluster look like,
	 * 
	 *  1. MSClusterManager objects
	 *     {@code MSClusterManager$MSCluster}
	 * </pre>
	 */
	private MSClusterManager$MSCluster cluster;

	/**
	 * Set by the first getInstance call and kept afterwards. Later calls return it unchanged and
	 * ignore their session argument.
	 */
	private static MSClusterManager instance = null;
	/**
	 * Set once loadDLL completes, so later calls return at once.
	 */
	private static boolean libraryLoaded = false; // library for supported
	// Cluster loaded
	
	private EventLogger session;
	private String domainName = "";

	private static WindowsUtil windowsUtil;
	
	/**
	 * The helper is created only on Windows when WindowsUtil.available holds. Otherwise it stays
	 * null and the constructor throws.
	 */
	static
	{
		WindowsUtil wu = null;

		if(OperatingSystemFlags.isWindows)
		{
			if(WindowsUtil.available)
			{
				wu = new WindowsUtil();
			}
		}

		windowsUtil = wu;
	}

	/**
	 * Build a MSClusterManager object.
	 * 
	 * @param session event logger passed to the native calls
	 * @throws MSClusterExpt$UnableToLoadLibrary
	 */

	private MSClusterManager(EventLogger session) throws MSClusterExpt$UnableToLoadLibrary
	{
		// Load DLL
		loadDLL();
		// The library loads first, then the helper is checked, and init runs last because it uses
		// session and domainName.
		this.session = session;
		if (windowsUtil == null)
		{
			throw new MSClusterExpt$UnableToLoadLibrary("Domain helper is not available", (Throwable) null);
		}
		// The domain name becomes the cluster's name string in initCluster.
		this.domainName = windowsUtil.getDomainName();
		init();
	}

	/**
	 * singleton
	 * 
	 * @param session event logger passed to the native calls
	 * @return the shared instance
	 * @throws MSClusterExpt$UnableToLoadLibrary
	 */
	public static MSClusterManager getInstance(EventLogger session) throws MSClusterExpt$UnableToLoadLibrary
	{
		// Creates the instance on the first call only. Because the constructor runs init, the
		// returned object already holds the loaded tree.
		if (instance == null)
		{
			instance = new MSClusterManager(session);
		}
		return instance;
	}
	
	public MSClusterManager$MSCluster getCluster()
	{
		return cluster;
	}

	/**
	 * Load the JNI libraries.
	 */
	private static synchronized void loadDLL() throws MSClusterExpt$UnableToLoadLibrary
	{
		if(libraryLoaded) return;

		String dllName;

		if(ClockUtil.is64Bit)
		{
			dllName = "MSCluster64";
		}
		else
		{
			dllName = "MSCluster32";
		}

		try
		{
			// When ClockUtil.libraryEnabled is false no library is loaded, but the flag below is
			// still set and the method completes normally.
			if(ClockUtil.libraryEnabled)
			{
				if(debugEnabled)
				{
					System.out.println(LogUtil.getLogPrefix() + " [ClusterMgr.loadDLL] Loading " + dllName + ".dll");
				}

				System.loadLibrary(dllName);
			}
		}
		catch(SecurityException e)
		{
			String message = e.getMessage();

			if(debugEnabled)
			{
				System.out.println(LogUtil.getLogPrefix() + " [ClusterMgr.loadDLL][SecurityException] " + message);
				e.printStackTrace();
			}

			// Both load failures become UnableToLoadLibrary with the original as cause.
			// libraryLoaded stays false, so a later call tries again.
			throw new MSClusterExpt$UnableToLoadLibrary(message, e);
		}
		catch(UnsatisfiedLinkError e)
		{
			String message = e.getMessage();

			if(debugEnabled)
			{
				System.out.println(LogUtil.getLogPrefix() + " [ClusterMgr.loadDLL][SecurityException] " + message);
				e.printStackTrace();
			}

			throw new MSClusterExpt$UnableToLoadLibrary(message, e);
		}

		libraryLoaded = true;

		if(debugEnabled)
		{
			System.out.println(LogUtil.getLogPrefix() + " [ClusterMgr.loadDLL] Loaded " + dllName + ".dll successfully");
		}
	}

	
	public void initCluster()
	{
		// Replaces any earlier cluster object and stores the opened handle on it for init to read.
		cluster = new MSClusterManager$MSCluster(this.domainName);
		long itrHandle = openCluster(ClockUtil.getClusterName(), session);
		cluster.setPointer(itrHandle);
	}
	
	

	/**
	 * Convenience overloads that pass the stored session to the native calls.
	 */
	public void loadCluster(long itrHandle, MSClusterManager$MSCluster cluster)
	{
		loadCluster(itrHandle, cluster, this.session);
	}
	
	public void loadClusterGroup(long itrHandle, MSClusterManager$ClusterGroup clustergroup)
	{
		loadClusterGroup(itrHandle, clustergroup, this.session);
	}
	
	public void loadClusterGroupResource(long itrHandleGroup,long itrHandleGroupResource, MSClusterManager$ClusterGroupResource cg)
	{
		loadClusterGroupResource(itrHandleGroup,itrHandleGroupResource, cg, this.session);
	}
	

	public void closeCluster(long itrHandle)
	{
		closeCluster(itrHandle, this.session);
	}
	
	
	/**
	 * Use native method to open the cluster and find all records
	 * List the information in the cluster. Groups without a
	 * "Virtual Machine" resource are removed.
	 */
	public void init()
	{
		initCluster();
		// Handle read back from the cluster object that initCluster just filled.
		long itrHandleCluster = cluster.getPointer();
		loadCluster(itrHandleCluster, cluster);
		// An explicit iterator is used so groups can be dropped in place with iterator.remove
		// during the walk.
		Iterator iterator = cluster.getClusterGroup().iterator();
		while(iterator.hasNext())
		{			
			MSClusterManager$ClusterGroup clustergroup = (MSClusterManager$ClusterGroup) iterator.next();
			// A group handle comes from createClusterGroup by group name, and loadClusterGroup
			// fills the group from it. Its resource list is read only after that load.
			long itrHandleClusterGroup = createClusterGroup(itrHandleCluster,clustergroup.getName(), session);
			loadClusterGroup(itrHandleClusterGroup, clustergroup);
			ArrayList clusterGroupResources= clustergroup.getClusterResource();
			boolean vmflag= false;
			for(MSClusterManager$ClusterGroupResource clusterGroupResource :(ArrayList<MSClusterManager$ClusterGroupResource>)clusterGroupResources)
			{
				// Each resource handle is obtained with an empty type string, then loaded, checked
				// and closed within the same pass.
				long itrHandleClusterGroupResource=createClusterGroupResource(itrHandleCluster,itrHandleClusterGroup,clusterGroupResource.getName(),"", session);
				loadClusterGroupResource(itrHandleCluster,itrHandleClusterGroupResource, clusterGroupResource);
				// Exact, case-sensitive match. If several resources match, the last one's Vmid
				// becomes the ID, and a missing Vmid entry sets it to null.
				if("Virtual Machine".equals(clusterGroupResource.getType()))
				{
					clustergroup.setID((String)clusterGroupResource.getDisplayPrivateProperties().get("Vmid"));
					vmflag=true;
				}
			
				closeClusterGroupResource(itrHandleClusterGroupResource, session);
			}
			// Groups without a matching resource are removed, so list never returns them.
			if(!vmflag )
			{
				iterator.remove();
			}
			
			// The group handle is closed after the keep-or-remove decision, and the cluster handle
			// only after all groups.
			closeClusterGroup(itrHandleClusterGroup, session);
		}
	
		closeCluster(itrHandleCluster);
	}

	/**
	 * List information for resource location
	 * 
	 * @param location
	 * @return ArrayList cluster, group or resource list information
	 */
	public ArrayList list(String location)
	{
		ArrayList list = new ArrayList();
		// Splits before the empty check, which tests location itself rather than the split result.
		String[] pathname = ByteStringUtil.split(location, File.separator);
		
		if("".equals(location)) // if force to return cluster
		{
			list.add(cluster);
		}
		else
		{
			// The first segment must equal the cluster path name exactly, otherwise the list stays
			// empty. For example, "C" returns every kept group of cluster C, and "C" + separator +
			// "vm1" returns the resources of the group whose ID matches "vm1" ignoring case.
			// Segments after the second are ignored.
			if(pathname[0].equals(cluster.getPathName()))
			{
				for(MSClusterManager$ClusterGroup clustergroup :(ArrayList<MSClusterManager$ClusterGroup>) cluster.getClusterGroup())
				{
					if(pathname.length == 1)
					{
						list.add(clustergroup);
					}
					else
					{					
						// Local name shadows the cluster field and holds the group segment, which
						// is compared with the group's ID.
						String cluster = pathname[1];
						if(clustergroup.getPathName().equalsIgnoreCase(cluster))
						{
							for(MSClusterManager$ClusterGroupResource clusterGroupResource : (ArrayList<MSClusterManager$ClusterGroupResource>)clustergroup.getClusterResource())
							{
								list.add(clusterGroupResource);
							}
							// Stops at the first matching group.
							break;
						}
					}
				}
			}
		}

		return list;
	}

	public static void main(String args[])
	{
		try
		{
			// Prints the cluster, then round-trips each group and each of its resources through
			// write and parseBytes, printing the "Orginal" and "Copied" forms to compare.
			MSClusterManager cmanager = MSClusterManager.getInstance(new EventLogger());
			ArrayList resourceList = cmanager.list("");
			for(int j = 0; j < resourceList.size(); j++)
			{
				MSClusterManager$MSCluster rss = (MSClusterManager$MSCluster) resourceList.get(j);
				System.out.println(rss.toString());
				String path = rss.getPathName();
				System.out.println("List \"" + path + "'");

				ArrayList list = cmanager.list(path);

				for(int i = 0; i < list.size(); i++)
				{
					MSClusterManager$ClusterGroup cgs = (MSClusterManager$ClusterGroup) list.get(i);
					System.out.println("Orginal =" + cgs.toString());
					int len = cgs.getBytesSize();
					byte[] buffer = new byte[len];
					cgs.write(buffer, 0, len);
					MSClusterManager$ClusterGroup cgs1 = new MSClusterManager$ClusterGroup("");
					cgs1.parseBytes(buffer, 0, buffer.length);
					System.out.println("Copied =" + cgs1.toString());
					// The resource path is built from the group's ID, matching how list compares
					// the second segment.
					String path1 = path + File.separator + cgs.getPathName();
					System.out.println("List \"" + path1 + "'");
					ArrayList list1 = cmanager.list(path1);
					for(int k = 0; k < list1.size(); k++)
					{
						MSClusterManager$ClusterGroupResource cgrs = (MSClusterManager$ClusterGroupResource) list1.get(k);
						System.out.println("Orginal =" + cgrs.toString());
						int len1 = cgrs.getBytesSize();
						byte[] buf = new byte[len1];
						cgrs.write(buf, 0, len1);
						MSClusterManager$ClusterGroupResource cgrs1 = new MSClusterManager$ClusterGroupResource("");
						cgrs1.parseBytes(buf, 0, buf.length);
						System.out.println("Copied =" + cgrs1.toString());
						System.out.println();
					}

					System.out.println();
					System.out.println();
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	
	/**
	 * To check the type is valid or not
	 * 
	 */
	
	public static boolean isClusterResource(String type)
	{		
		// True only for an exact, case-sensitive match against this fixed set of type names. null
		// or any other text gives false, and the repeated names do not change the result.
		return("DHCP Service".equals(type)
				|| "DHCP Service".equals(type)
				|| "NFS Share".equals(type) || "Generic Application".equals(type)
				|| "Generic Script".equals(type)
				|| "Generic Service".equals(type)
				|| "IP Address".equals(type)				
				|| "IPv6 Address".equals(type) || "IPv6 Tunnel Address".equals(type) 
				|| "iSNS Cluster Resource".equals(type) || "Microsoft iSNS".equals(type)				
				|| "Print Spooler".equals(type)
				|| "Print Spooler".equals(type) || "Physical Disk".equals(type) 
				|| "Virtual Machine".equals(type) || "Virtual Machine Configuration".equals(type)								
				|| "WINS Service".equals(type) || "Message Queue Triggers".equals(type) 
				|| "MSMQTriggers".equals(type)|| "Message Queuing".equals(type)
				|| "MSMQ".equals(type) || "Distributed Transaction Coordinator".equals(type) 				
				|| "Network Name".equals(type));
	}
	
	
}
