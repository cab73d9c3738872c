/*
 * Browser panel for mail folders. The constructor swaps the inherited folder tree for an
 * ExchangeTree over MailStore.open() and sets up a table model using the shared column headers.
 * setCurrentNode then relabels the first and third columns to suit the type of the selected node.
 * If opening the store fails, the panel shows the error, empties itself and skips the table setup.
 */
package com.ixdaria.obc;

import java.awt.Dialog;
import java.util.Locale;

public class MailTablePanel extends ItemBrowserPanel
{
  public MailTablePanel(Dialog dialog)
  {
    try
    {
      // The old tree is removed first so that the Center slot of leftPanel holds only the new
      // ExchangeTree.
      leftPanel.remove(folderTree);
      folderTree = new ExchangeTree(MailStore.open());
      leftPanel.add(folderTree, "Center");
    }
    catch (Exception e)
    {
      ActionHandler4.showInfoDialog(dialog, e.getMessage());
      // After this early return, tableModel stays unset and no node listener is registered, so the
      // panel stays blank.
      removeAll();
      setOpaque(false);
      return;
    }
    tableModel = new VectorTableModel(columnHeaders);
    table.setModel(tableModel);
    table.setRenderer(new CellRenderer());
    // Registered last, so node events arrive only after the table model and renderer are in place.
    folderTree.addNodeListener(new ForwardingListener(this));
  }

  protected final void setCurrentNode(FileTreeNode node)
  {
    super.setCurrentNode(node);
    if (!(node instanceof MapiNodeTreeNode)) {
      return;
    }
    MapiNodeTreeNode mapiNode = (MapiNodeTreeNode)node;
    // Only columns 0 and 2 change label; columns 1 and 3 keep theirs. The header is repainted so
    // the new text shows at once.
    if ((mapiNode.type == 52) || (mapiNode.type == 57) || (mapiNode.type == 58))
    {
      columnHeaders[0] = UIRes.res.getMessage("TO");
      columnHeaders[2] = UIRes.res.getMessage("SENT");
      table.getColumnModel().getColumn(0).setHeaderValue(columnHeaders[0]);
      table.getColumnModel().getColumn(2).setHeaderValue(columnHeaders[2]);
      table.getTableHeader().repaint();
    }
    else if ((mapiNode.type == 53) || (mapiNode.type == 55))
    {
      columnHeaders[0] = UIRes.res.getMessage("FROM");
      columnHeaders[2] = UIRes.res.getMessage("RECEIVED");
      table.getColumnModel().getColumn(0).setHeaderValue(columnHeaders[0]);
      table.getColumnModel().getColumn(2).setHeaderValue(columnHeaders[2]);
      table.getTableHeader().repaint();
    }
    else
    {
      columnHeaders[0] = UIRes.res.getMessage("FROM_TO");
      columnHeaders[2] = UIRes.res.getMessage("RECEIVED_SENT");
      table.getColumnModel().getColumn(0).setHeaderValue(columnHeaders[0]);
      table.getColumnModel().getColumn(2).setHeaderValue(columnHeaders[2]);
      table.getTableHeader().repaint();
    }
  }

  protected static final Locale LOCALE = Locale.ENGLISH;
  /**
   * Static, so every MailTablePanel shares one array, and a relabel in one panel changes the
   * headers that later panels start with.
   */
  protected static String[] columnHeaders = { UIRes.res.getMessage("FROM_TO"), UIRes.res.getMessage("SUBJECT"), UIRes.res.getMessage("RECEIVED_SENT"), UIRes.res.getMessage("SIZE") };
}
