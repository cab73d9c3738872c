/*
 * Lists local file-system roots in a tree paired with a three-column table of name, size and
 * creation time. The constructor lets the parent build its layout first, then setupTable swaps in
 * a new tree view and table model, and listLocalFiles turns the filtered system roots into
 * selectable entries.
 */
package com.ixdaria.backup;

import java.io.File;
import java.util.Vector;

public class LocalFileListPanel extends RestoreFilterPanel
{
   /**
    * Resolved once at class loading; the three labels must line up with the widths set for columns
    * 0 to 2 in setupTable.
    */
   protected static String[] columnNames = {Messages.UI.getMessage("NAME"), Messages.UI.getMessage("SIZE"), Messages.UI.getMessage("CREATION_TIME")};

   public LocalFileListPanel()
   {
      super();
      setupTable();
   }

   private final void setupTable()
   {
      // The parent's tree is removed from the layout before its replacement is added at Center, so
      // only one tree occupies that position.
      contentPanel.remove(treeView);
      treeView = new SelectFirstChildTreeView();

      treeView.setBorder(null);
      contentPanel.add(treeView, "Center");
      tableModel = new ListTableModel(columnNames);
      table.setModel(tableModel);
      table.setTableSorter(new TableSorter());

      table.getColumnModel().getColumn(0).setPreferredWidth(180);
      table.getColumnModel().getColumn(1).setPreferredWidth(50);
      table.getColumnModel().getColumn(2).setPreferredWidth(150);

      treeView.setListView(listView);
   }

   public static final ScheduleTypeItem[] listLocalFiles()
   {
      File[] roots = FileIcons.filterByType (DriveTree.getSystemRoots());
      Vector list = new Vector();
      if (roots != null && roots.length>0)
      {
         for (int i=0; i<roots.length; i++)
         {
            list.add(new ScheduleTypeItem(roots[i].getPath(), FileIcons.getDisplayName(roots[i])));
         }
      }
      // Yields an empty array, not null, when no roots exist or all are filtered out.
      return (ScheduleTypeItem[])list.toArray(new ScheduleTypeItem[0]);
   }
}
