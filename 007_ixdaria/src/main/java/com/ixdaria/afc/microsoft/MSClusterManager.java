/*
 * Builds and serves a model of one cluster, its groups and their resources, filled through native
 * calls on long handles, behind one shared instance. loadDLL must run first: it loads the 32- or
 * 64-bit library once and then calls init. init opens the cluster and reads each group and
 * resource into the Java objects. It keeps only groups holding a "Virtual Machine" resource and
 * sorts them into active or non-active by owner host, closing each handle once used. list answers
 * path queries from nodeCache, which loadList fills on a miss; reset clears the cache and rebuilds
 * the model.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.event.EventListener;
import com.ixdaria.afc.util.DomainInfo;
import com.ixdaria.afc.util.LogFormatter;
import com.ixdaria.vmbackup.SessionTimestamp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class MSClusterManager implements MSClusterResource
{
	/**
	 * Read once at class load; only the value "true", in any letter case, turns the flag on.
	 */
	public static final boolean msvmDebug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.msvm.debug"));
	public static final boolean clusterDebug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.cluster.debug"));

	private MSClusterManager$MSCluster cluster;
	/**
	 * Created by the first getInstance call with that call's listener; later calls return it
	 * unchanged.
	 */
	private static MSClusterManager instance = null;

	private EventListener listener;

	private static boolean dllLoaded = false;

	private String domain = "";

	/**
	 * Created only when running on Windows and DomainInfo reports support; the constructor reads
	 * the domain name from it.
	 */
	private static DomainInfo oS = null;

	private String resourceType = "";

	static
	{
		if (SessionTimestamp.IS_WINDOWS && DomainInfo.SUPPORTED)
		{
			oS = new DomainInfo();
		}
	}

	/**
	 * Maps a backslash-joined path to the live ArrayList of child nodes under it; filled by
	 * loadList and emptied by reset.
	 */
	protected HashMap nodeCache = new HashMap(128);

	public native long openCluster(String server, EventListener listener);

	public native void loadCluster(long pointer, MSClusterManager$MSCluster cluster, EventListener listener);

	public native void loadClusterGroup(long pointer, MSClusterManager$ClusterGroup group, EventListener listener);

	public native void loadClusterGroupResource(long pointer, long resourcePointer, MSClusterManager$ClusterGroupResource resource, EventListener listener);

	public native void closeCluster(long pointer, EventListener listener);

	public native long createClusterGroup(long pointer, String name, EventListener listener);

	public native void closeClusterGroup(long pointer, EventListener listener);

	public native void setClusterGroupNode(long pointer, long groupPointer, String[] nodeNames, int iNodeCount);

	public native void destroyClusterGroup(long pointer, String name);

	public native long createVMClusterGroup(long pointer, String name, String vmId, EventListener listener);

	public native long createClusterGroupResource(long pointer, long resourceGroupPointer, String name, String type, EventListener listener);

	public native void closeClusterGroupResource(long pointer, EventListener listener);

	public native void setClusterGroupResourceProperties(long resourcePointer, byte[] basPrivateProperties, byte[] basCommonProperties);

	public native void setClusterGroupResourceDependency(long clusterResourcePointer, long resourcePointer, String name);

	public native void setClusterGroupProperties(long groupPointer, byte[] basPrivateProperties, byte[] basCommonProperties);

	public native void addClusterGroupResourceNode(long resourcePointer, long groupPointer, String nodeName);

	public native void removeClusterGroupResourceNode(long resourcePointer, long groupPointer, String nodeName);

	public native void setClusterGroupResourceName(long resourcePointer, String name);

	public native void offlineClusterGroupResource(long resourcePointer);

	public native void onlineClusterGroupResource(long resourcePointer);

	public native long createClusterGroupResourceClusterDisk(long clusterPointer, long groupPointer, String name, byte[] basPrivateProperties,
															byte[] basCommonProperties);

	/**
	 * The default resource type becomes the root key of nodeCache in loadList.
	 */
	private MSClusterManager(EventListener listener)
	{
		this(listener, "Microsoft Windows Virtualization"); // create from default
	}

	private MSClusterManager(EventListener listener, String sResourceType)
	{
		this.listener = listener;
		this.resourceType = sResourceType;
		this.domain = oS.getDomainName();
	}

	/**
	 * The listener argument is used only when the instance is first created; later arguments are
	 * ignored.
	 */
	public static MSClusterManager getInstance(EventListener listener)
	{
		if (instance == null)
		{
			instance = new MSClusterManager(listener);
		}

		return instance;
	}

	public MSClusterManager$MSCluster getCluster()
	{
		return cluster;
	}

	public synchronized void loadDLL() throws MSClusterExpt.UnableToLoadLibrary
	{

		// Once a load has succeeded, later calls return here and neither reload the library nor
		// run init again.
		if (dllLoaded)
		{

			return;
		}

		// E.g. on a 64-bit runtime this gives "MSCluster64", loaded as MSCluster64.dll from the
		// library path.
		String sDLLName = "MSCluster" + (SessionTimestamp.IS_64BIT ? "64" : "32");

		try
		{

			// On other systems no library is loaded, but the flag is still set and init still runs
			// below.
			if (SessionTimestamp.IS_WINDOWS)
			{

				if (clusterDebug)
				{
					System.out.println(LogFormatter.getTimestamp() + " [ClusterMgr.loadDLL] Loading " + sDLLName + ".dll");
				}

				System.loadLibrary(sDLLName); // load the dll from system path
			}

		}
		catch (SecurityException e)
		{
			String sMessage = e.getMessage();

			if (clusterDebug)
			{
				System.out.println(LogFormatter.getTimestamp() + " [ClusterMgr.loadDLL][SecurityException] " + sMessage);
				e.printStackTrace();
			}

			// The flag stays false on failure, so a later call tries the load again.
			throw new MSClusterExpt.UnableToLoadLibrary(sMessage, e);

		}
		catch (UnsatisfiedLinkError e)
		{
			String sMessage = e.getMessage();

			if (clusterDebug)
			{
				System.out.println(LogFormatter.getTimestamp() + " [ClusterMgr.loadDLL][SecurityException] " + sMessage);
				e.printStackTrace();
			}

			throw new MSClusterExpt.UnableToLoadLibrary(sMessage, e);
		}

		// Set before init runs, so if init throws, later calls will not repeat the load or init.
		dllLoaded = true;

		if (clusterDebug)
		{
			System.out.println(LogFormatter.getTimestamp() + " [ClusterMgr.loadDLL]" + "Loaded " + sDLLName + ".dll successfully");
		}

		init();
	}

	public void initCluster()
	{
		// The model takes the domain name as its server string, while the native open below uses
		// the local host name.
		this.cluster = new MSClusterManager$MSCluster(domain);

		if (msvmDebug)
		{
			System.out.println("[MSClusterManager] [initCluster], openCluster Domain=" + domain);
		}

		long iPointer = openCluster(SessionTimestamp.getHostName(), this.listener);
		cluster.setPointer(iPointer);
		// An empty parent path marks the cluster as the root of the model.
		cluster.setParentPath("");
	}

	/**
	 * The overloads from here to closeCluster pass the stored listener to the native calls.
	 */
	public void loadCluster(long pointer, MSClusterManager$MSCluster cluster)
	{
		loadCluster(pointer, cluster, this.listener);
	}

	public void loadClusterGroup(long clusterPointer, MSClusterManager$ClusterGroup group)
	{
		loadClusterGroup(clusterPointer, group, this.listener);
	}

	public void loadClusterGroupResource(long clusterPointer, long groupPointer, MSClusterManager$ClusterGroupResource resource)
	{
		loadClusterGroupResource(clusterPointer, groupPointer, resource, this.listener);
	}

	public void closeCluster(long pointer)
	{
		closeCluster(pointer, this.listener);
	}

	public void init()
	{
		if (msvmDebug)
		{
			System.out.println("[MSClusterManager] [init]");
		}

		initCluster();

		if (msvmDebug)
		{
			System.out.println("[MSClusterManager] [init], Cluster=" + cluster.getServer());
		}

		// One cluster handle is used for every group and resource call in this pass.
		long iClusterPointer = cluster.getPointer();
		loadCluster(iClusterPointer, cluster);

		boolean isVMFound = false;
		// Walks the groups in the model after loadCluster has run.
		Iterator oIter = cluster.getClusterGroup().iterator();
		while (oIter.hasNext())
		{
			MSClusterManager$ClusterGroup oGroup = (MSClusterManager$ClusterGroup) oIter.next();

			if (msvmDebug)
			{
				System.out.println("[MSClusterManager] [init], Group=" + oGroup.getName());
			}

			// Opens the group by name to get a group handle for loading its details and resources.
			long pointer = createClusterGroup(iClusterPointer, oGroup.getName(), this.listener);

			loadClusterGroup(pointer, oGroup);

			ArrayList lstResource = oGroup.getClusterResource();
			// Groups hang under the cluster's path name, e.g. "CL1.CORP".
			oGroup.setParentPath(cluster.getPathName());

			Iterator oIterGrpRes = lstResource.iterator();

			// groups without a virtual machine resource are dropped from the cluster
			isVMFound = false;
			while (oIterGrpRes.hasNext())
			{

				MSClusterManager$ClusterGroupResource oRes = (MSClusterManager$ClusterGroupResource) oIterGrpRes.next();

				// Opens each resource by name with an empty type string; its type is read by the
				// load call below.
				long resourcePointer = createClusterGroupResource(iClusterPointer, pointer, oRes.getName(), "", this.listener);

				loadClusterGroupResource(iClusterPointer, resourcePointer, oRes);

				// Only an exact, case-sensitive type match marks the group as holding a VM.
				if ("Virtual Machine".equals(oRes.getType()))
				{

					if (msvmDebug)
					{
						System.out.println("[MSClusterManager] [init], VM=" + oRes.getName());
					}

					// The group's ID comes from the resource's "Vmid" property; if a group has
					// several VM resources, the last one read sets it.
					String sID = (String) oRes.getDisplayPrivateProperties().get("Vmid");
					oGroup.setID(sID);
					// E.g. a group under "CL1.CORP" gives the resource the parent path "CL1.CORP\"
					// followed by the group's path name.
					oRes.setParentPath(oGroup.getParentPath() + "\\" + oGroup.getPathName());

					isVMFound = true;
				}

				// Each resource handle is closed as soon as its data has been read.
				closeClusterGroupResource(resourcePointer, this.listener);
			}

			if (!isVMFound)
			{
				// Removal through the iterator takes the group out of the cluster's own list
				// without breaking the loop.
				oIter.remove();
			}
			else
			{
				// The owner must equal the local host name exactly, letter case included, for the
				// group to count as active.
				if (oGroup.getCurrentOwner().equals(SessionTimestamp.getHostName()))
				{
					cluster.addActiveClusterGroup(oGroup);
				}
				else
				{
					cluster.addNonActiveClusterGroup(oGroup);
				}
			}

			// The group handle is closed whether the group was kept or removed.
			closeClusterGroup(pointer, this.listener);
		}

		// The stored cluster pointer keeps its value after this close.
		closeCluster(iClusterPointer);
	}

	public Collection list(String sFullPath)
	{
		if (msvmDebug)
		{
			String sMessage = LogFormatter.getTimestamp() + " [MSClusterManager.list]" + " FullPath='" + sFullPath + "'";
			System.out.println(sMessage);
		}

		// A miss rebuilds every cache entry through loadList and then looks the path up again.
		ArrayList oNodeList = (ArrayList) nodeCache.get(sFullPath);
		if (oNodeList == null)
		{
			loadList();

			if (msvmDebug)
			{
				String sMessage = LogFormatter.getTimestamp() + " [MSClusterManager.list]" + "get FullPath='" + sFullPath + "'";
				System.out.println(sMessage);
			}

			oNodeList = (ArrayList) nodeCache.get(sFullPath);
		}

		if (oNodeList == null)
		{
			if (msvmDebug)
			{
				String sMessage = LogFormatter.getTimestamp() + " [MSClusterManager.list]" + "oNodeList ==null";
				System.out.println(sMessage);
			}

			// Unknown paths get a fresh empty list, and each such call runs loadList again.
			return new ArrayList();
		}

		if (msvmDebug)
		{
			String sMessage = LogFormatter.getTimestamp() + " [MSClusterManager.list]" + " oNodeList='" + oNodeList.size() + "'";
			System.out.println(sMessage);
		}

		// The cached list is the model's live list, not a copy.
		return oNodeList;
	}

	private void loadList()
	{
		// The root key is the resource type, e.g. "Microsoft Windows Virtualization", whose single
		// child is the cluster.
		String sPath = this.resourceType;

		MSClusterManager$MSCluster oCluster = getCluster();

		ArrayList alCluster = new ArrayList();
		alCluster.add(oCluster);

		if (msvmDebug)
		{
			System.out.println("[MSClusterManager] [loadList],  hmBackupNodes.put parent =" + sPath);
		}

		nodeCache.put(sPath, alCluster);

		// E.g. "Microsoft Windows Virtualization\CL1.CORP" maps to the cluster's group list.
		String sClusterPath = sPath + "\\" + oCluster.getPathName();

		if (msvmDebug)
		{
			System.out.println("[MSClusterManager] [loadList],  hmBackupNodes.put sClusterPath =" + sClusterPath);
		}

		ArrayList alClusterGroups = oCluster.getClusterGroup();
		nodeCache.put(sClusterPath, alClusterGroups);

		for (Iterator iter = alClusterGroups.iterator(); iter.hasNext();)
		{
			MSClusterManager$ClusterGroup oClusterGroup = (MSClusterManager$ClusterGroup) iter.next();
			// Only the group segment is upper-cased, so callers must pass it in upper case while
			// the root and cluster segments keep their case.
			String sGroupPath = sClusterPath + "\\" + oClusterGroup.getPathName().toUpperCase();

			if (msvmDebug)
			{
				System.out.println("[MSClusterManager] [loadList],  hmBackupNodes.put sGroupPath =" + sGroupPath);
			}

			ArrayList alClusterResources = oClusterGroup.getClusterResource();

			nodeCache.put(sGroupPath, alClusterResources);
		}

	}

	/**
	 * Returns true only for an exact, case-sensitive match with one of the listed type names; any
	 * other value gives false.
	 */
	public static boolean isClusterResource(String resourceType)
	{
		if ("DHCP Service".equals(resourceType) || "NFS Share".equals(resourceType)
			|| "Generic Application".equals(resourceType) || "Generic Script".equals(resourceType)
			|| "Generic Service".equals(resourceType) || "IP Address".equals(resourceType)
			|| "IPv6 Address".equals(resourceType) || "IPv6 Tunnel Address".equals(resourceType)
			|| "iSNS Cluster Resource".equals(resourceType) || "Microsoft iSNS".equals(resourceType)
			|| "Print Spooler".equals(resourceType) || "Print Spooler".equals(resourceType))
		{
			return true;
		}

		if ("Physical Disk".equals(resourceType) || "Virtual Machine".equals(resourceType)
			|| "Virtual Machine Configuration".equals(resourceType) || "WINS Service".equals(resourceType)
			|| "Message Queue Triggers".equals(resourceType) || "MSMQTriggers".equals(resourceType)
			|| "Message Queuing".equals(resourceType) || "MSMQ".equals(resourceType)
			|| "Distributed Transaction Coordinator".equals(resourceType) || "Network Name".equals(resourceType))
		{
			return true;
		}
		return false;
	}

	/**
	 * The model is rebuilt at once, while nodeCache refills only on the next list call.
	 */
	public void reset(EventListener listener)
	{
		this.nodeCache.clear();
		this.listener = listener;
		this.cluster = null;
		this.init();
	}

}
