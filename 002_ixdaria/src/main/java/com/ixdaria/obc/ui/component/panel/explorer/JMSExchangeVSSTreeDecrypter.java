/*
 * File tree decrypter for Exchange VSS backups. Enabling it while updated is false rebuilds the
 * tree first, and each node it creates is a JMSExchangeVSSDecryptNode that receives the current
 * updated flag.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class JMSExchangeVSSTreeDecrypter extends JFileTreeDecrypter
{	
	protected static final Icon ServersIcon = new ImageIcon(JMSExchangeTreeExplorer.class.getResource("/images/node_ex_svrs.gif"));
    protected static final Icon ServerIcon = new ImageIcon(JMSExchangeTreeExplorer.class.getResource("/images/node_ex_svr.gif"));
    protected static final Icon StorageGroupIcon = new ImageIcon(JMSExchangeTreeExplorer.class.getResource("/images/node_ex_sg.gif"));
	protected static final Icon EndPointAnnotationIcon = new ImageIcon(JMSExchangeTreeExplorer.class.getResource("/images/node_ex_epa.gif"));
	protected static final Icon DatabaseIcon = new ImageIcon(JMSExchangeTreeExplorer.class.getResource("/images/node_ex_db.gif"));
	
	public void setTreeEnabled(boolean flag)
	{
		// clear cached nodes and rebuild the tree before activating
		if(flag && !updated)
		{
			// getChecked is reached through the class, not this instance, so clearing it here
			// drops check marks left from before the rebuild.
			ExplorerNode2.getChecked().clear();
			updateTree();
		}
		
		super.setTreeEnabled(flag);
  }
	
	protected BackupItemNode createRestorerNode(FileEntry fd, RestoreFileSet fs, Icon icon, String text, boolean checked, boolean comparable, boolean showChkBox,boolean showArrowBox)
	{
		// A restore set that is not a BackupSet2 reaches the node as null.
		return new JMSExchangeVSSDecryptNode(fd, fs instanceof BackupSet2 ? (BackupSet2)fs : null, icon, text, checked, comparable, showChkBox, showArrowBox, updated);
	}
}
