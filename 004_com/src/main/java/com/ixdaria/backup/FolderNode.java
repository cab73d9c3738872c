/*
 * Tree node that keeps a TreeModel2 reference, passes fixed true and false flags to the base
 * constructor, creates no children and does nothing on expand.
 */
package com.ixdaria.backup;

import javax.swing.Icon;

public class FolderNode extends BaseTreeNode
{
  private final TreeModel2 treeModel;

  public FolderNode(TreeModel2 treeModel, Object userObject, BackupSet backupSet, Icon icon, String name, boolean needContainer)
  {
    super(userObject, backupSet, icon, name, needContainer, true, false);

    this.treeModel = treeModel;
  }

  protected final BaseTreeNode createChildNode(Object userObject, boolean isContainer)
  {
    return null;
  }

  protected final void onExpand() {
  }
}
