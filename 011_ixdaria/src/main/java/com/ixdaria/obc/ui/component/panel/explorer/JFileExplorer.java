package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaScrollPane;
import com.ixdaria.afc.ui.JIxdariaSplitPane;
import com.ixdaria.afc.ui.JIxdariaTable;
import com.ixdaria.afc.ui.jHeaderPanel;
import com.ixdaria.afc.ui.table.ExplorerTableModel;
import com.ixdaria.afc.util.ColorUtil;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.ani.util.NativeFileInfo;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.vmhost.PageSizeOption;
import com.ixdaria.obc.ui.MessageDialog;
import com.ixdaria.obc.ui.Messages;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreePath;

/**
 * Folder tree on the left and a paged file table on the right, with the items-per-page and page
 * selectors along the bottom. The table shows one page of the children of `node`.
 */
public class JFileExplorer extends JPanel
{
    public JFileExplorer()
    {   
        // Listeners are attached last so that selecting the first page size in initValues does not
        // fire a page reload before any node is set. On an exception the trace is printed and the
        // panel may be only partly built.
        try
        {
            initLayout();
            initValues();
            initListeners();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Must stay declared above fileTableModel. Field initializers run in textual order, and the
     * table model is built from these names.
     */
    protected String[] columnNames = {
    		Messages.messages.getMessage( "NAME" ),
    		Messages.messages.getMessage( "SIZE" ),
    		Messages.messages.getMessage( "DATE_MODIFIED" ) 
    };
    
    /**
     * The first entry (50) is both the initial selection and the fallback when no page size is
     * selected.
     */
    protected PageSizeOption[] pageSizeOptions = {new PageSizeOption(50), new PageSizeOption(100), new PageSizeOption(200), new PageSizeOption(500), new PageSizeOption(1000)};

    protected Color explorerBorderColor = ColorUtil.fromHex("B1B1B1");

    // false while the page list is being rebuilt
    protected boolean populating = true;

    // node whose children are listed in the table
    protected ExplorerNode2 node = null;

    /**
     * Built during field initialization, before the constructor body runs. It is registered on the
     * tree only in initListeners.
     */
    protected FolderTreeListener treeListener = new FileExplorerListener(this);

    // Component initialization
    BorderLayout thisBorderLayout = new BorderLayout(0, 4);
    JIxdariaSplitPane jExplorerSplitPane = new JIxdariaSplitPane();
    protected JPanel jFolderPanel = new JPanel();
    BorderLayout jFolderBorderLayout = new BorderLayout();
    jHeaderPanel jFolderHeaderPanel = new jHeaderPanel();
    EmptyBorder foldersHeaderBorder = new ExplorerBorder(this, 0, 0, 1, 0);
    BorderLayout jFolderHeaderBorderLayout = new BorderLayout();
    JLabel jFolderHeaderLabel = new JLabel(Messages.messages.getMessage( "FOLDERS" ));
    protected JTreeExplorer jFolderTreeExplorer = null;
    JIxdariaScrollPane jFileTableScrollPane = new JIxdariaScrollPane();
    JIxdariaTable jFileTable = new JIxdariaTable();
    ExplorerTableModel fileTableModel = new ExplorerTableModel(columnNames);
    JPanel jPageCtrlPanel = new JPanel();
    BorderLayout jPageCtrlBorderLayout = new BorderLayout(8, 0);
    JPanel jExplorerCtrlPanel = new JPanel();
    BorderLayout jExplorerCtrlBorderLayout = new BorderLayout(8, 0);
    JPanel jItemNumCtrlPanel = new JPanel();
    BoxLayout jItemNumCtrlBoxLayout = new BoxLayout(jItemNumCtrlPanel, BoxLayout.X_AXIS);
    JIxdariaLabel jItemNumLabel = new JIxdariaLabel(Messages.messages.getMessage( "ITEMS_PER_PAGE" )+" :");
    JIxdariaComboBox jItemNumComboBox = new JIxdariaComboBox();
    JPanel jPageNumCtrlPanel = new JPanel();

    BoxLayout jPageNumCtrlBoxLayout = new BoxLayout(jPageNumCtrlPanel, BoxLayout.X_AXIS);
    JIxdariaLabel jPageNumLabel = new JIxdariaLabel(Messages.messages.getMessage( "PAGE" )+" :");
    JIxdariaComboBox jPageNumComboBox = new JIxdariaComboBox();

    //Component initialization
    private void initLayout() {
        // Created here rather than as a field, so it has to come before every use of
        // jFolderTreeExplorer in initLayout and initListeners.
        jFolderTreeExplorer = new JFileTreeExplorer();
        jFolderPanel.setLayout(jFolderBorderLayout);

        this.setLayout(thisBorderLayout);

        jPageCtrlPanel.setLayout(jPageCtrlBorderLayout);
        jExplorerCtrlPanel.setLayout(jExplorerCtrlBorderLayout);
        jItemNumCtrlPanel.setLayout(jItemNumCtrlBoxLayout);
        jPageNumCtrlPanel.setLayout(jPageNumCtrlBoxLayout);
        jItemNumLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
        jPageNumLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
        jPageCtrlPanel.setOpaque(false);
        jExplorerCtrlPanel.setOpaque(false);
        jItemNumCtrlPanel.setOpaque(false);
        jPageNumCtrlPanel.setOpaque(false);

        jFolderHeaderPanel.setLayout(jFolderHeaderBorderLayout);

        jFileTableScrollPane.getViewport().setBackground(Color.white);
        jFileTableScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        jFolderTreeExplorer.setBorder(null);
        jExplorerSplitPane.setDividerSize(1);
        jFolderHeaderPanel.setBorder(foldersHeaderBorder);
        jFolderHeaderLabel.setBorder(BorderFactory.createEmptyBorder(0,4,0,0));
        this.setOpaque(false);
        jFileTable.setFont(new java.awt.Font("Dialog", 0, 12));
        jFileTable.setModel(fileTableModel);
        jFileTable.setRowHeight(17);
        jFileTable.setShowHorizontalLines(false);
        this.add(jExplorerCtrlPanel, BorderLayout.SOUTH);
        jExplorerCtrlPanel.add(jPageCtrlPanel, BorderLayout.EAST);
        jPageCtrlPanel.add(jItemNumCtrlPanel, BorderLayout.WEST);
        jItemNumCtrlPanel.add(jItemNumLabel, null);
        jItemNumCtrlPanel.add(jItemNumComboBox, null);

        this.add(jExplorerSplitPane, BorderLayout.CENTER);
        jPageNumCtrlPanel.add(jPageNumLabel, null);
        jPageNumCtrlPanel.add(jPageNumComboBox, null);
        jPageCtrlPanel.add(jPageNumCtrlPanel, BorderLayout.EAST);
        jFolderHeaderPanel.add(jFolderHeaderLabel, BorderLayout.WEST);

        jFolderPanel.add(jFolderHeaderPanel, BorderLayout.NORTH);
        jExplorerSplitPane.add(jFileTableScrollPane, JSplitPane.RIGHT);
        jFileTableScrollPane.getViewport().add(jFileTable, null);
        // Table on the right, folder panel on the left, with the divider starting 200 pixels in.
        jExplorerSplitPane.add(jFolderPanel, JSplitPane.LEFT);
        jFolderPanel.add(jFolderTreeExplorer, BorderLayout.CENTER);
        jExplorerSplitPane.setDividerLocation(200);
    }

    private void initValues() {
    	jFolderHeaderPanel.setHeaderHeight(18);
        jItemNumComboBox.setModel(new DefaultComboBoxModel(pageSizeOptions));
        // Selects 50 items per page. No item listener is attached yet, so this triggers no reload.
        jItemNumComboBox.setSelectedIndex(0);
        jFileTableScrollPane.getViewport().setBackground(Color.white);

        // Preferred widths total 294 + 50 + 160 = 504 pixels.
        jFileTable.getColumnModel().getColumn(0).setPreferredWidth(294);
        jFileTable.getColumnModel().getColumn(1).setPreferredWidth(50);
        jFileTable.getColumnModel().getColumn(2).setPreferredWidth(160);
        // 0 is ListSelectionModel.SINGLE_SELECTION, so at most one row is selected.
        jFileTable.setSelectionMode(0);
        jFileTable.setCellRenderer(new JFileExplorer$FileExplorerTableCellRenderer());
    }

    private void initListeners() {
        jFileTable.addMouseListener(new FileExplorerMouseListener(this));
        jItemNumComboBox.addItemListener(new FileExplorerItemListener(this));
        jPageNumComboBox.addItemListener(new FileExplorerStateListener(this));
        jFolderTreeExplorer.addTreeListener(treeListener);
    }


    /**
     * Find and return the matching child node by comparing the specified input node. The matching method is done by comparing the UserObject.equals of each node.
     * @param inputNode specified node being used to match.
     * @param cachedParent the parent node that will be searched for the matching node.
     * @return the matching node, will return null if not found.
     */
    protected ExplorerNode2 findMatchingChild(ExplorerNode2 inputNode, ExplorerNode2 cachedParent)
    {
        // Returns the first child whose user object equals the input's. Children that are not
        // ExplorerNode2 are skipped. Every checked child must have a non-null user object, since
        // equals is called on it.
        ExplorerNode2 cachedChild = null;

        for (int j = 0; j < cachedParent.getChildCount(); j++)
        {
            ExplorerNode2 cacheNode = null;
            Object obj = cachedParent.getChildAt(j);
            if (obj instanceof ExplorerNode2)
            {
                cacheNode = (ExplorerNode2) obj;
                if (cacheNode.getUserObject().equals(inputNode.getUserObject()))
                {
                    cachedChild = cacheNode;
                    break;
                }
            }
        }

        return cachedChild;
    }

    private void handleTableClick(MouseEvent evt)
    {
        // Reads the selection rather than the click point, so the click must already have moved
        // the selection to the clicked cell. With no selection the column is -1 and the click is
        // ignored.
        int iCol = jFileTable.getSelectedColumn();
        if (iCol != 0) return; // only clicks on the name column are handled
        int iRow = jFileTable.getSelectedRow();
        Object obj = jFileTable.getModel().getValueAt(iRow, iCol);
        if (!(obj instanceof ExplorerNode2)) return;
        ExplorerNode2 explorerNode = (ExplorerNode2) obj;

        if (evt.getX() < 3) return; // left of the checkbox

        // test to see if the checkbox has been hit
        if (evt.getX() <= 12)
        {
            if (!explorerNode.isEnabled()) return; //not a enable node
            if (!explorerNode.isVisibleNode()) return; //not a visible node

            if (explorerNode.isAccessible())
            {
            	// the node cannot be toggled; tell the user
            	MessageDialog.showMessage(
            		getTopLevelAncestor(), 
            		this.jFolderTreeExplorer.UNAVAILABLE_MESSAGE );
                return;
            }
            else
            {
                try
                {
                    // On failure the error is shown and neither view is refreshed. On success both
                    // the table and the tree are refreshed so they agree.
                    explorerNode.deleteEntry();
                }
                catch (Exception e)
                {
                    MessageDialog.showMessage(getTopLevelAncestor(), e.getMessage());
                    return;
                }
                refreshTable();
                this.jFolderTreeExplorer.refreshTree();
            }
        }
        else
        {
            // Only double-clicks open an item.
            if (evt.getClickCount() > 1)
            {
                if (explorerNode.isFolder())
                {
                    TreePath treePath = null;
                    if (this.jFolderTreeExplorer.isAlreadyShown(explorerNode)) {
                        ;//does nothing here as its tree node is already shown on left
                    } else {
                        // Requires a selection in the tree, since getSelectionPath() is
                        // dereferenced directly. That selected node is expanded before the search
                        // so its children are in place for findMatchingChild.
                        Object o = this.jFolderTreeExplorer.jExplorerTree.getSelectionPath().getLastPathComponent();
                        if (!(o instanceof ExplorerNode2)) return;
                        ExplorerNode2 jTreeExplorerNode = (ExplorerNode2) o;
                        this.jFolderTreeExplorer.jExplorerTree.expandPath(new TreePath(jTreeExplorerNode.getPath()));
                        ExplorerNode2 cachedChild = findMatchingChild(explorerNode, jTreeExplorerNode);
                        // If the folder has no matching tree node, the tree selection is left
                        // unchanged.
                        if (cachedChild != null) {
                            treePath = new TreePath(cachedChild.getPath());
                            this.jFolderTreeExplorer.jExplorerTree.setSelectionPath(treePath);
                            this.jFolderTreeExplorer.jExplorerTree.scrollPathToVisible(treePath);
                        }
                    }
                }
                else
                {
                    // if it is a link, and it points to a directory; change the path
                    // to point to the target directory
                    Object obj2 = explorerNode.getUserObject();
                    if (obj2 instanceof File)
                    {
                        File f = (File) obj2;
                        String fullPath = f.getPath();
                        // May return null, which is treated as "not a link".
                        NativeFileInfo nativeFile = FileOps.getNativeFile(fullPath, false);
                        if (nativeFile != null && nativeFile.isLink())
                        {
                            String targetPath = nativeFile.linkTarget;
                            f = new File(targetPath);
                            // Links to files are ignored. Only directory targets move the tree.
                            if (FileOps.isDirectory(f))
                            {
                                this.jFolderTreeExplorer.navigateTo(targetPath);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A new page size rebuilds the page list, so the view returns to page 1.
     */
    protected void onItemNumChanged(ItemEvent evt) {
        reloadPageList();
    }

    protected void onPageNumChanged(ItemEvent evt) {
        showCurrentPage();
    }

    protected void refresh() {
        refreshTable();
    }

    /**
     * Set root node for JFileExplorer and reload pagination info and update file table model.
     *
     * @param node Root node
     */
    protected void setNode(ExplorerNode2 node) {
        // Replaces the listed node and shows its first page.
        this.node = node;
        reloadPageList();
    }

    /** Notify file table model to refresh table. */
    public void refreshTable()
    {
        fileTableModel.fireTableDataChanged();
    }


    /**
     * Retrieve value of selected item in jItemNumComboBox (number of items per page).
     * @return Value of selected item in jItemNumComboBox (number of items per page).
     */
    protected int getItemsPerPage()
    {
        // Both branches assign, so -1 is never returned.
        int itemsPerPage = -1;
        Object obj = jItemNumComboBox.getSelectedItem();

        if (obj instanceof PageSizeOption)
        {
            PageSizeOption psOption = (PageSizeOption)obj;
            itemsPerPage = psOption.getValue();
        }
        else
        {
            itemsPerPage = pageSizeOptions[0].getValue();
        }

        return itemsPerPage;
    }

    /**
     * Retrieve value of selected item in jPageNumComboBox (nth page to be read or displayed).
     * @return Value of selected item in jPageNumComboBox (nth page to be read or displayed).
     */
    protected int getCurrentPage()
    {
        // Stays -1 when nothing is selected. The "-" placeholder page also carries -1.
        int currentPage = -1;
        Object obj = jPageNumComboBox.getSelectedItem();

        if (obj instanceof PageSizeOption)
        {
            PageSizeOption psOption = (PageSizeOption)obj;
            currentPage = psOption.getValue();
        }

        return currentPage;
    }

    /** Populate jPageNumComboBox with number of items per page (jItemNumComboBox) and update file table model. */
    protected void reloadPageList()
    {
        // removeAllItems and addItem below fire item events on the page combo box. This flag spans
        // that window.
        populating = false;

        int itemsPerPage = getItemsPerPage(); //number of items per page
        int totalItems = 0; //total number of items collected within the node
        Vector items = new Vector(); //the final vector containing the items for the current page

        if (node != null)
        {
            //populate a vector for the table
            totalItems = node.collectNodes(items, 0, itemsPerPage);
        }

        jPageNumComboBox.removeAllItems();

        if (totalItems > 0)
        {
            // populate page number list
            int nTotalPages = totalItems / itemsPerPage;
            if (totalItems % itemsPerPage > 0){
	            nTotalPages++;
	        }
            String sTotalPages = Integer.toString(nTotalPages);
            for (int i = 1; i <= nTotalPages; i++)
            {
                StringBuffer sb = new StringBuffer();
                sb.append(Integer.toString(i)).append(" / ").append(sTotalPages);
                PageSizeOption psOption = new PageSizeOption(i, sb.toString());
                jPageNumComboBox.addItem(psOption);
            }
        }
        else
        {
            // An empty or null node gets a single "-" entry valued -1.
            PageSizeOption psOption = new PageSizeOption(-1, "-");
            jPageNumComboBox.addItem(psOption);
        }

        populating = true;

        // update the table model with the items of the first page
        fileTableModel.setItems(items);
    }

    /** Update fileTableModel (file table model) with items from current page.  */
    protected void showCurrentPage()
    {
        if (node == null) {
            return;
        }

        int itemsPerPage = getItemsPerPage();
        // Pages are 1-based. For example, page 3 at 100 per page starts at index 200.
        int start = itemsPerPage * (getCurrentPage() - 1);
        Vector items = new Vector(); //the final vector containing the items for the current page
        // populate a vector for the table
        node.collectNodes(items, start, itemsPerPage);

        // refresh with items from current page
        fileTableModel.setItems(items);
    }

    public void setDataSource(BackupSet bSet)
    {
        jFolderTreeExplorer.setBackupSet(bSet);
    }

    /**
     * Package-level entry point that gives the separate mouse listener class access to the private
     * handleTableClick.
     */
    static void dispatchTableMouse(JFileExplorer explorer, MouseEvent evt)
    {
        explorer.handleTableClick(evt);
    }

} //end class JFileExplorer
