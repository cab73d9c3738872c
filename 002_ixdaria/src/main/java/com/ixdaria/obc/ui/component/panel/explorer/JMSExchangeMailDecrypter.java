/*
 * Replaces the inherited folder tree with an Exchange-specific tree and gives the file table a
 * four-column model whose header titles combine paired labels, such as From/To. Once the new model
 * is set, the table's columns are cached. updateHeaders later uses that cache to relabel or
 * temporarily drop columns based on the mail mode of the selected Exchange node. The mail item
 * renderer is shared with the restorer, and only the node text is overridden.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.ui.table.ColumnTableModel;
import com.ixdaria.obc.ui.Messages;

import java.awt.BorderLayout;
import java.util.Locale;

import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

public class JMSExchangeMailDecrypter extends JFileDecrypter
{
    /**
     * Locale of this decrypter
     */
    protected static final Locale locale = Locale.ENGLISH;
    /**
     * Default column titles of the file table
     */
    protected static String[] columnNames = new String[]
            {new StringBuffer().append(Messages.bundle.getMessage("FROM")).append("/").append(Messages.bundle.getMessage("TO")).toString(),
                Messages.bundle.getMessage("SUBJECT"),
                new StringBuffer().append(Messages.bundle.getMessage("RECEIVED")).append("/").append(Messages.bundle.getMessage("SENT")).toString(),
                Messages.bundle.getMessage("SIZE")};
    /**
     * Sized from columnNames, so it holds exactly one entry per default column; replaceFolderTree
     * fills it, and updateHeaders needs those same objects to put removed columns back.
     */
    private TableColumn[] columns = new TableColumn[columnNames.length];
    /**
     * The cell renderer used to draw mail items
     */
    protected JMSExchangeMailRestorer.MSExchangeMailRestorerTableCellRenderer tableCellRenderer = new MSExchangeMailDecrypterTableCellRenderer(this);
    /**
     * The current backup manager in use
     */
    protected MAPIExMessageBackupManager backupManager = null;

    /**
     * Constructor, initializes the table properties
     */
    public JMSExchangeMailDecrypter(MAPIExMessageBackupManager backupManager, boolean displayNodeOnly)
    {
        super(displayNodeOnly);
        this.backupManager = backupManager;
        // Runs only after the superclass constructor returns, because it replaces the panel, tree
        // and table model that the superclass set up.
        replaceFolderTree();

    }

    /**
     * Replaces the folder tree with an MS Exchange aware subclass
     */
    protected void replaceFolderTree()
    {
        // The old tree is taken out of the panel first, so the new tree is the only one left in
        // the center region.
        jFolderPanel.remove(jFolderTreeExplorer);
        jFolderTreeExplorer = new JMSExchangeMailTreeDecrypter();
        jFolderTreeExplorer.setBorder(null);
        jFolderPanel.add(jFolderTreeExplorer, BorderLayout.CENTER);
        fileTableModel = new ColumnTableModel(columnNames);
        jFileTable.setModel(fileTableModel);
        jFileTable.setTableCellRenderer(tableCellRenderer);
        // Columns are read only after the new model is installed, so the cache matches columnNames
        // index for index.
        TableColumnModel model = jFileTable.getColumnModel();

        for (int i = 0; i < columnNames.length; i++)
        {
            columns[i] = model.getColumn(i);
        }

        // Attaches treeListener to the new tree so that its events reach this decrypter.
        jFolderTreeExplorer.addTreeListener(treeListener);
    }

    /**
     * Restores all columns and adjusts the labels in the header fields
     * to the item type of the given node.
     */
    protected void updateHeaders(ExplorerNode2 node)
    {
        super.updateHeaders(node);
        // Nodes other than Exchange nodes keep the headers that the superclass set.
        if (!(node instanceof ExchangeFileNode)) return;

        ExchangeFileNode efn = (ExchangeFileNode) node;
        final TableColumnModel model = jFileTable.getColumnModel();
        // The count differs after a mode 50 folder has removed the third column, leaving 3 columns
        // against 4 cached. In that case all columns are removed and re-added in cached order,
        // which restores the original layout before any relabelling.
        boolean reset = model.getColumnCount() != columns.length;

        if (reset)
        {
            for (int i = 0; i < columns.length; i++)
            {
                jFileTable.removeColumn(columns[i]);
            }

            for (int i = 0; i < columns.length; i++)
            {
                jFileTable.addColumn(columns[i]);
            }
        }

        // The renderer gets the same mode, so the cell contents match the headers chosen below.
        tableCellRenderer.setItemType(efn.mailMode);

        // header labels depend on the item type of the folder
        if (efn.mailMode == 52 ||
                efn.mailMode == 57 ||
                efn.mailMode == 58)
        {
            model.getColumn(0).setHeaderValue(Messages.bundle.getMessage("TO"));
            model.getColumn(1).setHeaderValue(Messages.bundle.getMessage("SUBJECT"));
            model.getColumn(2).setHeaderValue(Messages.bundle.getMessage("SENT"));
        }
        else if (efn.mailMode == 53 ||
                efn.mailMode == 51 ||
                efn.mailMode == 55)
        {
            model.getColumn(0).setHeaderValue(Messages.bundle.getMessage("FROM"));
            model.getColumn(1).setHeaderValue(Messages.bundle.getMessage("SUBJECT"));
            model.getColumn(2).setHeaderValue(Messages.bundle.getMessage("RECEIVED"));
        }
        else if (efn.mailMode == 54 ||
                efn.mailMode == 56)
        {
            model.getColumn(0).setHeaderValue(Messages.bundle.getMessage("FROM"));
            model.getColumn(1).setHeaderValue(Messages.bundle.getMessage("SUBJECT"));
            model.getColumn(2).setHeaderValue(Messages.bundle.getMessage("POSTED"));
        }
        else if (efn.mailMode == 50)
        {
            model.getColumn(0).setHeaderValue(Messages.bundle.getMessage("NAME"));
            model.getColumn(1).setHeaderValue(Messages.bundle.getMessage("EMAIL"));
            // The column is removed after the first two are relabelled. The next Exchange node
            // then finds 3 columns, so reset brings the column back.
            jFileTable.removeColumn(columns[2]);
        }
        else if (efn.mailMode == 49)
        {
            model.getColumn(0).setHeaderValue(Messages.bundle.getMessage("SUBJECT"));
            model.getColumn(1).setHeaderValue(Messages.bundle.getMessage("START_TIME"));
            model.getColumn(2).setHeaderValue(Messages.bundle.getMessage("END_TIME"));
        }
        else if (efn.mailMode == 59)
        {
            model.getColumn(0).setHeaderValue(Messages.bundle.getMessage("SUBJECT"));
            model.getColumn(1).setHeaderValue(Messages.bundle.getMessage("START_DATE"));
            model.getColumn(2).setHeaderValue(Messages.bundle.getMessage("DUE_DATE"));
        }
        else
        {
            // Unknown modes restore the combined default titles, for example From/To, in case an
            // earlier node replaced them.
            model.getColumn(0).setHeaderValue(columnNames[0]);
            model.getColumn(1).setHeaderValue(columnNames[1]);
            model.getColumn(2).setHeaderValue(columnNames[2]);
        }

        // The header values were changed directly on the columns, so the header is repainted to
        // show the new labels.
        jFileTable.getTableHeader().repaint();
    }

    public static class MSExchangeMailDecrypterTableCellRenderer extends JMSExchangeMailRestorer.MSExchangeMailRestorerTableCellRenderer
    {
        private final JMSExchangeMailDecrypter owner;

        protected MSExchangeMailDecrypterTableCellRenderer(JMSExchangeMailDecrypter owner)
        {
            super();
            this.owner = owner;
        }

        protected String getNodeText(ExplorerNode2 node)
        {
            String text = "";
            // A null or non-Exchange node fails the instanceof check and yields an empty string.
            if (node instanceof ExchangeFileNode)
            {
                ExchangeFileNode efn = (ExchangeFileNode) node;
                text = efn.toString();
            }
            return text;
        }
    }
}
