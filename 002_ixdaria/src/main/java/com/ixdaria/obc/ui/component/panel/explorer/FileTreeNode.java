/*
 * Backup tree node over a BackupSet2 file entry, with the same icon, label and cluster-visibility
 * rules as the cluster resource node. Children are only created when the job handler is a
 * BackupSet2.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.FileEntry;

import javax.swing.Icon;

public class FileTreeNode extends BackupTreeNode 
{	
	public FileTreeNode(FileEntry fth, BackupSet2 bs, String name, boolean cluster) 
	{
		super(fth, bs, name);
		clusterMode = cluster;
		applyExtInfo(fth);
	}
	
	public FileTreeNode(FileEntry fd, BackupSet2 bs, Icon icon, String nodeName, boolean fileLoaded,
						boolean ff, boolean activatedLeaf, boolean leafEnabled, boolean cluster)	
	{
		super(fd, bs, icon, nodeName, fileLoaded, ff, activatedLeaf, leafEnabled);
		clusterMode = cluster;
		applyExtInfo(fd);
	}
	
	private void applyExtInfo(FileEntry fe) 
	{
		if (fe == null) return;
		String type = fe.getExtType();
		if (type != null) {
			Icon i = JMSVMTreeRestorer.getIcon(type, jobHandler != null ? jobHandler.getBackupType() : "", fe.getFullPath());
			// A null icon from the lookup keeps the one the superclass constructor set.
			icon = i != null ? i : icon;
			if ("VM_TYPE".equals(type)) {
				text = fe.getExMailId();
			}
		}		
	}
	
	protected BackupItemNode createChildNode(FileEntry fd)
	{
		String path = "";
		// Returns null in place of a child when the job handler is not a BackupSet2, so callers
		// must handle a null node.
		if(!(jobHandler instanceof BackupSet2)) return null;
		if(userObject instanceof FileEntry){
			path = ((FileEntry)userObject).getFullPath();
		}
		FileTreeNode ftd = new FileTreeNode(fd, (BackupSet2)jobHandler, path, clusterMode);
		if (clusterMode) {
			String type = (fd != null) ? fd.getExtType() : "";
			// In cluster mode only VM, server and cluster entries are shown.
			ftd.visible = "VM_TYPE".equals(type) || "SERVER_TYPE".equals(type) || "CLUSTER_TYPE".equals(type);
		}
		return ftd;	
	}

}
