/*
 * Browser panel that adds a Search entry to the inherited popup menu and opens a SearchDialog for
 * the chosen node. The search is scoped to the current set, held as a CopyConfig. setBackupSet
 * builds that CopyConfig from the backup set's name, id, server address and options. setSearchText
 * rebuilds it from the current options with a new base path, then refreshes the tree.
 */
package com.ixdaria.obc;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;

public abstract class SearchableBrowser extends BasePanel
{
  public SearchableBrowser()
  {
    try
    {
      // A failure while adding the menu item is printed and ignored, so the panel is still built
      // without the search entry.
      initSearchMenu();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private final void initSearchMenu()
  {
    // Style 0 is Font.PLAIN.
    searchItem.setFont(new Font("Dialog", 0, 12));
    popupMenu.addSeparator();
    popupMenu.add(searchItem);
    searchItem.addActionListener(new ActionForwarder(this));
  }

  protected void showDetails(FileTreeNode node)
  {
    String path = "";
    Object userObject = node.getUserObject();
    if ((userObject instanceof BackupFile)) {
      // Only a BackupFile node supplies a start path; any other node opens the dialog with an
      // empty path.
      path = ((BackupFile)userObject).getClientPath();
    }
    Container topLevelAncestor = getTopLevelAncestor();
    // The dialog's owner is the enclosing Dialog or Frame. With neither, no dialog opens, but the
    // node is still refreshed.
    if ((topLevelAncestor instanceof Dialog)) {
      new SearchDialog((Dialog)topLevelAncestor, getCurrentSet(), path).setVisible(true);
    } else if ((topLevelAncestor instanceof Frame)) {
      new SearchDialog((Frame)topLevelAncestor, getCurrentSet(), path).setVisible(true);
    }
    refreshNode(node);
  }

  protected final void preparePopup(MouseEvent event, FileTreeNode node)
  {
    super.preparePopup(event, node);
    String type = currentSet == null ? "FILE" : currentSet.getType();
    // Search is enabled only for nodes with children, and never for sets of type Microsoft
    // Exchange Mail (MAPI). With no current set, the type counts as FILE.
    searchItem.setEnabled((node.hasChildren()) && (!"Microsoft Exchange Mail (MAPI)".equals(type)));
  }

  public final CopyConfig getCurrentSet()
  {
    return currentSet;
  }

  public void setBackupSet(BackupSet backupSet)
  {
    if (backupSet == null)
    {
      // Clearing the config here makes any later setSearchText call return without effect.
      currentSet = null;
      return;
    }
    ServerInfo3 serverInfo = new ServerInfo3(backupSet.getName(), "", backupSet.getId(), backupSet.getServerAddress(), backupSet.getServerOptions());
    currentSet = new CopyConfig(ServerMode.getBackupContext(), serverInfo);
  }

  public void setSearchText(String text)
  {
    if ((currentSet == null) || (text == null)) {
      return;
    }
    // A new CopyConfig is built from the current options rather than changing the old one. The
    // base path is then applied and the whole tree reloaded.
    currentSet = new CopyConfig(ServerMode.getBackupContext(), currentSet.getOptions());
    currentSet.setBasePath(text);
    refreshTree();
  }

  public void setSearchable(boolean searchable)
  {
    this.searchable = searchable;
  }

  protected CopyConfig currentSet = null;
  protected boolean searchable = true;
  JMenuItem searchItem = new JMenuItem(UIRes.res.getMessage("SEARCH"));
}
