/*
 * File tree restorer for Exchange VSS backups. Enabling it while updated is false clears the
 * checked nodes and rebuilds the tree before the inherited enable runs. Every node it creates is a
 * JMSExchangeVSSRestoreNode that receives the current updated flag.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class JMSExchangeVSSTreeRestorer extends JFileTreeRestorer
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
			ExplorerNode2.getChecked().clear();
			updateTree();
		}
		
		// The inherited enable runs in every case, after any rebuild.
		super.setTreeEnabled(flag);
	}

	protected BackupItemNode createRestorerNode(FileEntry fd, RestoreFileSet fs, Icon icon, String text, boolean isChecked, boolean isComparable, boolean outlineRoot, boolean showArrowBox)
	{
		// Unlike the decrypter, this passes the restore set through unchanged, whatever its type.
		return new JMSExchangeVSSRestoreNode(fd, fs, icon, text, isChecked, isComparable, outlineRoot, showArrowBox, updated);
	}
}
