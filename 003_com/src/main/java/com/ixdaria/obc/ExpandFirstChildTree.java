/*
 * A file tree that, on each selection change, moves the selection down to the first child of the
 * chosen node, and that builds its nodes as MachineTreeNode instances.
 */
package com.ixdaria.obc;

import javax.swing.Icon;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ExpandFirstChildTree extends FileTreeDecrypter {
  protected final void onSelectionChanged() {
    super.onSelectionChanged();

    Object lastPathComponent = tree.getSelectionPath().getLastPathComponent();

    // A selection that is not a FileTreeNode is kept as chosen.
    if (!(lastPathComponent instanceof FileTreeNode))
      return;

    final FileTreeNode node = (FileTreeNode)lastPathComponent;

    if (node != null && node.getChildCount() > 0) {
      final TreeNode firstChild = node.getChildAt(0);

      // Only a FileTreeNode child replaces the selection; the superclass handling has already run
      // for the parent.
      if (firstChild != null && firstChild instanceof FileTreeNode)
        tree.setSelectionPath(new TreePath(((FileTreeNode)firstChild).getPath()));
    }
  }
  
  // creates a MachineTreeNode, passing the options on only when they are DecryptSetOptions
  protected final FileTreeNode3 createNode(BackupFile file, CopyConfig options, Icon icon, String text, boolean expanded, boolean normal, boolean isroot, boolean available) {
  	// Options of any other type are dropped and null is passed instead.
  	return new MachineTreeNode(file, 
  			options instanceof DecryptSetOptions ? (DecryptSetOptions)options : null, 
  					icon, text, expanded, normal, isroot, available);
  }
}
