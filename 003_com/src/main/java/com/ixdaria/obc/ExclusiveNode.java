/*
 * Tree node for the database tree panel that never gets children: populateChildren does nothing
 * and createChild returns null.
 */
package com.ixdaria.obc;

import javax.swing.Icon;

public class ExclusiveNode
  extends FileTreeNode {
  private final MySqlDatabaseTreePanel owner;

  public ExclusiveNode(MySqlDatabaseTreePanel owner, Object hierarchy, BackupSet bset, Icon icon, String displayName,
                       boolean labelInPath) {
    super(hierarchy, bset, icon, displayName, labelInPath, true, false);
    this.owner = owner;
  }

  protected final void populateChildren() {
  }

  protected final FileTreeNode createChild(Object nodeObj, boolean labelInPath) {
    return null;
  }
}
