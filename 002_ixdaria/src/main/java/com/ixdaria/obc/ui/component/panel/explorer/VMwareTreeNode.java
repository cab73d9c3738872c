package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.FileEntry;

import javax.swing.Icon;

/**
 * This class is created for info related to VMWare Tree Node
 * 
 *
*/

public class VMwareTreeNode extends BackupTreeNode
{
	/**
	 * Constructor
	 * @param fd The file entry of the node
	 * @param bs A BackupSet2
	 * @param nodeName Name of entry
	 * @param cluster Whether it belongs to cluster
	 */
	public VMwareTreeNode(FileEntry fd, BackupSet2 bs, String nodeName, boolean cluster) 
	{
		super(fd, bs, nodeName);
		clusterMode = cluster;
		applyExtInfo(fd);
	}
	
	public VMwareTreeNode(FileEntry fd, BackupSet2 bs, Icon inIcon, String nodeName, 
			boolean filesLoaded, boolean firstPage, boolean activateLeaf, boolean leafEnabled, boolean cluster) 
	{
		super(fd, bs, inIcon, nodeName, filesLoaded, firstPage, activateLeaf, leafEnabled);
		clusterMode = cluster;
		applyExtInfo(fd);		
	}
	
	private void applyExtInfo(FileEntry fe) 
	{
		// Once children are loaded the icon and visibility are left as they are. Types not listed
		// keep the icon given to the constructor.
		if (childrenAdded) return;
		if (fe == null) return;
		String type = fe.getExtType();
		if ("HYPERVISOR_NODE".equals(type))
			icon = JVMwareTreeDecrypter.serverIcon;
		else if ("VMFOLDER_NODE".equals(type))
			icon = JVMwareTreeDecrypter.vmIcon;
		else if ("VMFILE_NODE".equals(type)) {
			icon = IconFactory.FILE_ICON;
			// Files are hidden in cluster mode.
			visible = !clusterMode;
		}
	}
	
	protected BackupItemNode createChildNode(FileEntry fd)
	{
		String path = "";
		if(userObject instanceof FileEntry){
			path = ((FileEntry)userObject).getFullPath();
		}
		// The child inherits cluster mode and is named with this node's full path, or "" when the
		// user object is not a FileEntry.
		return new VMwareTreeNode(fd, (BackupSet2)jobHandler, path, clusterMode);
	}	
}
