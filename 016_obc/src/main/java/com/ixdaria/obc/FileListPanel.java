/*
 * A table panel that lists files with name, size and creation-time columns, plus a static helper
 * that builds one CommandItem per file in the configured directory. initTable works on the
 * inherited contentPanel, scrollPane, table and view fields, so it runs after the superclass
 * constructor.
 */
package com.ixdaria.obc;

import java.io.File;
import java.util.Vector;

public class FileListPanel extends TablePanel
{
    /**
     * Header labels are looked up once, when the class loads.
     */
    protected static String[] columnNames = new String[] {UiStrings.resources.getString("NAME"), UiStrings.resources.getString("SIZE"), UiStrings.resources.getString("CREATION_TIME")};

    public FileListPanel()
    {
        super();
        initTable();
    }

    private final void initTable()
    {
        // The old scroll pane is removed before the field is reassigned; otherwise it would stay
        // inside contentPanel.
        contentPanel.remove(scrollPane);
        scrollPane = new TableScrollPane();
        scrollPane.setBorder(null);
        contentPanel.add(scrollPane, "Center");

        tableModel = new ColumnTableModel(columnNames);
        table.setModel(tableModel);

        table.setSorter(new TableSorter());

        table.getColumnModel().getColumn(0).setPreferredWidth(180);
        table.getColumnModel().getColumn(1).setPreferredWidth(50);
        table.getColumnModel().getColumn(2).setPreferredWidth(150);

        scrollPane.setView(view);
    }

    public static final CommandItem[] getFileEntries()
    {
        File f[] = FileLister.listFiles(PathSettings.getDirectory());

        Vector v = new Vector();
        if(f != null && f.length > 0)
        {
            for(int i = 0; i < f.length; ++i)
                v.add(new CommandItem(f[i].getPath(), FileLister.getFileInfo(f[i])));
        }

        return (CommandItem[]) v.toArray(new CommandItem[0]);
    }
}
