/*
 * Tree node over a MAPI mailbox path that lists its entries lazily through the ExchangeTree's
 * backupManager. Entries are split into folder nodes, added as tree children, and message nodes,
 * handed out in pages. loadFiles fills and sorts both arrays once and records success in
 * filesListed; populateChildren, getFileCount and collectFiles all go through it. Each child is
 * built by createChild, with its icon and type code taken from ExchangeTree and the code depending
 * on the parent's type.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.microsoft.MAPINodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.Icon;

class MapiNodeTreeNode extends FileTreeNode
{
  public MapiNodeTreeNode(ExchangeTree tree, Object nodeObject, BackupSet backupSet, Icon icon, String label, byte nodeType, boolean isDirectory, boolean checkable, boolean visible)
  {
    super(nodeObject, backupSet, icon, label, isDirectory, checkable, visible);
    this.tree = tree;
    // type is reset to 0 and then set to nodeType, so the passed type is the one that remains.
    type = 0;
    dirNodes = null;
    fileNodes = null;
    type = nodeType;
  }

  public MapiNodeTreeNode(ExchangeTree tree)
  {
    this.tree = tree;
    type = 0;
    dirNodes = null;
    fileNodes = null;
  }

  public final String getFilePath()
  {
    if (!(userObject instanceof MAPINodes.MAPINode)) {
      return "";
    }
    return ((MAPINodes.MAPINode)userObject).getPath();
  }

  public final void setShown(boolean shown)
  {
    // loadChildren runs with loaded set to shown, and afterwards the earlier value is put back,
    // whatever loadChildren did to it.
    boolean previous = loaded;
    if (previous != shown)
    {
      loaded = shown;
    }
    loadChildren();
    loaded = previous;
  }

  protected final void populateChildren()
  {
    // Only folder entries become tree children here; messages are reached through collectFiles.
    loadFiles();
    if (dirNodes == null) {
      return;
    }
    for (int i = 0; i < dirNodes.length; i++) {
      add(createChild(dirNodes[i], true));
    }
  }

  public final int getFileCount()
  {
    loadFiles();
    if (fileNodes == null) {
      return 0;
    }
    return fileNodes.length;
  }

  /**
   * Synchronized, so concurrent callers list the path once. filesListed is set only after a
   * successful, non-empty listing, so a failed or empty listing is retried on the next call.
   */
  protected final synchronized void loadFiles()
  {
    if (filesListed) {
      return;
    }
    MAPINodes nodes = null;
    try
    {
      nodes = tree.backupManager.list(getFilePath());
    }
    catch (Exception e)
    {
      // A listing error is swallowed, which leaves both arrays unchanged and the node showing no
      // new entries.
      return;
    }
    if ((nodes == null) || (nodes.size() <= 0)) {
      return;
    }
    Object[] items = nodes.toArray();
    if (items == null) {
      return;
    }
    ArrayList dirs = new ArrayList();
    ArrayList files = new ArrayList();
    // Entries that are not MAPINode instances are dropped.
    for (int i = 0; i < items.length; i++) {
      if ((items[i] instanceof MAPINodes.MAPINode))
      {
        MAPINodes.MAPINode node = (MAPINodes.MAPINode)items[i];
        if (node.isDir()) {
          dirs.add(node);
        } else {
          files.add(node);
        }
      }
    }
    // toArray with a typed empty array returns a non-null array, which may have length 0.
    dirNodes = ((MAPINodes.MAPINode[])dirs.toArray(new MAPINodes.MAPINode[0]));
    fileNodes = ((MAPINodes.MAPINode[])files.toArray(new MAPINodes.MAPINode[0]));
    if ((dirNodes != null) && (dirNodes.length > 0)) {
      sortDirNodes(dirNodes);
    }
    if ((fileNodes != null) && (fileNodes.length > 0)) {
      // Node types 52, 57 and 58 sort messages with MailSendDateComparator; every other type uses
      // MailDateComparator.
      if ((type == 52) || (type == 57) || (type == 58)) {
        sortFileNodesDesc(fileNodes);
      } else {
        sortFileNodes(fileNodes);
      }
    }
    filesListed = true;
  }

  public final int collectChildren(Collection collection, int start, int count)
  {
    // Returns -1 for invalid arguments, which is distinct from a valid call on an empty folder,
    // which returns 0.
    if ((collection == null) || (start < 0) || (count <= 0)) {
      return -1;
    }
    loadChildren();
    return collectFiles(collection, start, count);
  }

  protected final int collectFiles(Collection collection, int start, int count)
  {
    // Returns the total message count, not the number added, so callers can page. For example,
    // with 10 messages, start 8 and count 5, entries 8 and 9 are added and 10 is returned.
    int total = getFileCount();
    int added = 0;
    // getFileCount returns 0 when fileNodes is null, so the loop never indexes a missing array.
    for (int index = start; (index < total) && (added < count); index++)
    {
      collection.add(createChild(fileNodes[index], false));
      added++;
    }
    return total;
  }

  protected final String getNodeLabel(MAPINodes.MAPINode node)
  {
    if (node == null) {
      return "";
    }
    String name = node.getDisplayName();
    // Any ExchangeTree.separator in a display name is replaced by a backslash for the label.
    if ((name != null) && (name.indexOf(ExchangeTree.separator) != -1)) {
      name = StringUtil.replace(name, ExchangeTree.separator, "\\");
    }
    return name;
  }

  protected final void sortDirNodes(Object[] nodes)
  {
    Arrays.sort(nodes, new NodeNameComparator2(this));
  }

  protected final void sortFileNodesDesc(Object[] nodes)
  {
    Arrays.sort(nodes, new MailSendDateComparator(this));
  }

  protected final void sortFileNodes(Object[] nodes)
  {
    Arrays.sort(nodes, new MailDateComparator(this));
  }

  protected final FileTreeNode createChild(Object nodeObject, boolean isDirectory)
  {
    if (!(nodeObject instanceof MAPINodes.MAPINode)) {
      // An object that is not a MAPINode yields a bare node with only the tree set.
      return new MapiNodeTreeNode(tree);
    }
    MAPINodes.MAPINode node = (MAPINodes.MAPINode)nodeObject;
    String subject = "";
    if ((node instanceof MAPINodes.MAPIMailNode)) {
      subject = ((MAPINodes.MAPIMailNode)node).getSubject();
    }
    String mapiType = node.getType();
    // The parent's type goes into getNodeTypeCode, so a child's code can depend on the folder it
    // sits in. fileFilter is passed in the constructor's backup set position.
    return new MapiNodeTreeNode(tree, node, fileFilter, ExchangeTree.getIcon(isDirectory, mapiType, subject), getNodeLabel(node), ExchangeTree.getNodeTypeCode(mapiType, isDirectory, type), isDirectory, true, true);
  }

  protected byte type;
  protected MAPINodes.MAPINode[] dirNodes;
  protected MAPINodes.MAPINode[] fileNodes;
  private final ExchangeTree tree;
}
