/*
 * Shows a checkable JTree inside a scroll pane, with the root supplied by subclasses through
 * createRootNode and the tree built only when setSource or rebuildTree runs. Mouse, expansion and
 * selection events reach private handlers through listener objects and the static dispatch
 * methods. A left-click in a row's check-box strip toggles a node, a right-click opens a context
 * menu enabled by the node's selection state, and expanding a node loads its children while the
 * tree is disabled. Node changes go through refreshNode, which repaints and notifies
 * SelectionState.
 */
package com.ixdaria.backup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public
abstract class TreeSelectionPanel
extends JPanel {
    /**
     * Shown in an error dialog whenever a click lands on a selection-locked node; being public,
     * callers can replace it.
     */
    public String message = Messages.resources.getString("CANNOT_CHANGE_SELECTION");
    /**
     * Holds the listener set by setSelectionFilter and is told after every node change and about
     * each newly selected tree node.
     */
    protected SelectionState selectionState = new SelectionState();
    /**
     * Set by setSource just before the tree is rebuilt, so createRootNode implementations can read
     * it.
     */
    protected BackupSet source = null;
    ColoredLineBorder panelBorder = new ColoredLineBorder(ColorUtil.fromHex("CECECE"));
    BorderLayout layout = new BorderLayout();
    StyledScrollPane scrollPane = new StyledScrollPane();
    protected JTree tree = new JTree();
    BaseTableRenderer cellRenderer = new BaseTableRenderer();
    ContextMenu allMenu = new ContextMenu(this);
    JMenuItem selectAllItem = new JMenuItem(Messages.resources.getString("SELECT_ALL"));
    JMenuItem selectOnlyItem = new JMenuItem(Messages.resources.getString("SELECT_ONLY"));
    JMenuItem deselectAllItem = new JMenuItem(Messages.resources.getString("DESELECT_ALL"));
    ContextMenu itemMenu = new ContextMenu(this);
    JMenuItem selectItem = new JMenuItem(Messages.resources.getString("SELECT"));
    JMenuItem deselectItem = new JMenuItem(Messages.resources.getString("DESELECT"));

    public
    TreeSelectionPanel() {
        // Steps run in this order so the menus exist before listeners are attached to their items;
        // an exception is only printed, leaving the panel partly set up.
        try {
            this.initLayout();
            this.initTree();
            this.initListeners();
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    private
    void initLayout() {
        this.setLayout(this.layout);
        this.tree.setFont(new Font("Dialog", 0, 12));
        this.tree.setCellRenderer(this.cellRenderer);
        this.tree.setRowHeight(17);
        this.tree.setShowsRootHandles(true);
        this.allMenu.setFont(new Font("Dialog", 0, 12));
        this.itemMenu.setFont(new Font("Dialog", 0, 12));
        this.selectItem.setFont(new Font("Dialog", 0, 12));
        this.deselectItem.setFont(new Font("Dialog", 0, 12));
        this.selectAllItem.setFont(new Font("Dialog", 0, 12));
        this.selectOnlyItem.setFont(new Font("Dialog", 0, 12));
        this.deselectAllItem.setFont(new Font("Dialog", 0, 12));
        this.scrollPane.getViewport().setBackground(Color.white);
        this.scrollPane.setBorder(null);
        this.setBorder(this.panelBorder);
        this.add(this.scrollPane, "Center");
        this.scrollPane.getViewport().add(this.tree);
    }

    private
    void initTree() {
        this.tree.putClientProperty("JTree.lineStyle", "Angled");
        // Mode 1 is TreeSelectionModel.SINGLE_TREE_SELECTION, so at most one node is selected and
        // handleSelection sees a single lead path.
        this.tree.getSelectionModel().setSelectionMode(1);
        this.allMenu.add(this.selectAllItem);
        this.allMenu.add(this.selectOnlyItem);
        this.allMenu.add(this.deselectAllItem);
        this.itemMenu.add(this.selectItem);
        this.itemMenu.add(this.deselectItem);
    }

    private
    void initListeners() {
        this.selectItem.addActionListener(new RefreshActionListener(this));
        this.deselectItem.addActionListener(new ActionForwarder(this));
        this.selectAllItem.addActionListener(new SelectAllListener(this));
        this.selectOnlyItem.addActionListener(new ActionPanelListener(this));
        this.deselectAllItem.addActionListener(new DeselectAllListener(this));
        // The static dispatch methods at the end expose the private handlers to package classes
        // such as these listeners.
        this.tree.addTreeSelectionListener(new SelectionListener(this));
        this.tree.addTreeExpansionListener(new TreeExpansionHandler(this));
        this.tree.addMouseListener(new TreeMouseListener(this));
    }

    public final
    void setSelectionFilter(SelectionListener2 selectionListener2) {
        this.selectionState.setListener(selectionListener2);
    }

    protected abstract
    BaseTreeNode createRootNode();

    protected
    void rebuildTree() {
        // Replaces the whole model, re-adds the tree as the only viewport child, expands the
        // root's first child and selects the root.
        BaseTreeNode baseTreeNode = this.createRootNode();
        this.tree.setModel(new DefaultTreeModel(baseTreeNode));
        this.scrollPane.getViewport().removeAll();
        this.scrollPane.getViewport().add(this.tree);
        this.expandFirstChild(baseTreeNode);
        // Selecting the root fires the tree selection listeners with the root as the new lead
        // path.
        this.tree.setSelectionPath(new TreePath(baseTreeNode));
    }

    private final
    void handleMouseClick(MouseEvent mouseEvent) {
        // Clicks off any row, on objects that are not BaseTreeNode or on non-checkable nodes are
        // ignored; locked nodes only get the error message.
        if (mouseEvent == null) return;
        TreePath treePath = this.tree.getPathForLocation(mouseEvent.getX(), mouseEvent.getY());
        if (treePath == null) return;
        Object lastComponent = treePath.getLastPathComponent();
        if (!(lastComponent instanceof BaseTreeNode)) return;
        BaseTreeNode node = (BaseTreeNode)lastComponent;
        if (!node.isCheckable()) return;
        if (node.isSelectionLocked()) {
            ActionHandler.showErrorDialog(this.getTopLevelAncestor(), this.message);
            return;
        }
        // right mouse button opens the context menu
        if (mouseEvent.getModifiers() == 4) {
            if (node.isSelectionLocked()) {
                ActionHandler.showErrorDialog(this.getTopLevelAncestor(), this.message);
                return;
            }
            // Container nodes get the select all, select only and deselect all menu; other nodes
            // get select and deselect.
            if (node.isContainer()) {
                this.showAllPopup(mouseEvent, node);
                return;
            }
            this.showItemPopup(mouseEvent, node);
            return;
        }
        // a click on the check box area in front of the label toggles the node
        Rectangle rectangle = this.tree.getPathBounds(treePath);
        // Only the first 16 pixels of the row toggle the node: with the row starting at x=40,
        // clicks at 40 to 55 toggle it and a click at 56 does nothing.
        if (mouseEvent.getX() < rectangle.x + 16) {
            if (node.isSelectionLocked()) {
                ActionHandler.showErrorDialog(this.getTopLevelAncestor(), this.message);
                return;
            }
            this.toggleNode(node);
            return;
        }
    }

    protected final
    void refreshNode(BaseTreeNode baseTreeNode) {
        if (baseTreeNode == null) return;
        TreeModel treeModel = this.tree.getModel();
        // Only a DefaultTreeModel is told the node changed; with any other model the repaint is
        // skipped but selectionState is still notified.
        if (treeModel instanceof DefaultTreeModel) {
            DefaultTreeModel defaultTreeModel = (DefaultTreeModel)treeModel;
            defaultTreeModel.nodeChanged(baseTreeNode);
            this.repaintTree();
        }
        this.selectionState.fireSelectionChanged();
    }

    protected
    void showAllPopup(MouseEvent mouseEvent, BaseTreeNode baseTreeNode) {
        if (mouseEvent == null) return;
        // For state 3 all three items are enabled, for 0 only select all, and for 1 only deselect
        // all.
        int n = baseTreeNode.getSelectionState();
        this.selectAllItem.setEnabled(n != 1);
        this.selectOnlyItem.setEnabled(n == 3);
        this.deselectAllItem.setEnabled(n != 0);
        this.allMenu.showFor(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY(), baseTreeNode);
    }

    protected
    void showItemPopup(MouseEvent mouseEvent, BaseTreeNode baseTreeNode) {
        if (mouseEvent == null) return;
        // State 0 enables only select, state 1 only deselect, and any other state both.
        int n = baseTreeNode.getSelectionState();
        this.selectItem.setEnabled(n != 1);
        this.deselectItem.setEnabled(n != 0);
        this.itemMenu.showFor(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent.getY(), baseTreeNode);
    }

    private final
    void handleExpansion(TreeExpansionEvent treeExpansionEvent) {
        TreePath treePath = treeExpansionEvent.getPath();
        if (treePath == null) return;
        Object lastComponent = treePath.getLastPathComponent();
        if (!(lastComponent instanceof BaseTreeNode)) return;
        BaseTreeNode baseTreeNode = (BaseTreeNode)lastComponent;
        // The tree is disabled with a wait cursor while children load and re-enabled once the node
        // has been reloaded.
        this.disableTree();
        try {
            baseTreeNode.loadChildren();
        }
        catch (RuntimeException runtimeException) {
            // A RuntimeException from loading is shown as an information message, and the node is
            // still reloaded and the tree re-enabled.
            ActionHandler.showInfoDialog(this, runtimeException.getMessage());
        }
        TreeModel treeModel = this.tree.getModel();
        if (treeModel instanceof DefaultTreeModel) {
            DefaultTreeModel defaultTreeModel = (DefaultTreeModel)treeModel;
            // reload rebuilds the view of this node's subtree so the newly loaded children appear.
            defaultTreeModel.reload(baseTreeNode);
        }
        this.enableTree();
    }

    private final
    void handleSelection(TreeSelectionEvent treeSelectionEvent) {
        // The new lead path is null when the selection is cleared, so clearing is not reported to
        // selectionState.
        TreePath treePath = treeSelectionEvent.getNewLeadSelectionPath();
        if (treePath == null) return;
        Object lastComponent = treePath.getLastPathComponent();
        if (!(lastComponent instanceof BaseTreeNode)) return;
        this.selectionState.fireNodeSelected((BaseTreeNode)lastComponent);
    }

    /**
     * Like clearNode and resetNode, changes the node first and then calls refreshNode, which
     * repaints and notifies selectionState.
     */
    protected
    void toggleNode(BaseTreeNode baseTreeNode) {
        if (baseTreeNode == null) return;
        baseTreeNode.toggleSelection();
        this.refreshNode(baseTreeNode);
    }

    /**
     * Behaves exactly like toggleNode, as do toggleChild and toggleParent.
     */
    protected final
    void toggleItem(BaseTreeNode baseTreeNode) {
        this.toggleNode(baseTreeNode);
    }

    protected final
    void toggleChild(BaseTreeNode baseTreeNode) {
        this.toggleNode(baseTreeNode);
    }

    protected final
    void clearNode(BaseTreeNode baseTreeNode) {
        if (baseTreeNode == null) return;
        baseTreeNode.clearSelection();
        this.refreshNode(baseTreeNode);
    }

    protected final
    void toggleParent(BaseTreeNode baseTreeNode) {
        this.toggleNode(baseTreeNode);
    }

    protected final
    void resetNode(BaseTreeNode baseTreeNode) {
        if (baseTreeNode == null) return;
        baseTreeNode.resetSelection();
        this.refreshNode(baseTreeNode);
    }

    protected final
    void expandFirstChild(BaseTreeNode baseTreeNode) {
        if (baseTreeNode == null) return;
        // A node with no children is left alone; otherwise only its first child is expanded, and
        // only if it is a BaseTreeNode.
        if (baseTreeNode.getChildCount() <= 0) return;
        TreeNode treeNode = baseTreeNode.getFirstChild();
        if (treeNode != null && treeNode instanceof BaseTreeNode) {
            BaseTreeNode baseTreeNode2 = (BaseTreeNode)treeNode;
            TreePath treePath = new TreePath(baseTreeNode2.getPath());
            this.tree.expandPath(treePath);
            return;
        }
    }

    public final
    void repaintTree() {
        this.tree.repaint();
    }

    public
    void setSource(BackupSet backupSet) {
        // The source must be stored before rebuildTree, because that calls createRootNode, which
        // may read it.
        this.source = backupSet;
        this.rebuildTree();
    }

    protected final
    void disableTree() {
        if (this.tree == null) return;
        this.tree.setEnabled(false);
        // Cursor 3 is Cursor.WAIT_CURSOR; enableTree restores 0, Cursor.DEFAULT_CURSOR.
        this.setCursor(Cursor.getPredefinedCursor(3));
    }

    protected final
    void enableTree() {
        if (this.tree == null) return;
        this.tree.setEnabled(true);
        this.setCursor(Cursor.getPredefinedCursor(0));
    }

    /**
     * These static forwarders let other classes in the package reach the private handlers for a
     * given panel.
     */
    static final
    void dispatchSelection(TreeSelectionPanel treeSelectionPanel, TreeSelectionEvent treeSelectionEvent) {
        treeSelectionPanel.handleSelection(treeSelectionEvent);
    }

    static final
    void dispatchExpansion(TreeSelectionPanel treeSelectionPanel, TreeExpansionEvent treeExpansionEvent) {
        treeSelectionPanel.handleExpansion(treeExpansionEvent);
    }

    static final
    void dispatchMouse(TreeSelectionPanel treeSelectionPanel, MouseEvent mouseEvent) {
        treeSelectionPanel.handleMouseClick(mouseEvent);
    }
}
