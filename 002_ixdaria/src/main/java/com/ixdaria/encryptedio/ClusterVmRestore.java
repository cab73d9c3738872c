/*
 * Restores virtual machines from a backup, either through the inherited RestoreJob path or, when
 * the VM path is empty, through a path driven by a HyperVBackupSession. In that mode the download
 * stream is read VM by VM. nextClusterItem consumes entries until the next VM entry. Along the way
 * it records the cluster name, collects cluster resource entries and restores other files into the
 * targets returned by session.startRestore. For each VM it restores components.xml and
 * writers.xml, settles any clash with an existing group or VM through
 * restoreContext.replaceChoice, and runs the session restore. When the session is a cluster
 * restore, it then rebuilds the cluster group, its resources, preferred nodes and dependencies.
 * clusterName and restoredKeys carry state from one VM to the next.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.microsoft.MSClusterExpt;
import com.ixdaria.afc.microsoft.MSClusterManager;
import com.ixdaria.afc.msvm.MSVMExpt;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.obc.core.BackupContext;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import com.ixdaria.afc.microsoft.MSClusterManager$ClusterGroup;
import com.ixdaria.afc.microsoft.MSClusterManager$ClusterGroupResource;

public class ClusterVmRestore extends RestoreJob
{
    /**
     * Stays null unless the constructor sees an empty VM path, so every session call below depends
     * on clusterRestore being true.
     */
    protected HyperVBackupSession session = null;
    
    /**
     * Local copy of the VM's components.xml, written into the restore set folder and deleted again
     * after each VM's session restore.
     */
    protected File componentsFile;
    
    /**
     * Local copy of the VM's writers.xml, handled the same way as componentsFile.
     */
    protected File writersFile; 
    
    /**
     * Chosen once in the constructor, and the only switch between this class's restore logic and
     * the inherited one.
     */
    private boolean clusterRestore = false;
    
    /**
     * Used as a set: the keys are normalized VM paths and the absolute paths of the two XML files,
     * and the values are always empty strings. A VM whose normalized path is already present is
     * skipped, so a duplicate VM entry is restored only once.
     */
    private HashMap restoredKeys = new HashMap();
    
    /**
     * Filled by nextClusterItem from a SERVER_TYPE or CLUSTER_TYPE entry, so it holds whatever
     * cluster entry was read last. It is passed to startRestore, used for the fallback XML paths
     * and used to build cluster group and resource objects.
     */
    private String clusterName = ""; 
    
    /**
     * Delegates to the full constructor with an empty restore drive path.
     */
    public ClusterVmRestore( BackupContext backupContext, RestoreFileSet restoreFileSet, String backupJob, String vmPath,
            RestoreOptions restoreOptions, EventDispatcher eventDispatcher ) throws MSClusterExpt, MSVMExpt
    {
        this(backupContext, restoreFileSet, backupJob, vmPath, restoreOptions, "", eventDispatcher);
    }
    
    /**
     * An empty vmPath switches on the cluster-aware path and creates the session plus the two XML
     * file locations. Any other value leaves session and the file fields null.
     */
    public ClusterVmRestore( BackupContext backupContext, RestoreFileSet restoreFileSet, String backupJob, String vmPath,
            RestoreOptions restoreOptions, String restoreDrivePath, EventDispatcher eventDispatcher ) throws MSClusterExpt, MSVMExpt
    {     
        super(backupContext, restoreFileSet, backupJob, vmPath, restoreOptions, eventDispatcher);

        if( "".equals(vmPath) )
        {
        	clusterRestore = true;
        	session = new HyperVBackupSession( restoreFileSet, eventDispatcher );
        	componentsFile = new File(restoreFileSet.getRestoreSetPath(), "components.xml" );
        	writersFile = new File(restoreFileSet.getRestoreSetPath(), "writers.xml" );
        	// The XML files are written into this folder later, so it has to exist before
        	// restoreConfigFiles runs.
        	if( !restoreFileSet.getRestoreSetPath().exists() )
        	{
        		FileOps.makeDirs( restoreFileSet.getRestoreSetPath() );
        	}
        }
          
   }
    
    /**
     * Defers to RestoreJob when clusterRestore is false. Otherwise it takes one of two branches:
     * if the session reports a cluster restore, it opens the cluster and restores VMs into cluster
     * groups; if not, it restores VMs against the nodes listed under the current node's selection
     * path.
     */
    protected void restoreFiles(DownloadCommand downloadCmd, String backupDrivePath, Collection vmCollection) throws MSVMExpt, RestoreException, IOException, InterruptedException
    {
    	if( !clusterRestore )
    	{
    		super.restoreFiles(downloadCmd, backupDrivePath, vmCollection);
    	}
    	else
    	{
    		// The job name is taken from the backup set's profile only when one exists, and is
    		// left as it was otherwise.
    		BackupSetting backupSet = restoreContext.backupSet.getProfile();
            if( backupSet != null )
            {
                final String backupSetName = backupSet.getName();
                restoreContext.jobName = backupSetName;
            }

            restoreContext.running = true;
            restoreContext.restoreStatus = 2;
            BackupEntry backupEntry;
            String restoreMsg;
            int replaceVMChoice;
            Collection restoreTargetList;
            // A cancel raised before any cluster or session work starts ends the run with
            // USER_INTERRUPTED.
            if( restoreContext.cancelled )
            {
                throw new RestoreException(bundle.getMessage("USER_INTERRUPTED"));
            }

            try
            {
            	if( session.isClusterRestore() )
            	{
            		// The cluster handle is shared by every group and resource call below, and the
            		// finally block that closes it covers the whole VM loop.
            		long handle =  session.openCluster( AppConfig2.getClusterHost(), restoreContext.ui );
            		try
            		{
            		
            		// No restore targets exist yet, so non-VM file entries read before the first
            		// VM entry are not restored. Resource entries go into a map that is thrown
            		// away, while a cluster entry still sets clusterName.
            		backupEntry = nextItem(downloadCmd, null);
                    while( !restoreContext.cancelled && backupEntry != null )
                    {
                    	// The normalized path serves as the VM id both for duplicate detection and
                    	// for looking up the existing cluster group.
                    	String vmId = FileOps.normalizePath( backupEntry.getPath() );
                    	if( restoredKeys.containsKey( vmId ) )
                    	{
                    		backupEntry = nextItem(downloadCmd, null);
                    		continue;
                    	}
                    	else
                    	{
                    		restoredKeys.put( vmId, "" );
                    	}
                    		
                    	String vmName = backupEntry.getName();
                    	// backupEntry is overwritten with the next VM's entry further down, so
                    	// this reference keeps hold of the current VM's entry. Its data is decoded
                    	// later into the group's properties.
                    	BackupEntry vmEntry = backupEntry;
                        restoreMsg = this.bundle.getMessage( "BS_GENERAL_MSG", this.bundle.getMessage( "RS_RESTORE_VM" ), "\"" + vmName + "\"" );
                        restoreContext.ui.logInfo(restoreMsg);
                        restoreContext.ui.logDetail(restoreMsg, "", 0);
                        //target components.xml
                        restoreConfigFiles( backupEntry );
                        
                        // A non-null result means a group for this VM already exists, and the code
                        // must either skip it or destroy it before the restore.
                        MSClusterManager$ClusterGroup group = session.findClusterGroup( vmId );
                        
                        if( group != null )
                        {
                        	// A group owned by another node is only logged as a warning, and no
                        	// restore runs for it from this node.
                        	if( !group.getCurrentOwner().equals(session.getCurrentNode().getName()) )
                        	{
                        		String msg = this.bundle.getMessage( "SKIP_RESTORE_VM_IN_DIFFERENT_NODE", group.getName(), group.getCurrentOwner() ); 
                        		restoreContext.ui.logWarning( msg );
                        		restoreContext.ui.logDetail( msg, "", 0 );
                        		continue;
                        	}                        	
	                        	
                        	// Choices 2 and 4 are kept for the rest of the run, so the dialog
                        	// appears only while replaceChoice holds some other value. The answer
                        	// is stored back into restoreContext for the next VM.
                        	if( !( 4 == restoreContext.replaceChoice ||
                                    2 == restoreContext.replaceChoice ) )
                            {
                                replaceVMChoice = confirmReplaceVm(group.getName());
                                restoreContext.replaceChoice = replaceVMChoice;
                            }
                            
                            int replaceChoice = restoreContext.replaceChoice;
                            // With 3 or 4 the VM is skipped, with 0 the restore aborts, and with
                            // any other value the existing group is destroyed before the session
                            // restore.
                            if( ( 3 == replaceChoice ) ||
                                ( 4 == replaceChoice ) )
                            {
                                restoreContext.ui.logInfo(this.bundle.getMessage("BS_GENERAL_MSG", restoreContext.skipLabel, group.getName() ) );
                                restoreContext.ui.logDetail(restoreContext.skipLabel, group.getName(), -1);
                                continue;
                            }
                            else
                            {
                                if( 0 == replaceChoice )
                                {
                                    throw new RestoreException(restoreContext.messages.getMessage("USER_INTERRUPTED"));
                                }
                                else
                                {
                                    // clean up existing Virtual machine
	                            	restoreContext.ui.logInfo(this.bundle.getMessage( "DESTROY_CLUSTER_GROUP", group.getName() ) );
	                            	restoreContext.ui.logDetail(this.bundle.getMessage( "DESTROY_CLUSTER_GROUP", group.getName() ), "", 0);
	                            	// The group is destroyed by name through the open cluster
	                            	// handle before the new one is created from the backup.
	                            	session.destroyClusterGroup( handle, group.getName() );
                                }
                            }
                        }
                            
                        //target vssmeta
                    	restoreTargetList = session.startRestore(clusterName, componentsFile.getAbsolutePath(), writersFile.getAbsolutePath(), vmId );
                    	
                        // Collects the cluster resource entries that nextClusterItem reads between
                        // this VM entry and the next one, keyed by entry path.
                        HashMap vmResources = new HashMap();
                    	
                        try 
        			    {
        			    	// Reads the VM's file entries into the targets from startRestore and
        			    	// stops at the next VM entry, which the outer loop then handles. For
        			    	// example, if the stream is VM a, file, resource r, VM b, this call
        			    	// restores the file, puts r into vmResources and returns b.
        			    	backupEntry = nextClusterItem(downloadCmd, restoreTargetList, vmResources);		            	
    		                // Polls every 500 ms until the logger reports no pending tasks or the
    		                // job is cancelled. Only then is the VM reported complete.
    		                while( !restoreContext.cancelled && restoreContext.logger.getTaskCount() > 0 )
    		                {
    		                    SignalGate gate = new SignalGate();
    		                    gate.awaitSignal(500);
    		                }
    		                if( restoreContext.cancelled )
    		                {
    		                    throw new RestoreException(restoreContext.messages.getMessage("USER_INTERRUPTED"));
    		                }
    		                String restoreDoneMsg = this.bundle.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", restoreMsg, this.bundle.getMessage("BS_COMPLETE"));
    		                restoreContext.ui.logInfo(restoreDoneMsg);
    		                restoreContext.ui.logDetail(restoreDoneMsg, "", 0);
    		            }
    		            finally
    		            {
    		                // Runs even when the restore fails, so the session is always ended and
    		                // the next VM cannot pick up this VM's XML files.
    		                session.endRestore();
    		                FileOps.deleteFile(componentsFile);
    		                FileOps.deleteFile(writersFile);
    		            }
                        
                        //start to restore group
                        String msg = this.bundle.getMessage( "CREATE_CLUSTER_GROUP", vmName );
                        // Group creation starts only after the session restore has finished and
                        // its finally block has run.
                        restoreContext.ui.logInfo( msg );
                        
                        long groupHdl = session.createVmClusterGroup( handle, vmName, restoreContext.ui );
                        
                        MSClusterManager$ClusterGroup cgroup = new MSClusterManager$ClusterGroup( clusterName );
                        
                        // Empty private data skips both the group properties and the preferred
                        // owner list, leaving the new group with whatever createVmClusterGroup
                        // gave it.
                        byte privateData[] = ByteEncoder.decode( vmEntry.getData() );
                        if( privateData.length > 0 )
                        {
                            cgroup.parseBytes( privateData );
                            session.setClusterGroupProperties( groupHdl, cgroup.getCommonProperties(), cgroup.getPrivateProperties() );
                        
                            ArrayList preferredOwnerNode = cgroup.getPreferredNode();
                            // setClusterGroupNode takes an array plus a count, so the preferred
                            // owner list is copied into a String array in the same order.
                            String preferredNodes[] = new String[preferredOwnerNode.size()];
                            for( int i=0; i<preferredOwnerNode.size(); i++ )
                            {
                                preferredNodes[i] = ( String ) preferredOwnerNode.get(i);
                            }
                            session.setClusterGroupNode( handle, groupHdl, preferredNodes, preferredNodes.length );
                        }
                        
                        // Loads the new group into cgroup, then opens or creates a handle for each
                        // resource it already has. This lets backed-up resources of the same type
                        // be matched to them below.
                        createGroupResources( handle, groupHdl, cgroup );
                        
                        // Each backed-up resource falls into one of three cases: it reuses a group
                        // resource of the same type, it becomes a new Physical Disk resource, or
                        // it becomes a new resource of its own type.
                        Iterator rsIter = vmResources.values().iterator();
                        while( rsIter.hasNext() )
                        {
                        	BackupEntry resourceEntry = ( BackupEntry ) rsIter.next();
                        		
                        	MSClusterManager$ClusterGroupResource resource = new MSClusterManager$ClusterGroupResource( clusterName, cgroup.getID() );
                            resource.parseBytes( ByteEncoder.decode( resourceEntry.getData() ) );

                            long rsHdl = -1;
                            String rsName = resource.getName();
                            String rsMsg = this.bundle.getMessage( "ADD_CLUSTER_RESOURCE", rsName );
                            restoreContext.ui.logInfo( rsMsg );
                            
                            MSClusterManager$ClusterGroupResource mappingRS = null;
                            // Only the first resource of a type is matched. A second backed-up
                            // resource of the same type then finds the resource already swapped in
                            // by replaceResource, which carries the same handle.
                            mappingRS = findResourceByType( cgroup, resource.getType() );
                            if( mappingRS != null )
                            {
                            	rsHdl = mappingRS.getPointer();
                            	session.setClusterGroupResourceName( rsHdl, rsName );
                            	session.setClusterGroupResourceProperties( rsHdl, resource.getCommonProperties(), resource.getPrivateProperties()  );
                            	
                            	resource.setPointer(rsHdl);
                            	
                            	// Putting the backed-up resource in place of the matched one keeps
                            	// the restored name, dependencies and handle in cgroup, and the
                            	// dependency pass below reads cgroup.
                            	replaceResource( cgroup, mappingRS, resource );
                            } 
                            else if( "Physical Disk".equals( resource.getType() ) )
                            {
                            	//create new disk 
                            	rsHdl = session.createClusterDiskResource( handle, groupHdl, resource.getName(), resource.getCommonProperties(), resource.getPrivateProperties() );
                            	
                                // A non-positive handle means no disk resource was created. The
                                // resource is logged and skipped, and its node list is never
                                // reconciled.
                                if( rsHdl <= 0 )
                                {
                                	restoreContext.ui.logWarning( this.bundle.getMessage( "CLUSTER_DISK_NOT_FOUND", resource.getName() ) );
                                	continue;
                            	}

                                // Reading the new resource back from the cluster gives the
                                // preferred node list it actually has now, which the
                                // reconciliation below compares against the backup.
                                mappingRS = new MSClusterManager$ClusterGroupResource( clusterName, cgroup.getID() );
                                session.loadClusterGroupResource( handle, rsHdl, mappingRS );
                                
                                resource.setPointer(rsHdl);
                                
                            	cgroup.addClusterResource( resource );
                            } 
                            else 
                            {
	                            // no mapping RS
	                            rsHdl = session.createClusterGroupResource( handle, groupHdl, rsName, resource.getType(), restoreContext.ui );
	                            // A failed creation is logged with the failed label and left out
	                            // of cgroup, so no dependencies are set for it.
	                            if( rsHdl <= 0 )
	                            {
	                                restoreContext.ui.logWarning(this.bundle.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", rsMsg, this.bundle.getMessage("BS_FAILED"))); 
	                                continue;
	                            }
	                            
	                            mappingRS = new MSClusterManager$ClusterGroupResource( clusterName, cgroup.getID() );
	                            session.loadClusterGroupResource( handle, rsHdl, mappingRS );
	                            session.setClusterGroupResourceProperties( rsHdl, resource.getCommonProperties(), resource.getPrivateProperties() );
	                            
	                            resource.setPointer(rsHdl);
	                            
	                            cgroup.addClusterResource( resource );
                            }
                            
                           	// Reconciles the resource's node list with the backup: names found in
                           	// both lists, compared without regard to case, are dropped from both.
                           	// Whatever remains in targetNodes is removed and whatever remains in
                           	// bkNodes is added. For example, backup [A, B] and cluster [b, C]
                           	// leave [A] and [C], so C is removed and A is added.
                           	ArrayList  bkNodes = resource.getPreferredNode();
                       		ArrayList  targetNodes = mappingRS.getPreferredNode();
                       		
                       		Iterator targetIter = targetNodes.iterator();
                       		while( targetIter.hasNext() )
                       		{
                       		   	String targetNode = ( String ) targetIter.next();
                       		   	Iterator sourceIter = bkNodes.iterator();
                       		   	while( sourceIter.hasNext() )
                       		   	{
                       		   		String sourceNode = ( String )sourceIter.next();
                       		   		if( sourceNode.equalsIgnoreCase( targetNode ) )
                       		   		{
                       		   			targetIter.remove();
                       		   			sourceIter.remove();
                       		   			break;
                       		   		}
                       		   	}
                       		}

                    		// remove 
                       		for( int i=0; i<targetNodes.size(); i++ ) 
                        	{
                       			// Removal runs before addition, with the same cluster and resource
                       			// handles.
                       			String nodeToRemove = ( String ) targetNodes.get( i );
                       			session.removeClusterGroupResourceNode( handle, rsHdl, nodeToRemove );
                       		}
                       		
                       		// add
                       		for( int i=0; i<bkNodes.size(); i++ )
                       		{
                       			String nodeToAdd = ( String ) bkNodes.get( i );
                       			session.addClusterGroupResourceNode( handle, rsHdl, nodeToAdd );
                       		}
                        }

                        // add dependency before online
                        ArrayList resources = cgroup.getClusterResource();
                        // Walks cgroup's resources after all replacements and additions, so
                        // dependencies are set on the restored resources and their handles.
                        for( int i=0; i<resources.size(); i++ )
                        {
                            MSClusterManager$ClusterGroupResource rs = ( MSClusterManager$ClusterGroupResource ) resources.get( i );
                            long rsHdl = rs.getPointer();
                        	boolean online = false;
                        	if( rsHdl > 0 ) 
                        	{
	                            // A resource that is Online or OnlinePending is taken offline
	                            // while its dependencies are added, then brought back online.
	                            // Resources in any other state are left as they are.
	                            if( "Online".equals( rs.getStatusString() ) || "OnlinePending".equals( rs.getStatusString() ) )
	                            {
	                                session.offlineClusterGroupResource( rsHdl );
	                                online = true;
	                            }
	                            
	                            // Each dependency is added by the name stored in the resource
	                            // object.
	                            ArrayList dependences = rs.getDependencies();
	                            for( int j=0; j<dependences.size(); j++ )
	                            {
	                                String rs_depency = ( String ) dependences.get(j);
	                                session.setClusterGroupResourceDependency( handle, rsHdl, rs_depency );
	                            }
	                            
	                            if( online )
	                            {
	                                session.onlineClusterGroupResource( rsHdl );
	                            }
                        	}
                            
                            // Every resource handle in the list is closed, whether or not it was
                            // positive.
                            session.closeClusterGroupResource( rsHdl, restoreContext.ui );
                        } 

                        // Closed after all of its resources, and before the group is reported
                        // complete.
                        session.closeClusterGroup( groupHdl, restoreContext.ui );
                        
                        restoreContext.ui.logInfo(this.bundle.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", msg, this.bundle.getMessage("BS_COMPLETE")) );
                        
                    }
            		}
            		finally
            		{
                    session.closeCluster( handle );
            		}
            	}
                else                                
            	{
                	// The listed nodes are matched by ID against each VM's normalized path, so the
                	// list is read once before the loop.
                	Collection vsMachineList = session.listVmNodes( session.getCurrentNode().getSelectionPath() );
                    backupEntry = nextItem(downloadCmd, null);
                    // loop through backup entries and restore them
                    while( !restoreContext.cancelled && backupEntry != null )
                    {
                    	String vmId = FileOps.normalizePath( backupEntry.getPath() );
                    	if( restoredKeys.containsKey( vmId ) )
                    	{
                    		backupEntry = nextItem(downloadCmd, null);
                    		continue;
                    	}
                    	else
                    	{
                    		restoredKeys.put( vmId, "" );
                    	}
                    		
                        String vmName = backupEntry.getName();
                        restoreMsg = this.bundle.getMessage( "BS_GENERAL_MSG", this.bundle.getMessage( "RS_RESTORE_VM" ), "\"" + vmName + "\"" );
                        restoreContext.ui.logInfo(restoreMsg);
                        restoreContext.ui.logDetail(restoreMsg, "", 0);
                        
                        //target configuration
                        restoreConfigFiles( backupEntry );
                        
                        // A VM with no matching node restores straight away, with no prompt.
                        MSVMManager.Node vmNode = findNodeById( vsMachineList, vmId );
                        if( vmNode != null )
                        {
                            String targetVmName = vmNode.getName();
                            // Uses the same replace-choice rules as the cluster branch: 2 and 4
                            // are not asked again, 3 and 4 skip, and 0 aborts.
                            if( !( 4 == restoreContext.replaceChoice ||
                                    2 == restoreContext.replaceChoice ) )
                            {
                                replaceVMChoice = confirmReplaceVm(targetVmName);
                                restoreContext.replaceChoice = replaceVMChoice;
                            }
                            
                            int replaceChoice = restoreContext.replaceChoice;
                            if( ( 3 == replaceChoice ) ||
                                ( 4 == replaceChoice ) )
                            {
                                restoreContext.ui.logInfo(this.bundle.getMessage("BS_GENERAL_MSG", restoreContext.skipLabel, targetVmName ) );
                                restoreContext.ui.logDetail(restoreContext.skipLabel, targetVmName, -1);
                                continue;
                            }
                            else
                            {
                                if( 0 == replaceChoice )
                                {
                                    throw new RestoreException(restoreContext.messages.getMessage("USER_INTERRUPTED"));
                                }
                                else
                                {
	                                // Only a log message is written for this choice, and the
	                                // restore then proceeds through startRestore.
	                                restoreContext.ui.logInfo(this.bundle.getMessage( "VM_REMOVE_FROM_INVENTORY", vmId) );
	                                restoreContext.ui.logDetail(this.bundle.getMessage( "VM_REMOVE_FROM_INVENTORY", vmId), "", 0);
                                }
                            }
                        }
                            
                        //target vssmeta
                    	restoreTargetList = session.startRestore(clusterName, componentsFile.getAbsolutePath(), writersFile.getAbsolutePath(), vmId );
                    	
                    	// Unlike the cluster branch, the resource entries read here are discarded.
                    	// A cancel during the wait is not rethrown, so the VM is still logged as
                    	// complete.
                    	try 
        			    {
        			    	backupEntry = nextItem(downloadCmd, restoreTargetList);
    		                // wait for scheduled download jobs to be completed
    		                while( !restoreContext.cancelled && restoreContext.logger.getTaskCount() > 0 )
    		                {
    		                    SignalGate gate = new SignalGate();
    		                    gate.awaitSignal(500);
    		                }
    		                String restoreDoneMsg = this.bundle.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", restoreMsg, this.bundle.getMessage("BS_COMPLETE"));
    		                restoreContext.ui.logInfo(restoreDoneMsg);
    		                restoreContext.ui.logDetail(restoreDoneMsg, "", 0);
    		            }
    		            finally
    		            {
    		                session.endRestore();
    		                FileOps.deleteFile(componentsFile);
    		                FileOps.deleteFile(writersFile);
    		            }
                    }
                }
            }
            finally
            {
            }
    	}
    }
    
    /**
     * Fetches the VM's components.xml and writers.xml from the backup into componentsFile and
     * writersFile, which startRestore reads afterwards. Any failure, checked or not, leaves this
     * method unchanged through sneakyThrow.
     */
    private void restoreConfigFiles( BackupEntry entry )
    {
        try 
        {
        	// Both manifest paths sit under the VM entry's own backup path.
        	String componentPath = session.joinPath( entry.getPath(), "components.xml" );
        	String writersPath = session.joinPath( entry.getPath(), "writers.xml" );
        	
        	String m = this.bundle.getMessage( "RS_GET_CONFIG_XML" ) + " [" + entry.getName() + "]";
        	restoreContext.ui.logInfo( m );
        	restoreContext.ui.logDetail( m, "", 0 );
        	
        	BackupEntry componentRootEntry;
        	BackupEntry writersRootEntry;
        	
        	// A manifest counts as missing when it is null or has no children. In that case the
        	// copy stored under clusterName is tried, and if that is also missing the restore
        	// fails with the failed label.
        	componentRootEntry = loadManifest( componentPath );
        	if( componentRootEntry == null || componentRootEntry.getChildren() == null || componentRootEntry.getChildren().size() == 0 )
        	{
        		componentRootEntry = loadManifest( session.joinPath( clusterName, "components.xml" )  );
        		if( componentRootEntry == null || componentRootEntry.getChildren() == null || componentRootEntry.getChildren().size() == 0 )
                {
        			throw new Exception( this.bundle.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", m, this.bundle.getMessage("BS_FAILED")) );
                }
        	}
        	
        	// The whole tree is restored into the single componentsFile location, with an empty
        	// target name.
        	createRestoreTask(componentRootEntry, componentsFile, "", null, null).restore();
        	
        	// Recorded as done as soon as the components file restore is started, while the
        	// writers file is recorded only after the wait below.
        	restoredKeys.put( componentsFile.getAbsolutePath(), "" );
        	
        	writersRootEntry = loadManifest( writersPath );
        	if( writersRootEntry == null || writersRootEntry.getChildren() == null || writersRootEntry.getChildren().size() == 0)
        	{
        		writersRootEntry = loadManifest( session.joinPath( clusterName, "writers.xml" ) );
        		if( writersRootEntry == null || writersRootEntry.getChildren() == null || writersRootEntry.getChildren().size() == 0)
                {
        			throw new Exception( this.bundle.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", m, this.bundle.getMessage("BS_FAILED")) );
                }
        	}
        	
        	createRestoreTask(writersRootEntry, writersFile, "", null, null).restore();
            
            // Waits until the logger has no pending tasks, so both files are on disk before
            // startRestore reads them.
            while( !restoreContext.cancelled && restoreContext.logger.getTaskCount() > 0 )
            {
                SignalGate gate = new SignalGate();
                gate.awaitSignal(500);
            }
            
            String doneMsg = this.bundle.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", m, this.bundle.getMessage("BS_COMPLETE") );
            restoreContext.ui.logInfo( doneMsg );
            restoreContext.ui.logDetail( doneMsg, "", 0 );
            
            restoredKeys.put( writersFile.getAbsolutePath(), "");
        }
		catch (Throwable e) 
		{
			// Every Throwable, including the Exception thrown above for a missing manifest, is
			// rethrown as it is.
			throw sneakyThrow( e );
		} 
    }
    
    /**
     * Same as nextClusterItem, but any resource entries it reads go into a new map that is then
     * dropped.
     */
    private BackupEntry nextItem(DownloadCommand downloadCmd, Collection restoreTargetList) throws RestoreException, InterruptedException
    {
    	return nextClusterItem( downloadCmd, restoreTargetList, new HashMap() );
    }
        
    /**
     * Returns the next VM_TYPE entry, or null once the download command is both complete and
     * paused. A null from next() makes it wait 500 ms and poll again, so it blocks until one of
     * those two things happens.
     */
    private BackupEntry nextClusterItem(DownloadCommand downloadCmd, Collection restoreTargetList, HashMap vmResources) throws RestoreException, InterruptedException
    {
        BackupEntry backupEntry;
        boolean done = false;
        do
        {
            if( done )
            {
            	break;
            }

            // While the command is not both complete and paused, entries keep being read. Once it
            // is, done is set and the next pass through the loop leaves it.
            if( !( downloadCmd.isComplete() && downloadCmd.isPaused() ) )
            {
                backupEntry = downloadCmd.next();
                if( backupEntry != null )
                {
                    // Cluster and server entries only change clusterName and are not restored as
                    // files.
                    if( "SERVER_TYPE".equals( backupEntry.getType() ) || "CLUSTER_TYPE".equals( backupEntry.getType() ) )
                    {
                    	clusterName = backupEntry.getPath();
                    } 
                    else if( MSClusterManager.isClusterResource( backupEntry.getType() ) )
                    {
                    	// The first entry seen for a path wins, and later duplicates are ignored.
                    	if( !vmResources.containsKey( backupEntry.getPath() ) )
                    	{
                    		vmResources.put( backupEntry.getPath(), backupEntry );
                    	}
                    }
                    else if( "VM_TYPE".equals( backupEntry.getType() ) )
                    {
                        return backupEntry;
                    }
                    else
                    {
                    	// Without restore targets, such as in nextItem's first call, ordinary
                    	// entries are read and dropped. With targets, only entries matched by
                    	// findMatchingTarget are restored.
                    	if( restoreTargetList != null )
                    	{
    	                    RestoreTarget restoreTarget = findMatchingTarget(restoreTargetList, backupEntry);
    	                    if( restoreTarget != null )
    	                    {
    	                        String restoreRoot = restoreTarget.getPath();
    	                        createRestoreTask(backupEntry, new File(restoreRoot), restoreTarget.getName(), null, null).restore();
    	                    }
                    	}
                    }
                } 
                else
                {
                    SignalGate gate = new SignalGate();
                    gate.awaitSignal(500);
                }
            }
            else
            {
                done = true;
            }
        } while( true );

        return null;
    } 
    
    /**
     * Reads the file tree for one path of the current backup job, with the "F" argument passed on
     * unchanged to RestoreListCmd.
     */
    protected BackupEntry loadManifest(String path) throws RestoreException, IOException, InterruptedException, ParserConfigurationException,
    		SAXException
    {
        return RestoreListCmd.getFileTreeInfo(restoreContext.context, restoreContext.backupSet, restoreContext.backupSet.getBackupJob(),
                path, "F");
    }    
    
    /**
     * Returns the first resource in the group whose type equals the given one exactly, or null.
     */
    private MSClusterManager$ClusterGroupResource findResourceByType( MSClusterManager$ClusterGroup rsgroup, String type )
    {
    	ArrayList resources = rsgroup.getClusterResource();
    	for( int i=0; i<resources.size(); i++ )
    	{
    		MSClusterManager$ClusterGroupResource resource = ( MSClusterManager$ClusterGroupResource ) resources.get(i);
    		if( resource.getType().equals( type) )
    		{
    			return resource;
    		}
    	}
    	
    	return null;
    }
    
    /**
     * Swaps every element equal to findRS for replaceRS at the same index, so the list's order and
     * size stay the same.
     */
    private void replaceResource( MSClusterManager$ClusterGroup rsGroup,  
    							MSClusterManager$ClusterGroupResource findRS,
    							MSClusterManager$ClusterGroupResource replaceRS )
    {
    	ArrayList resources = rsGroup.getClusterResource();
    	for( int i=0; i<resources.size(); i++ )
    	{
    		MSClusterManager$ClusterGroupResource resource = ( MSClusterManager$ClusterGroupResource ) resources.get( i );
    		if( resource.equals( findRS ) )
    		{
    			resources.remove(i);
    			resources.add( i, replaceRS );
    		}
    	}
    }
    
    /**
     * Loads the group's current state into vmGroup, then calls createClusterGroupResource with an
     * empty type for each of its resources. The handle is stored on the resource and the resource
     * is reloaded through it. Later steps depend on these handles through getPointer.
     */
    private void createGroupResources( long clusterHdl, long groupHdl, MSClusterManager$ClusterGroup vmGroup )
    {
        session.loadClusterGroup( groupHdl, vmGroup );
        ArrayList resources = vmGroup.getClusterResource();
        for( int i=0; i<resources.size(); i++ )
        {
            MSClusterManager$ClusterGroupResource rs = ( MSClusterManager$ClusterGroupResource ) resources.get(i);
            long rsHdl = session.createClusterGroupResource( clusterHdl, groupHdl, rs.getName(), "", restoreContext.ui );
            rs.setPointer(rsHdl);
            session.loadClusterGroupResource( clusterHdl, rsHdl, rs );
        }
    }
    
    /**
     * Returns the raw answer from the confirm dialog, which restoreFiles stores as
     * restoreContext.replaceChoice.
     */
    private int confirmReplaceVm(String vmName)
    {
        return restoreContext.showConfirmDialog( 2,
                restoreContext.messages.getMessage("VMWARE_CONFIRM_REPLACE_VM_TITLE"), "",
                restoreContext.messages.getMessage("VMWARE_CONFIRM_VM_EXIST", vmName),
                restoreContext.messages.getMessage("VMWARE_REPLACE_VM") );
    }

    /**
     * A null list gives null. Otherwise it returns the first node whose ID equals the id exactly,
     * comparing with case.
     */
    private MSVMManager.Node findNodeById(Collection vmNodeList, String id)
    {
        if( vmNodeList == null )
        {
            return null;
        }
        Iterator iter = vmNodeList.iterator();
        while( iter.hasNext() )
        {
        	MSVMManager.Node vmNode = ( MSVMManager.Node ) iter.next();
            if( vmNode.getID().equals(id) )
            {
                return vmNode;
            }
        }

        return null;
    }
    
    /**
     * An entry with an empty target path is matched by its own path against each target's name.
     * Otherwise its target path is matched against each target's path, in both cases without
     * regard to case. For example, an entry at C:\vm with no target path matches a target named
     * c:\VM.
     */
    public RestoreTarget findMatchingTarget(Collection restoreTargetList, BackupEntry entry)
    {
        String targetPath = entry.getTargetPath();
        Iterator targetIter = restoreTargetList.iterator();
        while( targetIter.hasNext() )
        {
            RestoreTarget target = (RestoreTarget) targetIter.next();
            if( "".equals(targetPath) )
            {
                if( entry.getPath().equalsIgnoreCase(target.getName()) )
                {
                    return target;
                }
            }
            else
            {
                if( targetPath.equalsIgnoreCase(target.getPath()) )
                {
                    return target;
                }
            }
        }

        return null;
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow( Throwable thrown ) throws T
    {
        // The cast to the type variable is erased, so the original throwable leaves unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(e).
        throw ( T ) thrown;
    }
}
