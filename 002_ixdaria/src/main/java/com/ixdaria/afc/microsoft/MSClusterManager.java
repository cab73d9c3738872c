/*
 * Wraps a native cluster library behind a single shared instance. Construction loads the platform
 * library, reads the domain name through a helper, then init opens the local host's cluster, loads
 * its groups, opens each group and its resources to load their details, keeps only groups holding
 * a "Virtual Machine" resource, and closes every handle it opened. list then serves those objects
 * by backslash-separated path from a cache that buildCache fills on a miss. The native methods
 * need the library loaded first, which the constructor does by calling loadLibrary before init.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.ProgressHandler;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.AppConfig2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class MSClusterManager implements MSClusterResource
{

    /**
     * System properties read once at class load; only the text "true", in any case, turns a flag
     * on, and an absent property leaves it off.
     */
    public static final String msvmDebugProperty = System.getProperty( "com.ixdaria.afc.msvm.debug" );

    public static final boolean msvmDebug = "true".equalsIgnoreCase( msvmDebugProperty );

    public static final String clusterDebugProperty = System.getProperty( "com.ixdaria.afc.cluster.debug" );

    public static final boolean clusterDebug = "true".equalsIgnoreCase( clusterDebugProperty );

    private MSClusterManager$MSCluster cluster;

    /**
     * Lazily created by getInstance and kept for the life of the class.
     */
    private static MSClusterManager instance = null;

    /**
     * Set only after a successful load, so a failed attempt leaves it false and a later call tries
     * again.
     */
    private static boolean libraryLoaded = false;

    private EventHandler listener;

    private String serverName = "";

    /**
     * Created only when native support is enabled and the helper reports itself available;
     * otherwise it stays null and the constructor throws.
     */
    private static ProgressHandler domainHelper = null;

    /**
     * First segment of every cache key; the one-argument constructor sets it to "Microsoft Windows
     * Virtualization".
     */
    private String rootName = "";

    static
    {
        if( (AppConfig.nativeEnabled) && (ProgressHandler.available) )
        {
            domainHelper = new ProgressHandler();
        }
    }

    /**
     * Maps full path strings to collections; keys are compared exactly, including case.
     */
    protected HashMap cache = new HashMap ( 128 );

    /**
     * Native entry points; calling any of them before the library is bound raises
     * UnsatisfiedLinkError. Handles travel between calls as long values.
     */
    public native long openCluster( String cluserFQDN, EventHandler listener );

    public native void loadCluster( long clusterHandle, MSClusterManager$MSCluster cluster, EventHandler listener );

    public native void loadClusterGroup( long clusterHandle, MSClusterManager$ClusterGroup group, EventHandler listener );

    public native void loadClusterGroupResource( long clusterHandle, long clusterGroupHandle,
            MSClusterManager$ClusterGroupResource groupResource, EventHandler listener );

    public native void closeCluster( long handle, EventHandler listener );

    public native long createClusterGroup( long handle, String groupName, EventHandler listener );

    public native void closeClusterGroup( long handle, EventHandler listener );

    public native void setClusterGroupNode( long clusterHandle, long clusterGroupHandle, String[] nodes,
            int arrayLength );

    public native void destroyClusterGroup( long clusterHandle, String groupName );

    public native long createVMClusterGroup( long clusterHandle, String vmid, EventHandler listener );

    public native long createClusterGroupResource( long clusterHandle, long clusterGroupHandle, String resourceName,
            String resourceType, EventHandler listener );

    public native void closeClusterGroupResource( long clusterGroupResourceHandle, EventHandler listener );

    public native void setClusterGroupResourceProperties( long handle, byte[] commonProperties,
            byte[] privateProperties );

    public native void setClusterGroupResourceDependency( long handle, long clusterGroupResourceHandle,
            String dependencyResourceName );

    public native void setClusterGroupProperties( long handle, byte[] commonProperties, byte[] privateProperties );

    public native void addClusterGroupResourceNode( long handle, long clusterNodeHandle, String nodeName );

    public native void removeClusterGroupResourceNode( long handle, long clusterNodeHandle, String newOwnNode );

    public native void setClusterGroupResourceName( long handle, String newResourceName );

    public native void offlineClusterGroupResource( long clusterGroupResourceHandle );

    public native void onlineClusterGroupResource( long clusterGroupResourceHandle );

    public native long createClusterGroupResourceClusterDisk( long handle, long clusterGroupResourceClusterDiskHandle,
            String diskName, byte[] commonProperties, byte[] privateProperties );

    private MSClusterManager( EventHandler listener ) throws MSClusterExpt$UnableToLoadLibrary
    {
        this( listener, "Microsoft Windows Virtualization" );
    }

    private MSClusterManager( EventHandler aEH, String aRootName ) throws MSClusterExpt$UnableToLoadLibrary
    {
        // The library comes first so the native calls made in init can resolve; the domain helper
        // check comes after, so a missing helper is reported even when the library loaded.
        this.loadLibrary();
        listener = aEH;
        rootName = aRootName;
        if( domainHelper == null )
        {
            throw new MSClusterExpt$UnableToLoadLibrary( "Domain helper is not available", (Throwable) null );
        }
        // The domain name becomes the server of the cluster object and the second half of the
        // cluster's path segment.
        serverName = domainHelper.getDomainName();
        init();
    }

    /**
     * Only the first call's listener is used; later calls return the existing instance and ignore
     * their argument. A constructor failure leaves instance null, so the next call tries again.
     */
    public static MSClusterManager getInstance( EventHandler listener ) throws MSClusterExpt$UnableToLoadLibrary
    {
        if( instance == null )
        {
            instance = new MSClusterManager( listener );
        }
        return instance;
    }

    public MSClusterManager$MSCluster getCluster()
    {
        return cluster;
    }

    private synchronized static void loadLibrary() throws MSClusterExpt$UnableToLoadLibrary
    {
        if( libraryLoaded )
        {
            return;
        }

        // Picks the library name by the JVM's bitness; System.loadLibrary maps the base name to
        // the platform file name.
        String sLibraryName = AppConfig2.is64Bit ? "MSCluster64" : "MSCluster32";
        try
        {
            // On other systems nothing is loaded, yet the flag is still set below, so the
            // constructor continues.
            if( AppConfig2.isWindows )
            {
                if( clusterDebug )
                {
                    System.out.println( DateFormatter.getTimestamp() + " [ClusterMgr.loadDLL] Loading " + sLibraryName + ".dll" );
                }

                System.loadLibrary( sLibraryName );
            }

        }
        catch( SecurityException e )
        {
            String errMsg = e.getMessage();
            if( clusterDebug )
            {
                System.out.println( DateFormatter.getTimestamp() + " [ClusterMgr.loadDLL][SecurityException] " + errMsg );
                e.printStackTrace();
            }
            // Both load failures are wrapped in the same checked exception with the original as
            // cause.
            throw new MSClusterExpt$UnableToLoadLibrary( errMsg, e );
        }
        catch( UnsatisfiedLinkError e )
        {
            String errMsg = e.getMessage();
            if( clusterDebug )
            {
                System.out.println( DateFormatter.getTimestamp() + " [ClusterMgr.loadDLL][SecurityException] " + errMsg );
                e.printStackTrace();
            }
            throw new MSClusterExpt$UnableToLoadLibrary( errMsg, e );
        }

        libraryLoaded = true;

        if( clusterDebug )
            System.out.println( DateFormatter.getTimestamp() + " [ClusterMgr.loadDLL] Loaded " + sLibraryName + ".dll successfully" );
    }

    public void initCluster()
    {
        cluster = new MSClusterManager$MSCluster( serverName );
        // Opens the cluster named by the local host name and keeps the returned handle in the
        // cluster object for init to use.
        long clusterHandle = this.openCluster( AppConfig2.getHostName( ), listener );
        cluster.setPointer( clusterHandle );
    }

    /**
     * These overloads supply the stored listener so callers pass only handles and objects.
     */
    public void loadCluster( long clusterHandle, MSClusterManager$MSCluster cluster )
    {
        this.loadCluster( clusterHandle, cluster, listener );
    }

    public void loadClusterGroup( long clusterHandle, MSClusterManager$ClusterGroup group )
    {
        this.loadClusterGroup( clusterHandle, group, listener );
    }

    public void loadClusterGroupResource( long clusterHandle, long clusterGroupHandle,
            MSClusterManager$ClusterGroupResource groupResource )
    {
        this.loadClusterGroupResource( clusterHandle, clusterGroupHandle, groupResource, listener );
    }

    public void closeCluster( long clusterHandle )
    {
        this.closeCluster( clusterHandle, listener );
    }

    /**
     * Order matters: the group list is read only after loadCluster has run on the open handle,
     * each group handle exists before resources are created under it, and each handle is closed
     * after its children are done.
     */
    public void init()
    {
        this.initCluster();
        long temp_cluster_handle = cluster.getPointer();
        this.loadCluster( temp_cluster_handle, cluster );
        //
        // Get all ClusterGroups
        //
        Iterator iter_groups = cluster.getClusterGroup().iterator();
        // Walking with an explicit iterator lets non-VM groups be removed from the live list
        // during the walk without a ConcurrentModificationException.
        while( iter_groups.hasNext() )
        {
            //
            // Create ClusterGroup
            //
            MSClusterManager$ClusterGroup temp_cluster_group = (MSClusterManager$ClusterGroup) iter_groups.next();
            long temp_group_handle = this.createClusterGroup( temp_cluster_handle, temp_cluster_group.getName( ),
                    listener );
            this.loadClusterGroup( temp_group_handle, temp_cluster_group );
            //
            // Get all Cluster Group Resource
            //
            boolean isVM = false;
            ArrayList group_resource_list = temp_cluster_group.getClusterResource( );
            for( Iterator iter_group_resource = group_resource_list.iterator( ); iter_group_resource
                    .hasNext( ); )
            {
                //
                // Create ClusterGroupResouce
                //
                MSClusterManager$ClusterGroupResource temp_cluster_group_resource = (MSClusterManager$ClusterGroupResource) iter_group_resource.next( );
                // The type is passed as an empty string; the type checked below is read from the
                // object after loadClusterGroupResource has run.
                long temp_group_resource_handle = this.createClusterGroupResource( temp_cluster_handle,
                        temp_group_handle, temp_cluster_group_resource.getName( ), "", listener );
                this.loadClusterGroupResource( temp_cluster_handle, temp_group_resource_handle,
                        temp_cluster_group_resource );
                //
                // Check if it's virtual types and update the ClusterGroup ID   
                //
                if( "Virtual Machine".equals( temp_cluster_group_resource.getType( ) ) )
                {
                    isVM = true;
                    // The group id comes from the resource's "Vmid" display property; with several
                    // VM resources the last one wins, and a missing key sets the id to null.
                    temp_cluster_group.setID( (String) temp_cluster_group_resource.getDisplayPrivateProperties( ).get( "Vmid" ) );
                }
                //
                // Close ClusterGroupResource
                //
                this.closeClusterGroupResource( temp_group_resource_handle, listener );
            }
            //
            // Remove ClusterGroup if none of its resources is a virtual machine
            //
            if( isVM == false )
            {
                // Dropping the group here shrinks the cluster's own list, so buildCache later
                // indexes only groups that hold a virtual machine.
                iter_groups.remove( );
            }
            //
            // Close ClusterGroup
            //
            this.closeClusterGroup( temp_group_handle, listener );
        }
        //
        // Close Cluster
        //
        this.closeCluster( temp_cluster_handle );
    }

    /**
     * On a miss the whole cache is rebuilt once and the lookup retried; an unknown path therefore
     * triggers a rebuild on every call and then gets a new empty list.
     */
    public Collection list( String aPathName )
    {
        if( msvmDebug )
        {
            String temp = DateFormatter.getTimestamp( ) + " [MSHyperVMgr.list]" + " FullPath='" + aPathName + "'";
            System.out.println( temp );
        }
        Object obj = cache.get( aPathName );
        if( obj == null )
        {
            this.buildCache();
            obj = cache.get( aPathName );
        }

        if( obj == null )
        {
            return new ArrayList();
        }
        else
        {
            // The returned collection is the cached live list, not a copy.
            return (Collection) obj;
        }
    }

    private void buildCache()
    {
        // Three levels of key. With a cluster named "C1" on server "DOM" and the default root, the
        // root key maps to a one-element list holding the cluster, "Microsoft Windows
        // Virtualization\C1.DOM" maps to its groups, and a group with id "ab12" adds
        // "...\C1.DOM\AB12" for its resources.
        String pathName = rootName;
        MSClusterManager$MSCluster cluster = this.getCluster();

        ArrayList clusterText = new ArrayList();
        clusterText.add( cluster );
        cache.put( pathName, clusterText );

        pathName += "\\" + cluster.getPathName();
        ArrayList clusterGroup = cluster.getClusterGroup();
        cache.put( pathName, clusterGroup );

        for( Iterator itr = clusterGroup.iterator(); itr.hasNext(); )
        {
            MSClusterManager$ClusterGroup group = (MSClusterManager$ClusterGroup) itr.next();
            // Only the group segment is uppercased, so callers must give the id in upper case
            // while the root and cluster segments keep their own case; a null id fails here.
            String groupPathName = pathName + "\\" + group.getPathName().toUpperCase();

            ArrayList groupResource = group.getClusterResource();
            cache.put( groupPathName, groupResource );
        }
    }

    /**
     * Exact, case-sensitive match against a fixed set of resource type names; null or any other
     * text gives false.
     */
    public static boolean isClusterResource( String aType ) {
        return ("DHCP Service".equals( aType ) ||
                "DHCP Service".equals( aType ) ||
                "NFS Share".equals( aType ) ||
                "Generic Application".equals( aType ) ||
                "Generic Script".equals( aType ) ||
                "Generic Service".equals( aType ) ||
                "IP Address".equals( aType ) ||
                "IPv6 Address".equals( aType ) ||
                "IPv6 Tunnel Address".equals( aType ) ||
                "iSNS Cluster Resource".equals( aType ) ||
                "Microsoft iSNS".equals( aType ) ||
                "Print Spooler".equals( aType ) ||
                "Print Spooler".equals( aType ) ||
                "Physical Disk".equals( aType ) ||
                "Virtual Machine".equals( aType ) ||
                "Virtual Machine Configuration".equals( aType ) ||
                "WINS Service".equals( aType ) ||
                "Message Queue Triggers".equals( aType ) ||
                "MSMQTriggers".equals( aType ) ||
                "Message Queuing".equals( aType ) ||
                "MSMQ".equals( aType ) ||
                "Distributed Transaction Coordinator".equals( aType ) ||
                "Network Name".equals( aType ));
    }
}
