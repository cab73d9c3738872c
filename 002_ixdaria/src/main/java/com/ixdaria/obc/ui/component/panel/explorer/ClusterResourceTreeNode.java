/*
 * Tree node for restoring cluster resources from a backup file set. Constructors set the cluster
 * flag, then take the icon and, for VM entries, the label from the entry's extended type. populate
 * sends a VM resource container to loadVmResources. That method lists the container's children and
 * keeps only cluster resources. It marks those that a network name or virtual machine depends on,
 * sorts them with ClusterResourceSortKey and nests each dependent under its owner. Network name
 * and virtual machine nodes load nothing further, and other types use the inherited populate.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.BackupFileClusterResource;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.Icon;

/**
 * This class is created for info related to Cluster Resource Node  
 *
*/
public class ClusterResourceTreeNode extends BackupItemNode {
	
	/**
	  * Constructor
	  * @param fd The file entry of the node
	  * @param rs The file set
	  * @param nodeName Name of entry
	  * @param cluster Whether it belongs to cluster
	  */
	public ClusterResourceTreeNode(FileEntry fd, RestoreFileSet rs, String nodeName, boolean cluster) 
	{
		super(fd, rs, nodeName);
		// createChildNode passes clusterMode on, so every child built from this node inherits it.
		clusterMode = cluster;
		applyExtInfo(fd);
	}
	
	public ClusterResourceTreeNode(FileEntry fd, RestoreFileSet rs, Icon inIcon, String nodeName, 
			boolean filesLoaded, boolean firstPage, boolean activateLeaf, boolean leafEnabled, boolean cluster) 
	{
		super(fd, rs, inIcon, nodeName, filesLoaded, firstPage, activateLeaf, leafEnabled);
		clusterMode = cluster;
		applyExtInfo(fd);
	}
	
	private void applyExtInfo(FileEntry fe) 
	{
		if (fe == null) return;
		String type = fe.getExtType();
		if (type != null) {
			// An empty backup type is used when no job handler is set.
			Icon i = JMSVMTreeRestorer.getIcon(type, jobHandler != null ? jobHandler.getBackupType() : "", fe.getFullPath());
			// A null icon from the lookup keeps the icon the superclass constructor set.
			icon = i != null ? i : icon;
			// VM entries show the value of getExMailId as their label in place of the node name.
			if ("VM_TYPE".equals(type)) {
				text = fe.getExMailId();
			}
		}		
	}
	
	protected BackupItemNode createChildNode(FileEntry fd)
	{
		String path = "";
		if(userObject instanceof FileEntry){
			path = ((FileEntry)userObject).getFullPath();
		}
		// The parent's full path is passed as the child's node name; it stays empty when the user
		// object is not a FileEntry.
		ClusterResourceTreeNode vtn = new ClusterResourceTreeNode(fd, jobHandler, path, clusterMode);
		// In cluster mode only VM, server and cluster entries stay visible; outside it, visibility
		// is left as the constructor set it.
		if (clusterMode) {
			String type = (fd != null) ? fd.getExtType() : "";
			vtn.visible = "VM_TYPE".equals(type) || 
							"SERVER_TYPE".equals(type) ||
							"CLUSTER_TYPE".equals(type);
		}		
		return vtn;			
	}
	
	protected void loadVmResources()
	{
		String type = userObject instanceof FileEntry ? ((FileEntry)userObject).getExtType() : "";
		if (!"VM_RESOURCE_TYPE".equals(type)) return;
		
		// first loads the resource list information
		Collection c = listChildrenOf((FileEntry)userObject);

		if (c != null && c.size() > 0) {
			Iterator i = c.iterator();
			
			Hashtable ht = new Hashtable();
	    	while (i.hasNext()) {
	    		Object o = i.next();
	    		if (!(o instanceof BackupFileClusterResource)) continue;
	    		BackupFileClusterResource item = (BackupFileClusterResource)o;
	    		
	    		// Keyed by name, so a later resource with a duplicate name replaces the earlier
	    		// one.
	    		ht.put(item.getName(), new ClusterResourceSortKey(item));
	    	}
	    	
	    	// First pass: every resource that a network name or virtual machine depends on is
	    	// marked; dependency names missing from the table are ignored.
	    	Enumeration elements = ht.elements();
	    	while (elements.hasMoreElements()) {
	    		ClusterResourceSortKey v = (ClusterResourceSortKey)elements.nextElement();
	    		BackupFileClusterResource vr = v.getResource();
	    		String srt = vr.getExtType();
	    		if (!"Network Name".equals(srt) &&
	    			!"Virtual Machine".equals(srt)) continue;
	    		
	    		ArrayList dps = vr.getDependencies();
	    		for (int j = 0; j < dps.size(); j++) {
	    			String dp = (String)dps.get(j);
	    			ClusterResourceSortKey v1 = (ClusterResourceSortKey)ht.get(dp);
	    			if (v1 != null) v1.setMarked(true);
	    		}
	    	}
	    	
	    	ArrayList crs = new ArrayList(ht.values());
	    	Object[] crs_array = crs.toArray();
	    	// Sorting uses the type-digit keys, so network names come out before the resource
	    	// types that follow them in the prefix order.
	    	Arrays.sort(crs_array);
		
	    	for (int k = 0; k < crs_array.length; k++) {
	    		ClusterResourceSortKey v =  (ClusterResourceSortKey)crs_array[k];
	    		BackupFileClusterResource r = v.getResource();
	    		String t = r.getExtType();
	    		ClusterResourceSortKey sk = (ClusterResourceSortKey)ht.get(r.getName());
	    		// these dependent resources are shown under their network name or VM resource instead
	    		if (sk.isMarked() && 
	    			("Virtual Machine Configuration".equals(t) || 
	    				"IP Address".equals(t) ||
	    				"IPv6 Address".equals(t) ||
	    				"IPv6 Tunnel Address".equals(t))) continue;
	    		
	    		// Top-level resources are parented to this container's entry; dependents are
	    		// reparented to their owner further down.
	    		r.setBfParent((FileEntry)userObject);
	    		BackupItemNode vrn = createChildNode(r);
	    		add(vrn);
	    			    		 
	    		// Each owner gets all its found dependencies as children. Only marked address and
	    		// VM configuration resources are left out of the top level, so a marked disk, for
	    		// example, appears both at the top level and under its owner.
	    		if ("Network Name".equals(t) ||
	    			"Virtual Machine".equals(t)) {
	    			ArrayList dps = r.getDependencies();
	    			for (int j = 0; j < dps.size(); j++) {
	    				String dp = (String)dps.get(j);
	    				ClusterResourceSortKey sk1 = (ClusterResourceSortKey)ht.get(dp);
	    				if (sk1 != null) {
	    					BackupFileClusterResource r1 = sk1.getResource();
	    					r1.setBfParent(r);
	    					vrn.add(createChildNode(r1));
	    				}
	    			}
	    			// populate also returns early for these two types, so no further children are
	    			// loaded under an owner.
	    			vrn.expandable = false;
	    		}
	    	}
		}
	}
	
	
	protected void populate()
	{
		String type = userObject instanceof FileEntry ? ((FileEntry)userObject).getExtType() : "";
		// VM resource containers build their children only from dependency data; the inherited
		// populate is not run for them.
		if ("VM_RESOURCE_TYPE".equals(type)) {
			// loads dependency information
			loadVmResources();
			return;
		} else if ("Network Name".equals(type) ||
			"Virtual Machine".equals(type)) return; 
		super.populate();
	}
}
