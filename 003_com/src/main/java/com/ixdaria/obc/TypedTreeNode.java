/*
 * Directory tree node that adjusts its label and icon to its file's entry type after the base
 * constructor runs, and builds children of the same type with the parent's client path as their
 * base.
 */
package com.ixdaria.obc;

import javax.swing.Icon;

/**
  Tree node whose label and icon depend on the type of its file.
*/

public class TypedTreeNode
  extends DirectoryTreeNode {
  /**
     Create node with file object
  */

  public TypedTreeNode(BackupFile file, DecryptSetOptions options, String entryPath) {
    super(file, options, entryPath);
    // Runs after super, so the label and icon set by the base class can be overridden.
    initType(file);
  }

  public TypedTreeNode(BackupFile file, DecryptSetOptions options, Icon icon, String displayName, boolean labeledInPath,
                       boolean cascadePath, boolean entryPath, boolean displayFullPath) {
    super(file, options, icon, displayName, labeledInPath, cascadePath, entryPath, displayFullPath);
    initType(file);
  }

  private final void initType(BackupFile file) {
    if (file == null) {
      return;
    }

    String etype = file.getEtype();
    if (etype != null) {
      // For the type equal to BareMetalPaths.FORMAT_VERSION, the label gets ":\" appended, so "C"
      // becomes "C:\", and the icon becomes the root icon.
      if (BareMetalPaths.FORMAT_VERSION.equals(etype)) {
        label = new StringBuffer().append(label).append(":\\").toString();
        icon = FileIcons.rootIcon;
      }
      else if ("SHADOW_PROTECT_NODE_MACHINE".equals(etype)) {
        icon = FileIcons.computerIcon;

      }
    }
  }

  /**
     Customize node creation
  */

  protected final FileTreeNode3 createNode(BackupFile file) {
    String base = "";
    // No child is built unless the options are DecryptSetOptions.
    if (! (options instanceof DecryptSetOptions)) {
      return null;
    }

    if (userObject instanceof BackupFile) {
      BackupFile parentNode = (BackupFile) userObject;
      // Children take the parent file's client path as their base; otherwise the base stays empty.
      base = parentNode.getClientPath();
    }

    return new TypedTreeNode(file, (DecryptSetOptions) options, base);
  }
}
