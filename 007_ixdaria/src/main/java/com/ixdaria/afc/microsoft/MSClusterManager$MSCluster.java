/*
 * Holds the in-memory model of one cluster: a native handle, the server string it was built with,
 * a name, a parent path and three lists of cluster groups. addClusterGroup fills the main list.
 * The active and non-active lists are filled separately by their own add methods, so one group can
 * be in the main list and in one of the others at once. The getters hand back the live lists, so
 * changes a caller makes to them change this cluster.
 */
package com.ixdaria.afc.microsoft;

import java.util.ArrayList;

	public class MSClusterManager$MSCluster
	{
    /**
     * Native cluster handle, 0 until setPointer is called; MSClusterManager.initCluster stores the
     * value returned by openCluster here.
     */
    private long pointer = 0L;

    private String server = null;

    private String name = null;

    /**
     * The list itself is returned by getClusterGroup, so when MSClusterManager.init removes a
     * group through that list's iterator, the group is removed here.
     */
    private ArrayList clusterGroups = new ArrayList();

    private ArrayList activeClusterGroups = new ArrayList();

    private ArrayList nonActiveClusterGroups = new ArrayList();

    private String parentPath;

    public MSClusterManager$MSCluster(String server)
    {
        this.server = server;
    }

    public long getPointer()
    {
        return this.pointer;
    }

    public void setPointer(long pointer)
    {
        this.pointer = pointer;
    }

    public String getServer()
    {
        return this.server;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return this.name;
    }

    public void addClusterGroup(String sGroupName)
    {
        // The new group takes this cluster's server, so groups built by name share their cluster's
        // server.
        MSClusterManager$ClusterGroup group = new MSClusterManager$ClusterGroup(this.server);
        group.setName(sGroupName);
        addClusterGroup(group);
    }

    public void addClusterGroup(MSClusterManager$ClusterGroup clusterGroup)
    {
        this.clusterGroups.add(clusterGroup);
    }

    public ArrayList getClusterGroup()
    {
        return this.clusterGroups;
    }

    public void addActiveClusterGroup(MSClusterManager$ClusterGroup group)
    {
        this.activeClusterGroups.add(group);
    }

    public ArrayList getActiveClusterGroup()
    {
        return this.activeClusterGroups;
    }

    public ArrayList getNonActiveClusterGroup()
    {
        return this.nonActiveClusterGroups;
    }

    public void addNonActiveClusterGroup(MSClusterManager$ClusterGroup group)
    {
        this.nonActiveClusterGroups.add(group);
    }
		public String getPathName()
		{
			// Name and server joined by a dot, e.g. name "CL1" and server "CORP" give "CL1.CORP";
			// the manager uses this as the cluster segment of its cache paths.
			return this.name + "." + this.server;
		}


    @Override
    public String toString()
    {
        return "Cluster Name=" + this.getName();
    }

    public void setParentPath(String parentPath)
    {
        this.parentPath = parentPath;
    }

    public String getParentPath()
    {
        return this.parentPath;
    }
	}
