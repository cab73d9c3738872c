/*
 * Sets up a report table whose five columns reuse the file-table column names. It swaps in a
 * borderless report scroll pane, installs a report cell renderer and fixes the preferred column
 * widths.
 */
package com.ixdaria.backup;

public class ConfigTablePanel extends ReportTablePanel
{
  public ConfigTablePanel()
  {
    initTable();
  }

  protected final void initTable()
  {
    // The inherited scroll pane is removed before its replacement is added, so the center region
    // of contentPanel holds only one scroll pane.
    contentPanel.remove(scrollPane);
    scrollPane = new ReportScrollPane();
    scrollPane.setBorder(null);
    contentPanel.add(scrollPane, "Center");

    tableModel = new ReportTableModel(FileTablePanel.columnNames);
    table.setModel(this.tableModel);
    table.setReportRenderer(new ReportCellRenderer());

    // Indexes 0 to 4 are addressed directly, so FileTablePanel.columnNames must supply at least
    // five names or getColumn throws.
    table.getColumnModel().getColumn(0).setPreferredWidth(180);
    table.getColumnModel().getColumn(1).setPreferredWidth(50);
    table.getColumnModel().getColumn(2).setPreferredWidth(50);
    table.getColumnModel().getColumn(3).setPreferredWidth(50);
    table.getColumnModel().getColumn(4).setPreferredWidth(150);
    scrollPane.setView(viewComponent);
  }
}
