/*
 * Browses the children of a tree node page by page, with a folder tree on the left, a table of the
 * current node's children on the right, and two combo boxes below for items per page and page
 * number. setCurrentNode and onPageSizeChanged call reloadPage, which fetches the first page
 * together with a total count, rebuilds the page combo from that total and fills the table.
 * onPageChanged calls loadCurrentPage, which fetches only the chosen slice. Clicks in the name
 * column either mark an item hidden through a narrow checkbox strip or, on double-click, select
 * the matching child in the folder tree. currentNode and the two combo selections are the state
 * every loading method reads.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class ItemBrowserPanel
extends JPanel
{
//----------------------------------------------------------------------------
    // fields
    protected String[] columnNames  = new String[] {UIRes.res.getMessage("NAME"), UIRes.res.getMessage("SIZE"), UIRes.res.getMessage("DATE_MODIFIED")};    

    /**
     * Choices for items per page. Index 0 (50) is the initial selection and also the fallback in
     * getPageSize.
     */
    protected NumberItem[] pageSizes       = new NumberItem[] {new NumberItem(50), new NumberItem(100), new NumberItem(200), new NumberItem(500), new NumberItem(1000)};
    
    protected Color borderColor = ColorUtil.parseHex("B1B1B1");
    
    /**
     * False only while reloadPage empties and refills pageCombo, which fires item events during
     * that rebuild.
     */
    protected boolean ready = true;
    
    /**
     * Node whose children the table lists. While it is null the table is empty and the pager shows
     * a single "-" entry.
     */
    protected FileTreeNode currentNode = null;
    
    protected BackupEventListener2 nodeListener = 
        new NodeListener(this);
    
    BorderLayout mainLayout = new BorderLayout(0, 4);
    
    ColoredSplitPane splitPane = new ColoredSplitPane();

    protected JPanel leftPanel = new JPanel();
    BorderLayout leftLayout = new BorderLayout();
    
    GradientPanel4 northPanel = new GradientPanel4();
    EmptyBorder panelBorder = new BottomLineBorder4(this, 0, 0, 1, 0);
    BorderLayout northLayout = new BorderLayout();
    JLabel foldersLabel = new JLabel(UIRes.res.getMessage("FOLDERS"));
    
    protected BasePanel folderTree = new FileTreeExplorer(); 
    
    StyledScrollPane tableScroll = new StyledScrollPane();
    StyledTable          table   = new StyledTable();
    VectorTableModel   tableModel = new VectorTableModel(columnNames);
    
    JPanel        southPanel   = new JPanel();
    BorderLayout southLayout   = new BorderLayout(8, 0);
    JPanel        pagerLeftPanel  = new JPanel();
    BoxLayout     pagerLeftLayout = new BoxLayout(pagerLeftPanel, BoxLayout.X_AXIS);
    JIxdariaLabel    itemsPerPageLabel = new JIxdariaLabel(UIRes.res.getMessage("ITEMS_PER_PAGE") + " :");
    StyledComboBox pageSizeCombo   = new StyledComboBox();
    JPanel         pagerRightPanel = new JPanel();
    BoxLayout      pagerRightLayout = new BoxLayout(pagerRightPanel, BoxLayout.X_AXIS);
    JIxdariaLabel     pageLabel       = new JIxdariaLabel(UIRes.res.getMessage("PAGE") + " :");
    StyledComboBox pageCombo       = new StyledComboBox();

