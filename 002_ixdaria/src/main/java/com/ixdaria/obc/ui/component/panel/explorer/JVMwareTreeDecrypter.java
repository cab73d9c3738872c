/*
 * Decrypter tree for VMware backups that builds VMwareTreeNode nodes and holds the server and VM
 * icons, loaded once from classpath images. Enabling the tree before it has been updated first
 * clears the shared set of checked nodes and rebuilds the tree.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.encryptedio.VmHostConstants;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class JVMwareTreeDecrypter extends JFileTreeDecrypter implements VmHostConstants
{

	protected static final Icon serverIcon;

	protected static final Icon vmIcon;

	public void setTreeEnabled(boolean b)
	{
		// clear the checked nodes and reload the tree
		if(b && !updated)
		{
			ExplorerNode2.getChecked().clear();
			updateTree();
		}
		super.setTreeEnabled(b);
	}

	/**
	 * The restore set is passed on only when it is a BackupSet2, and as null otherwise; the
	 * current updated flag goes along.
	 */
	protected BackupItemNode createRestorerNode(FileEntry fileEntry, RestoreFileSet restoreSet, Icon icon, String name, boolean checked, boolean visible, boolean leafEnabled, boolean enabled)
	{
		return new VMwareTreeNode(fileEntry, restoreSet instanceof BackupSet2 ? (BackupSet2)restoreSet : null, icon, name, checked, visible, leafEnabled, enabled, updated);
	}

	// static icons for VMware server and VM nodes
	static
	{
		// Both icons resolve the class once through loadTreeClass and cache it in treeClass; that
		// field has no initializer, so the value set here survives its later declaration.
		serverIcon = new ImageIcon((JVMwareTreeDecrypter.treeClass == null ? (JVMwareTreeDecrypter.treeClass = loadTreeClass("com.ixdaria.obc.ui.component.panel.explorer.JVMwareTreeExplorer")) : JVMwareTreeDecrypter.treeClass).getResource("/images/node_vmware_svr.gif"));
		vmIcon = new ImageIcon((JVMwareTreeDecrypter.treeClass == null ? (JVMwareTreeDecrypter.treeClass = loadTreeClass("com.ixdaria.obc.ui.component.panel.explorer.JVMwareTreeExplorer")) : JVMwareTreeDecrypter.treeClass).getResource("/images/node_vmware_vm.gif"));
	}

	static Class treeClass;

	static Class loadTreeClass(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch(ClassNotFoundException classnotfoundexception)
		{
			// Turns the checked exception into an Error that keeps the cause, so it can leave the
			// static initializer.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(classnotfoundexception);
		}
	}

}
