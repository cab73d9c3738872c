/*
 * Decryption tree whose root is a server node; each backup file added becomes a child of that
 * root, labelled and iconed by its client path.
 */
package com.ixdaria.obc;

public class BackupServerTree
  extends FileTreeDecrypter {

  public BackupServerTree() {
    root = new MailUpdateEvent(null, null, FileIcons.serverIcon,
                            UIRes.res.getMessage("BACKUP_SERVER"), true, false, false);
  }

  protected final void addServerNode(BackupFile file) {
    if (root == null || file == null) {
      return;
    }

    boolean mapped = false;

    // The child is flagged as mapped only when decrypt options exist and give a non-empty base
    // path.
    if (decryptOptions != null && !"".equals(decryptOptions.getBasePath())) {
      mapped = true;
    }

    MailUpdateEvent node = new MailUpdateEvent(file,
        (DecryptSetOptions)decryptOptions,
        FileIcons.getRootIconForPath(file.getClientPath()),
        file.getClientPath(), true, mapped, true);

    node.addLazyChild();

    node.nodeKind = 1;
    root.add(node);
  }
}