//----------------------------------------------------------------------------
    // constructor

    public ItemBrowserPanel()
    {
        // Any exception from the three setup steps is only printed, so the panel can come up
        // partly built. initListeners runs after initModels, so the initial setSelectedIndex(0) on
        // pageSizeCombo reaches no listener and triggers no reload.
        try
        {
            initLayout();
            
            initModels();
            initListeners();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void initLayout()
    {
        leftPanel.setLayout(leftLayout);
        setLayout(mainLayout);
        southPanel.setLayout(southLayout);
        pagerLeftPanel.setLayout(pagerLeftLayout);
        pagerRightPanel.setLayout(pagerRightLayout);
        itemsPerPageLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
        pageLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
        southPanel.setOpaque(false);
        pagerLeftPanel.setOpaque(false);
        pagerRightPanel.setOpaque(false);
        northPanel.setLayout(northLayout);
        tableScroll.getViewport().setBackground(Color.white);
        tableScroll.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        folderTree.setBorder(null);
        splitPane.setDividerSize(1);
        northPanel.setBorder(this.panelBorder);        
        foldersLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        setOpaque(false);
        
        table.setFont(new Font("Dialog", Font.PLAIN, 12));
        table.setModel(tableModel);
        table.setRowHeight(17);
        table.setShowHorizontalLines(false);

        add(southPanel, BorderLayout.SOUTH);
        southPanel.add(pagerLeftPanel, BorderLayout.WEST);
        pagerLeftPanel.add(itemsPerPageLabel);
        pagerLeftPanel.add(pageSizeCombo);
        add(splitPane, BorderLayout.CENTER);
        pagerRightPanel.add(pageLabel);
        pagerRightPanel.add(pageCombo);
        southPanel.add(pagerRightPanel, BorderLayout.EAST);
        northPanel.add(foldersLabel, BorderLayout.WEST);
        leftPanel.add(northPanel, BorderLayout.NORTH);
        splitPane.add(tableScroll, JSplitPane.RIGHT);
        tableScroll.getViewport().add(table);
        splitPane.add(leftPanel, JSplitPane.LEFT);
        leftPanel.add(folderTree, BorderLayout.CENTER);
        // The left pane starts 200 pixels wide, next to the 1-pixel divider set above.
        splitPane.setDividerLocation(200);
    }

    private void initModels()
    {
        northPanel.setPreferredHeight(18);
        pageSizeCombo.setModel(new DefaultComboBoxModel(pageSizes));
        pageSizeCombo.setSelectedIndex(0);
        tableScroll.getViewport().setBackground(Color.white);
        
        table.getColumnModel().getColumn(0).setPreferredWidth(294);
        table.getColumnModel().getColumn(1).setPreferredWidth(50);
        table.getColumnModel().getColumn(2).setPreferredWidth(160);
        // Single selection matters because handleTableClick reads the one selected row and column
        // rather than the clicked point.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        table.setDataCellRenderer(new FileExplorerTableCellRenderer());
    }

    private void initListeners()
    {
        table.addMouseListener(
            new MouseClickAdapter(this)
        );
        pageSizeCombo.addItemListener(
            new ItemStateForwarder(this)
        );
        pageCombo.addItemListener(
            new PageSelectionListener(this)
        );
        
        folderTree.addNodeListener(nodeListener);
    }

//----------------------------------------------------------------------------
    // instance methods
    
    private final FileTreeNode findMatchingChild(FileTreeNode node, FileTreeNode parent)
    {
        // Linear scan of parent's direct children for the first FileTreeNode whose user object
        // equals node's. Other TreeNode types are skipped, and null means no match. Matching rests
        // on the user objects' equals, not on node identity.
        int jx = 0, kx = parent.getChildCount();
        for (; jx < kx; jx++)
        {
            TreeNode tNode = parent.getChildAt(jx);
            if (!(tNode instanceof FileTreeNode)) continue;
            FileTreeNode subNode = (FileTreeNode)tNode;
            if (subNode.getUserObject().equals(node.getUserObject()))
                return subNode;
        }
        return null;
    }
    
    private final void handleTableClick(MouseEvent e)
    {
        // Uses the table's current selection, not the mouse point, and only column 0 carries
        // nodes.
        int col = this.table.getSelectedColumn();
        if (col != 0) return;
        int row = table.getSelectedRow();
        
        Object obj = table.getModel().getValueAt(row, col);
        if (!(obj instanceof FileTreeNode)) return;
        
        FileTreeNode node = (FileTreeNode)obj;
        // Mouse x is measured from the table's left edge. x 0 to 2 does nothing, 3 to 12 acts as
        // the checkbox, and 13 and beyond is the name; for example, x = 8 marks the item hidden.
        if (e.getX() < 3) return;
        if (e.getX() <= 12)
        // simulate a click on the checkbox
        {
            if (!node.isSelectable())
                return;
            // An item already hidden is not toggled back here; the user only gets folderTree's
            // hintMessage as a warning.
            if (node.isHidden())
            {
                ActionHandler4.showWarningDialog(
                    getTopLevelAncestor(), 
                    ((BasePanel)folderTree).hintMessage
                );
                return;
            }
            // After marking, both the table and the folder tree are refreshed so the change shows
            // in each view.
            node.setAsHidden();
            refreshTable();
            folderTree.refreshTree();
        }
        else if (e.getClickCount() > 1)
        // double-clicks on the file/folder name
        {
            // Only nodes with children can be opened. The tree's selected node is treated as the
            // parent whose children the table shows.
            if (!node.hasChildren())
                return;
            Object lastNode = ((BasePanel)folderTree).tree.getSelectionPath().getLastPathComponent();
            if (!(lastNode instanceof FileTreeNode))
                return;
            FileTreeNode pathNode = (FileTreeNode)lastNode;
            ((BasePanel)folderTree).tree.expandPath(
                new TreePath(pathNode.getPath()));
            // The parent path is expanded first, so a matching child found here can be selected
            // and scrolled into view. When there is no match, only the expansion remains.
            FileTreeNode cNode = this.findMatchingChild(node, pathNode);
            if (cNode != null)
            {
                TreePath path = new TreePath(cNode.getPath());
                ((BasePanel)folderTree).tree.setSelectionPath(path);
                ((BasePanel)folderTree).tree.scrollPathToVisible(path);
            }
        }
    }

    protected final void onPageSizeChanged(ItemEvent e)
    {
        // A new page size changes the page count, so the whole pager is rebuilt and page 1
        // reloaded, not just the current slice.
        reloadPage();
    }
    
    protected final void onPageChanged(ItemEvent e)
    {
        loadCurrentPage();
    }
    
    protected final void onRefresh()
    {
        refreshTable();
    }
    
    /**
     * Any node, including null, resets the pager to its first page through reloadPage.
     */
    protected void setCurrentNode(FileTreeNode node)
    {
        this.currentNode = node;
        reloadPage();
    }
    
    public final void refreshTable()
    {
        // Only repaints the existing rows; nothing is fetched from currentNode again.
        tableModel.fireTableDataChanged();
    }
    
    protected final int getPageSize()
    {
        Object selItem = pageSizeCombo.getSelectedItem();
        if (selItem instanceof NumberItem)
            return ((NumberItem)selItem).getValue();
        // Fallback when the combo holds no NumberItem, for example when nothing is selected: 50.
        return pageSizes[0].getValue();
    }
    
    protected final int getCurrentPage()
    {
        Object selItem = pageCombo.getSelectedItem();
        if (!(selItem instanceof NumberItem))
            return -1;
        return ((NumberItem)selItem).getValue();
    }
    
    protected void reloadPage()
    {
        int total = 0;
        this.ready = false;
        int pageSize = getPageSize();
        Vector rows = new Vector();
        if (this.currentNode != null)
        {
            try
            {
                // Asks for the first pageSize children from offset 0. The returned total child
                // count sizes the pager.
                total = this.currentNode.collectChildren(rows, 0, pageSize);
            }
            catch (RuntimeException ex)
            {
                // A failure shows its message and leaves total 0, so the pager falls back to the
                // "-" entry. Any rows already added are still shown.
                total = 0;
                ActionHandler4.showInfoDialog(this, ex.getMessage());
            }
        }
        pageCombo.removeAllItems();
        if (total > 0)
        {
            // Ceiling division: a total of 230 with pageSize 100 gives 2, plus 1 for the remainder
            // 30, so 3 pages labelled "1 / 3" to "3 / 3".
            int pages = total / pageSize;
            if (total % pageSize > 0)
                pages++;
            String pagesStr = Integer.toString(pages);
            int nx = 1;
            for (; nx <= pages; nx++)
            {
                pageCombo.addItem(new NumberItem(nx, Integer.toString(nx) + " / " + pagesStr));
            }
        }
        else
        {
            // Value -1 marks an empty list, and getCurrentPage returns it as is.
            pageCombo.addItem(new NumberItem(-1, "-"));
        }
        // Rows are set only after ready is back to true.
        this.ready = true;
        this.tableModel.setRows(rows);
    }
    
    protected void loadCurrentPage()
    {
        if (this.currentNode == null)
            return;
        int pageSize = getPageSize();
        // Pages are 1-based, so page 3 with pageSize 100 gives offset 200.
        int offset   = (getCurrentPage() - 1) * pageSize;
        Vector rows   = new Vector();
        
        try
        {
            // The returned total is ignored here, and the page list stays as reloadPage built it.
            this.currentNode.collectChildren(rows, offset, pageSize);
        }
        catch (RuntimeException e)
        {
            ActionHandler4.showInfoDialog(this, e.getMessage());
        }
        
        // On failure the table still gets whatever rows were collected, possibly none.
        tableModel.setRows(rows);
    }

//----------------------------------------------------------------------------
    // accessor methods
    public void setItemFilter(BackupSet filterSet)
    {
        // Only the folder tree receives the filter; the table and pager are not reloaded here.
        folderTree.setBackupSet(filterSet);
    }
    
//----------------------------------------------------------------------------
    // helper methods
    static final void dispatchTableClick(ItemBrowserPanel panel, MouseEvent e) { panel.handleTableClick(e); }
} // end of ItemBrowserPanel
