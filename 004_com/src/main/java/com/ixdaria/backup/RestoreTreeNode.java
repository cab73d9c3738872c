package com.ixdaria.backup;

import javax.swing.Icon;

public class RestoreTreeNode
  extends BackupSetTreeNode
{
  public RestoreTreeNode(BackupFile bf, Destination driver, String key)
  {
    // applyNodeType runs after the base constructor, so it overrides the label and icon set there.
    super(bf, driver, key);

    // attach the node specific icon to the node according to the node type
    applyNodeType(bf);
  }

  public RestoreTreeNode(BackupFile  bf
                        ,Destination driver
                        ,Icon icon
                        ,String       id
                        ,boolean      addFiles
                        ,boolean      addFolders
                        ,boolean      includeHidden
                        )
  {
    super(bf, driver, icon, id, addFiles, addFolders, includeHidden);

    // attach the node specific icon to the node according to the node type
    applyNodeType(bf);
  }

  /**
   * Sets the label and icon of the node for ShadowProtect node types.
   *
   * @param _bf                  the backup data content from which the node type
   *                             is read.
   */
  private final void applyNodeType(BackupFile _bf)
  {
    String   nt = _bf.getNodeType();
    // With no node type, the label and icon from the base constructor are kept.
    if (nt != null)
    {
      if (ShadowProtectImage.ROOT_NODE_TYPE.equals(nt))
      {
        // show the image root as a drive
        label    = new StringBuffer().append(label).append(":\\").toString();
        icon = FileIcons.rootIcon;
      }
      else if ("SHADOW_PROTECT_NODE_MACHINE".equals(nt))
      {
        icon = FileIcons.computerIcon;
      }
    }
  }

  /**
   ** Creates a child node of a restore tree node.
   **
   ** @param  bf                 the backup data content of the child node.
   **
   ** @return                    a restore tree node.
   */
  protected final BackupSetTreeNode createChildNode(BackupFile bf)
  {
    // use the display name of this node's backup file as the key
    String name = "";
    // If userObject is not a BackupFile, the child gets an empty key.
    if (userObject instanceof BackupFile)
    {
      name = ((BackupFile)userObject).getDisplayName();
    }

    return new RestoreTreeNode(bf, destination, name);
  }
}
