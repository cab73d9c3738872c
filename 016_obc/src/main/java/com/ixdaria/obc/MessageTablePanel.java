/*
 * Shows a mail message table whose first and third column headers follow the mail node being
 * displayed. After the base update, a MailTreeNode's backupType selects TO and SENT (52, 57, 58),
 * FROM and RECEIVED (53, 55), or the combined default labels for any other value. Labels are
 * written into the shared headerNames array and onto the table's column model, and the header is
 * then repainted.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.util.Locale;

public class MessageTablePanel extends BrowseTablePanel
{
    protected final static Locale locale = Locale.ENGLISH;
    /**
     * Shared by every instance, and updateTable rewrites entries 0 and 2; each new panel builds
     * its model from the default labels.
     */
    protected static String[] headerNames = {Messages.bundle.getString("FROM_TO"), Messages.bundle.getString("SUBJECT"),
    Messages.bundle.getString("RECEIVED_SENT"), Messages.bundle.getString("SIZE")};

    public MessageTablePanel()
    {
        super();
        initComponents();
    }

    private final void initComponents()
    {
        // create sorting table JScrollPane
        tableContainer.remove(scrollPane);
        // The base scroll pane is replaced with a sorting one, and its border is cleared.
        scrollPane = new SortingTableScrollPane();
        scrollPane.setBorder(null);
        tableContainer.add(scrollPane, BorderLayout.CENTER);

        tableModel = new SortingTableModel(new String[] {Messages.bundle.getString("FROM_TO"), Messages.bundle.getString("SUBJECT"),
        Messages.bundle.getString("RECEIVED_SENT"), Messages.bundle.getString("SIZE")});
        table.setModel(tableModel);

        MessageTableCellRenderer dbtsr = new MessageTableCellRenderer();
        table.setRenderer(dbtsr);
        // tableListener comes from the base class and must be attached again because the scroll
        // pane is a new object.
        scrollPane.setTableListener(tableListener);

    }

    protected final void updateTable(DatabaseTreeNodeBase tn)
    {
        super.updateTable(tn);
        // A non-mail node returns here, after the base update, and keeps whatever labels the
        // previous mail node set.
        if (!(tn instanceof MailTreeNode))
            return;
        MailTreeNode nt = (MailTreeNode) tn;
        if (nt.backupType == 52 || nt.backupType == 57 || nt.backupType == 58)
        {
            headerNames[0] = Messages.bundle.getString("TO");
            headerNames[2] = Messages.bundle.getString("SENT");
            // Only columns 0 and 2 change; SUBJECT and SIZE keep their labels.
            table.getColumnModel().getColumn(0).setHeaderValue(headerNames[0]);
            table.getColumnModel().getColumn(2).setHeaderValue(headerNames[2]);
            table.getTableHeader().repaint();
        }
        else if (nt.backupType == 53 || nt.backupType == 55)
        {
            headerNames[0] = Messages.bundle.getString("FROM");
            headerNames[2] = Messages.bundle.getString("RECEIVED");
            table.getColumnModel().getColumn(0).setHeaderValue(headerNames[0]);
            table.getColumnModel().getColumn(2).setHeaderValue(headerNames[2]);
            table.getTableHeader().repaint();
        }
        else
        // set default label
        {
            // Any other type restores the combined labels; for example, type 54 gives FROM_TO and
            // RECEIVED_SENT.
            headerNames[0] = Messages.bundle.getString("FROM_TO");
            headerNames[2] = Messages.bundle.getString("RECEIVED_SENT");
            table.getColumnModel().getColumn(0).setHeaderValue(headerNames[0]);
            table.getColumnModel().getColumn(2).setHeaderValue(headerNames[2]);
            table.getTableHeader().repaint();
        }
    }
}
