/*
 * Base holder for a cluster's name, server, native handle and group list, shared by groups and
 * resources through inheritance.
 */
package com.ixdaria.afc.microsoft;

import java.util.ArrayList;

public class MSClusterManager$MSCluster
{
    private ArrayList clusterGroups = new ArrayList();

    private String name;

    private String server;

    /**
     * Stays 0 until setPointer stores a handle from the native open call.
     */
    private long pointer = 0; // Cluster handle

    public MSClusterManager$MSCluster( String server )
    {
        this.server = server;
    }

    public long getPointer()
    {
        return pointer;
    }

    public void setPointer( long pointer )
    {
        this.pointer = pointer;
    }

    public String getServer()
    {
        return server;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void addClusterGroup( String groupName )
    {
        MSClusterManager$ClusterGroup clusterGroup = new MSClusterManager$ClusterGroup( server );
        clusterGroup.setName( groupName );
        addClusterGroup( clusterGroup );
    }

    public void addClusterGroup( MSClusterManager$ClusterGroup group )
    {
        clusterGroups.add( group );
    }

    /**
     * Returns the live list; the manager iterates it and removes non-VM groups from it directly.
     */
    public ArrayList getClusterGroup()
    {
        return clusterGroups;
    }

    /**
     * Cluster path segment is name, a dot, then server; a null name prints as "null".
     */
    public String getPathName()
    {
        return name + "." + server;
    }

    public String toString()
    {
        return "Cluster Name=" + this.getName();
    }
}
