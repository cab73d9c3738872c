/*
 * Shows a lazily loaded tree of nodes in a scroll pane. Subclasses supply the root through
 * createRootNode and pick which user objects path searches match. Tree events arrive through
 * listener objects that call the static forward methods, which route them to handleMouse,
 * onExpanded and onSelectionChanged. Clicks near a node's left edge toggle its selection, and
 * right clicks open a select or deselect menu. Link nodes are followed to their target node, which
 * is then selected. Listeners registered through any of the add or set methods share one
 * NodeEventDispatcher, which hears of selections and of refreshed nodes.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.JIxdariaScrollPane;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.backup.ColoredLineBorder;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.HelpIdBinder;
import com.ixdaria.obc.ui.Messages;

import com.ixdaria.afc.util.ColorUtil;
import com.ixdaria.afc.util.FileOps;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public abstract class JTreeExplorer extends JPanel
{
	/**
	 * Static, so the message is looked up once, when the class loads, and every explorer starts
	 * from that text.
	 */
	public static String cannotChangeSelectionMsg = Messages.messages.getMessage("CANNOT_CHANGE_SELECTION");
	
	/**
	 * Shown when a node whose selection can't change is clicked; an explorer may set its own.
	 */
	protected String disabledNodeMessage = cannotChangeSelectionMsg;
	
	/**
	 * Single dispatcher behind all four listener-registration methods; refreshNode and
	 * onSelectionChanged notify through it.
	 */
	protected NodeEventDispatcher treeExplorerEvent = new NodeEventDispatcher();
	
	protected BackupSet backupSet = null;
	/**
	 * Chooses which permission id isSelectionAllowed checks, and is what isMultiCheck,
	 * isAdvancedMode and isNodeOnly all return.
	 */
	protected boolean nbswMode = false;
	/**
	 * Last node left selected after a click, or the target a link resolved to; resolveLink selects
	 * it again when a link cannot be resolved.
	 */
	protected ExplorerNode2 lastSelectNode;
	
	/**
	 * Set only by reloadTree, to the root that createRootNode returned.
	 */
	ExplorerNode2 rootTreeNode = null;
	
	ColoredLineBorder thisBorder = new ColoredLineBorder(ColorUtil.fromHex("CECECE"));
	BorderLayout thisBorderLayout = new BorderLayout();
	JIxdariaScrollPane jExplorerTreeScrollPane = new JIxdariaScrollPane();
	protected JTree jExplorerTree = new JTree();
	ExplorerTreeCellRenderer explorerTreeCellRenderer = new ExplorerTreeCellRenderer();
	JExplorerPopupMenu branchPopupMenu = new JExplorerPopupMenu();
	JMenuItem jSelectAllMenuItem = new JMenuItem(Messages.messages.getMessage("SELECT_ALL"));
	JMenuItem jSelectOnlyMenuItem = new JMenuItem(Messages.messages.getMessage("SELECT_ONLY"));
	JMenuItem jDeselectAllMenuItem = new JMenuItem(Messages.messages.getMessage("DESELECT_ALL"));
	JExplorerPopupMenu leafPopupMenu = new JExplorerPopupMenu();
	JMenuItem jSelectMenuItem = new JMenuItem(Messages.messages.getMessage("SELECT"));
	JMenuItem jDeselectMenuItem = new JMenuItem(Messages.messages.getMessage("DESELECT"));
	
	public JTreeExplorer(boolean isNbswMode)
	{
		nbswMode = isNbswMode;
		
		// Any exception thrown while building the UI is printed and swallowed, so the constructor
		// still returns a panel.
		try {
			setupComponents();
			configureTree();
			addListeners();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setupComponents()
	{
		this.setLayout(thisBorderLayout);
		
		// Style 0 is Font.PLAIN; the same 12-point font is used for the tree and every popup item.
		jExplorerTree.setFont(new java.awt.Font("Dialog", 0, 12));
		jExplorerTree.setCellRenderer(explorerTreeCellRenderer);
		jExplorerTree.setRowHeight(17);
		jExplorerTree.setShowsRootHandles(true);
		
		branchPopupMenu.setFont(new java.awt.Font("Dialog", 0, 12));
		leafPopupMenu.setFont(new java.awt.Font("Dialog", 0, 12));
		jSelectMenuItem.setFont(new java.awt.Font("Dialog", 0, 12));
		jDeselectMenuItem.setFont(new java.awt.Font("Dialog", 0, 12));
		jSelectAllMenuItem.setFont(new java.awt.Font("Dialog", 0, 12));
		jSelectOnlyMenuItem.setFont(new java.awt.Font("Dialog", 0, 12));
		jDeselectAllMenuItem.setFont(new java.awt.Font("Dialog", 0, 12));
		
		jExplorerTreeScrollPane.getViewport().setBackground(Color.white);
		jExplorerTreeScrollPane.setBorder(null);
		
		this.setBorder(thisBorder);
		
		this.add(jExplorerTreeScrollPane, BorderLayout.CENTER);
		jExplorerTreeScrollPane.getViewport().add(jExplorerTree);
	}
	
	private void configureTree()
	{
		jExplorerTree.putClientProperty("JTree.lineStyle", "Angled");
		// Single selection keeps getSelectionPath, and the lead path that onSelectionChanged
		// reads, pointing at one node.
		jExplorerTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		branchPopupMenu.add(jSelectAllMenuItem);
		branchPopupMenu.add(jSelectOnlyMenuItem);
		branchPopupMenu.add(jDeselectAllMenuItem);
		leafPopupMenu.add(jSelectMenuItem);
		leafPopupMenu.add(jDeselectMenuItem);
	}
	
	private void addListeners()
	{
		jSelectMenuItem.addActionListener(new LeafPopupFirstActionListener(this));
		jDeselectMenuItem.addActionListener(new LeafPopupSecondActionListener(this));
		jSelectAllMenuItem.addActionListener(new BranchPopupFirstActionListener(this));
		jSelectOnlyMenuItem.addActionListener(new BranchPopupSecondActionListener(this));
		jDeselectAllMenuItem.addActionListener(new BranchPopupThirdActionListener(this));
		jExplorerTree.addTreeSelectionListener(new ExplorerSelectionListener(this));
		jExplorerTree.addTreeExpansionListener(new ExplorerExpansionListener(this));
		jExplorerTree.addMouseListener(new ExplorerMouseListener(this));
	}
	
	/**
	 * A read-only backup set refuses at once. Otherwise one of four permission ids is checked,
	 * chosen by AppContext.isObm and then by nbswMode.
	 */
	protected boolean isSelectionAllowed()
	{
		if (backupSet != null && backupSet.isReadOnly())
		{
			return false;
		}
		
		if (AppContext.isObm())
		{
			if (nbswMode)
			{
				return HelpIdBinder.isAllowed("OBM-NBSW-10001");
			}
			
			return HelpIdBinder.isAllowed("OBM-BSD-10004");
		}
		
		if (nbswMode)
		{
			return HelpIdBinder.isAllowed("ACB-NBSW-10001");
		}
		
		return HelpIdBinder.isAllowed("ACB-BSOD-10001");
	}
	
	/** The constructor's flag, under the name the database explorers use. */
	protected boolean isMultiCheck()
	{
		return nbswMode;
	}
	
	/** The constructor's flag, under the name the Exchange explorer uses. */
	protected boolean isAdvancedMode()
	{
		return nbswMode;
	}
	
	/** The constructor's flag, under the name the Lotus explorer uses. */
	protected boolean isNodeOnly()
	{
		return nbswMode;
	}
	
	public void addNodeSelectionListener(NodeSelectionListener l)
	{
		treeExplorerEvent.addListener(l);
	}

	public void setSelectionListener(NodeSelectionListener l)
	{
		addNodeSelectionListener(l);
	}

	public void addTreeListener(NodeSelectionListener l)
	{
		addNodeSelectionListener(l);
	}

	public void setTreeListener(NodeSelectionListener l)
	{
		addNodeSelectionListener(l);
	}

	/**
	 * Lets the user work the tree again, or holds it while it loads.
	 */
	public void setTreeEnabled(boolean isEnabled)
	{
		if (isEnabled)
		{
			enableTree();
		}
		else
		{
			disableTree();
		}
	}

	/**
	 * Expands the selected node.
	 */
	protected void expandTree()
	{
		TreePath path = jExplorerTree.getSelectionPath();
		if (path != null)
		{
			jExplorerTree.expandPath(path);
		}
	}
	
	protected abstract ExplorerNode2 createRootNode();
	
	/**
	 * The whole model is replaced rather than edited, so every expansion and selection is lost.
	 * Subclasses call this after their data source changes.
	 */
	protected void reloadTree()
	{
		ExplorerNode2 newRoot = createRootNode();
		rootTreeNode = newRoot;
		jExplorerTree.setModel(new DefaultTreeModel(newRoot));
		
		// Puts the tree back into the viewport in case its contents were replaced.
		jExplorerTreeScrollPane.getViewport().removeAll();
		jExplorerTreeScrollPane.getViewport().add(jExplorerTree);
		
		// Selecting the root fires onSelectionChanged, so listeners hear of the root after every
		// reload.
		selectNodeAndExpand(newRoot);
	}
	
	protected void selectNodeAndExpand(ExplorerNode2 node)
	{
		expandFirstChild(node);
		jExplorerTree.setSelectionPath(new TreePath(node));
	}

	/**
	 * Clicks outside any row, or on a node that is not an ExplorerNode2, are ignored. Link
	 * resolution runs after every click branch except the right-click one.
	 */
	private void handleMouse(MouseEvent evt)
	{
		if (evt == null)
		{
			return;
		}
		
		TreePath path = jExplorerTree.getPathForLocation(evt.getX(), evt.getY());
		if (path == null)
		{
			return;
		}
		
		Object selectedNode = path.getLastPathComponent();
		if (!(selectedNode instanceof ExplorerNode2))
		{
			return;
		}
		
		ExplorerNode2 explorerNode = (ExplorerNode2)selectedNode;
		// Only nodes that are both selectable and checkable react to clicks. Others only have
		// their link resolved.
		if (explorerNode.isSelectable() && explorerNode.isCheckable())
		{
			// A locked node warns and goes no further: no popup opens and no toggle happens.
			if (explorerNode.isSelectionLocked())
			{
				Dialogs.showWarning(getTopLevelAncestor(), disabledNodeMessage);
				resolveLink(explorerNode);
				
				return;
			}
			
			// A value of exactly 4 is InputEvent.BUTTON3_MASK alone, so this is a right click with
			// no other modifier keys held. The popup chosen depends on whether the node is a
			// branch.
			if (evt.getModifiers() == 4)
			{
				if (explorerNode.isSelectionLocked())
				{
					Dialogs.showWarning(getTopLevelAncestor(), disabledNodeMessage);
					
				}
				else if (explorerNode.isBranch())
				{
					showBranchPopup(evt, explorerNode);
					
				}
				else
				{
					showLeafPopup(evt, explorerNode);
				}
				
				return;
			}
			
			// Only a click in the first 16 pixels of the node's row bounds toggles its selection.
			// For example, with bounds starting at x=40, a click at x=50 toggles and one at x=70
			// does not.
			int explorerTreePath = jExplorerTree.getPathBounds(path).x;
			if (evt.getX() < explorerTreePath + 16)
			{
				if (explorerNode.isSelectionLocked())
				{
					Dialogs.showWarning(getTopLevelAncestor(), disabledNodeMessage);
				}
				else
				{
					openNode(explorerNode);
				}
			}
			
			resolveLink(explorerNode);
			
			return;
		}
		
		resolveLink(explorerNode);
	}
	
	protected void selectAndScroll(ExplorerNode2 node)
	{
		TreePath treepath = new TreePath(node.getPath());
		jExplorerTree.setSelectionPath(treepath);
		jExplorerTree.scrollPathToVisible(treepath);
	}
	
	/**
	 * Check if the selected node is a link and if the link target is the selected node. Resolve it to the next level of target until the target node is
	 * a real file. Update the selected node to correspond to the target of the link.
	 * 
	 * @return false if it is not a file link node.
	 */
	public boolean resolveLink(ExplorerNode2 node)
	{
		Object object = node.getUserObject();
		if (!(object instanceof File))
		{
			lastSelectNode = node;
			return false;
		}
		
		File currentTargetNode = (File)object;
		if (!FileOps.isLink(currentTargetNode))
		{
			lastSelectNode = node;
			return false;
		}
		
		String linkPath = currentTargetNode.getAbsolutePath();
		// Holds every file visited along the chain, so a link that leads back to an earlier step
		// is detected rather than followed forever.
		ArrayList<File> prevTargetNodeSet = new ArrayList<File>();
		do
		{
			prevTargetNodeSet.add(currentTargetNode);
			// A null result ends the loop and treats the current file as the final target.
			com.ixdaria.ani.util.FileInfo targetNodeEntry = FileOps.getLinkTarget(currentTargetNode.getPath(), false);
			if (targetNodeEntry == null)
			{
				break;
			}
			// Canonical paths make two spellings of the same file compare equal in the visited
			// list.
			currentTargetNode = new File(targetNodeEntry.getCanonicalPath());
			
			// detect if there is circular loop
			if (prevTargetNodeSet.contains(currentTargetNode))
			{
				// Puts the selection back on the last good node before the error dialog, so the
				// view does not stay on the unresolved link.
				if (lastSelectNode != null)
					selectAndScroll(lastSelectNode);
				
				Dialogs.showError(getTopLevelAncestor(),
						Messages.messages.getMessage("LINK_CANNOT_BE_RESOLVED_MSG", linkPath));
				return true;
			}
			
		}
		while (FileOps.isLink(currentTargetNode));
		
		// findNodeByPath selects and scrolls to the node it finds, expanding every node on the way
		// down.
		ExplorerNode2 treeNode = findNodeByPath(currentTargetNode.getAbsolutePath());
		if (treeNode == null)
		{
			if (lastSelectNode != null)
				selectAndScroll(lastSelectNode);
			
			Dialogs.showError(getTopLevelAncestor(),
					Messages.messages.getMessage("LINK_TARGET_NOT_FOUND_MSG", linkPath));
			
			return true;
		}
		// Returns true in every branch past the link check, whether or not the target was found.
		lastSelectNode = treeNode;
		
		return true;
	}
	
	protected void refreshNode(ExplorerNode2 node)
	{
		if (node == null)
		{
			return;
		}
		
		// nodeChanged only repaints how the node is shown; a change to its children would need a
		// structure event instead. Listeners are notified even when the model is not a
		// DefaultTreeModel.
		TreeModel treeModel = jExplorerTree.getModel();
		if (treeModel instanceof DefaultTreeModel)
		{
			((DefaultTreeModel)treeModel).nodeChanged(node);
			
			repaintTree();
		}
		
		treeExplorerEvent.notifyRefresh();
	}
	
	protected void showBranchPopup(MouseEvent evt, ExplorerNode2 node)
	{
		if (evt == null)
		{
			return;
		}
		
		// Menu items follow the node's selection state. For example, state 3 enables all three
		// items, and state 0 disables Deselect All.
		int selection = node.getSelectionState();
		jSelectAllMenuItem.setEnabled(selection != 1);
		jSelectOnlyMenuItem.setEnabled(selection == 3);
		jDeselectAllMenuItem.setEnabled(selection != 0);
		branchPopupMenu.showForNode(evt.getComponent(), evt.getX(), evt.getY(), node);
	}
	
	protected void showLeafPopup(MouseEvent evt, ExplorerNode2 node)
	{
		if (evt == null)
		{
			return;
		}
		
		int selection = node.getSelectionState();
		jSelectMenuItem.setEnabled(selection != 1);
		jDeselectMenuItem.setEnabled(selection != 0);
		leafPopupMenu.showForNode(evt.getComponent(), evt.getX(), evt.getY(), node);
	}
	
	/**
	 * Children are loaded only when a node is first expanded. The tree is disabled with a wait
	 * cursor while expandChildren runs.
	 */
	private void onExpanded(TreeExpansionEvent evt)
	{
		TreePath path = evt.getPath();
		if (path == null)
		{
			return;
		}
		
		Object object = path.getLastPathComponent();
		if (!(object instanceof ExplorerNode2))
		{
			return;
		}
		
		ExplorerNode2 node = (ExplorerNode2)object;
		disableTree();
		
		node.expandChildren();
		
		// reload(node) makes the JTree rebuild its view of the node's subtree from the children
		// just loaded.
		TreeModel treeModel = jExplorerTree.getModel();
		if (treeModel instanceof DefaultTreeModel)
		{
			((DefaultTreeModel)treeModel).reload(node);
		}

		enableTree();
	}
	
	/**
	 * Only the new lead path is reported, and a cleared selection (null path) notifies no one.
	 */
	private void onSelectionChanged(TreeSelectionEvent evt)
	{
		TreePath path = evt.getNewLeadSelectionPath();
		if (path == null)
		{
			return;
		}
		
		Object object = path.getLastPathComponent();
		if (!(object instanceof ExplorerNode2))
		{
			return;
		}
		
		treeExplorerEvent.notifyNodeSelected((ExplorerNode2)object);
	}
	
	protected void openNode(ExplorerNode2 node)
	{
		if (node == null)
		{
			return;
		}
		
		// The node computes its own next selection state; refreshNode then repaints it and tells
		// listeners.
		node.toggleSelection();
		refreshNode(node);
	}
	
	protected void openFirst(ExplorerNode2 node)
	{
		openNode(node);
	}
	
	protected void openSecond(ExplorerNode2 node)
	{
		openNode(node);
	}
	
	protected void editNode(ExplorerNode2 node)
	{
		if (node == null)
		{
			return;
		}
		
		node.edit();
		
		refreshNode(node);
	}
	
	protected void openThird(ExplorerNode2 node)
	{
		openNode(node);
	}
	
	protected void previewNode(ExplorerNode2 node)
	{
		if (node == null)
		{
			return;
		}
		
		node.preview();
		
		refreshNode(node);
	}
	
	protected void expandFirstChild(ExplorerNode2 parent)
	{
		if (parent == null || parent.getChildCount() <= 0)
		{
			return;
		}
		
		TreeNode firstChild = parent.getFirstChild();
		if (firstChild == null || !(firstChild instanceof ExplorerNode2))
		{
			return;
		}
		
		// Expanding the first child's path also expands its ancestors, so the parent opens and
		// that child's children show.
		jExplorerTree.expandPath(new TreePath(((ExplorerNode2)firstChild).getPath()));
	}

	public void reload()
	{
		reloadTree();
	}

	public void repaintTree()
	{
		jExplorerTree.repaint();
	}

	public void setBackupSet(BackupSet set)
	{
		backupSet = set;
		// The set is stored before reloading so that createRootNode can read it.
		reloadTree();
	}

	protected void disableTree()
	{
		if (jExplorerTree == null)
		{
			return;
		}
		
		jExplorerTree.setEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	protected void enableTree()
	{
		if (jExplorerTree == null)
		{
			return;
		}
		
		jExplorerTree.setEnabled(true);
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	
	/**
	 * True only when childPath lies strictly below ancestorPath; an empty ancestor or an equal
	 * path gives false. The prefix test is case-sensitive. For example, with "/" as separator,
	 * "/usr" and "/usr/bin" give true at charAt(4), and "/usr" and "/usrlocal" give false.
	 */
	public static boolean isAncestorPath(String ancestorPath, String childPath)
	{
		int ancestorLength = ancestorPath.length();
		if (ancestorLength == 0)
		{
			return false;
		}
		
		// Two leading backslashes mark a UNC path; such a child is never below an ancestor without
		// that prefix.
		if (childPath.startsWith("\\\\") && !ancestorPath.startsWith("\\\\"))
		{
			return false;
		}
		
		// the ancestor may already end with a separator, e.g. a Windows root such as C:\
		char separator = FileOps.getSeparator(childPath);
		// The second separator test covers an ancestor that ends with a separator. For example,
		// with separator '\', "C:\" and "C:\data" fail at charAt(3)='d' but pass at charAt(2)='\'.
		return childPath.length() > ancestorLength &&
				childPath.startsWith(ancestorPath) &&
				(childPath.charAt(ancestorLength) == separator || childPath.charAt(ancestorLength - 1) == separator);
	}
	
	/** The path itself or a path below it. */
	public static boolean isPathRelated(String ancestorPath, String childPath)
	{
		return ancestorPath.equals(childPath) || isAncestorPath(ancestorPath, childPath);
	}
	
	/** isAncestorPath under the names the tree nodes use. */
	public static boolean isSubPath(String ancestorPath, String childPath)
	{
		return isAncestorPath(ancestorPath, childPath);
	}
	
	public static boolean isChildPath(String ancestorPath, String childPath)
	{
		return isAncestorPath(ancestorPath, childPath);
	}
	
	public String getSelectedPath()
	{
		TreePath selectedTreePath = jExplorerTree.getSelectionPath();
		// Returns "" when the selected node is not an ExplorerNode2 or does not hold a FileEntry.
		Object selectedNode = selectedTreePath.getLastPathComponent();
		if (!(selectedNode instanceof ExplorerNode2))
		{
			return "";
		}
		
		Object userObject = ((ExplorerNode2)selectedNode).getUserObject();
		if (!(userObject instanceof FileEntry))
		{
			return "";
		}
		
		return ((FileEntry)userObject).getFullPath();
	}
	
	public void selectPath(String path)
	{
		// The search result is discarded; findNode selects and scrolls to the match itself. Only
		// descendants of the root are compared, never the root.
		Object selectedNode = jExplorerTree.getModel().getRoot();
		if (selectedNode instanceof ExplorerNode2)
		{
			findNode((ExplorerNode2)selectedNode, path);
		}
	}
	
	/**
	 * This method do <I>NOT</I> resolve a link node when given the exactly same path of the resolved path.
	 * this method will return the exact its own node. ex. if we wanna find the node "/usr/local/mysql/bin/mysql", but in fact the true node path is it's
	 * link "/usr/local/bin/mysql", this method will not be able to find the true node "/usr/local/bin/mysql" even given the resolved path of
	 * "/usr/local/mysql/bin/mysql".
	 */
	protected ExplorerNode2 findNodeByPath(String targetNodePath)
	{
		Object rootObject = jExplorerTree.getModel().getRoot();
		if (!(rootObject instanceof ExplorerNode2))
		{
			return null;
		}
		
		ExplorerNode2 rootNode = (ExplorerNode2)rootObject;
		return findNode(rootNode, targetNodePath);
	}
	
	/**
	 * Depth-first search from parentNode. It loads and expands each node it passes through, so a
	 * search leaves those branches open even when it finds nothing.
	 */
	protected ExplorerNode2 findNode(ExplorerNode2 parentNode, String path)
	{
		parentNode.expandChildren();
		
		jExplorerTree.expandPath(new TreePath(parentNode.getPath()));
		int childCount = parentNode.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			TreeNode childTreeNode = parentNode.getChildAt(i);
			if (!(childTreeNode instanceof ExplorerNode2))
			{
				continue;
			}
			
			ExplorerNode2 childNode = (ExplorerNode2)childTreeNode;
			Object object = childNode.getUserObject();
			if (!(object instanceof File))
			{
				continue;
			}
			
			String treePath = ((File)object).getPath();
			if (treePath == null)
			{
				continue;
			}
			
			// Equality ignores case, but descent uses the case-sensitive isAncestorPath.
			if (treePath.compareToIgnoreCase(path) == 0)
			{
				selectAndScroll(childNode);
				return childNode;
			}
			
			// Descends only into a child whose path contains the target. For example, a search for
			// "/usr/local/bin" goes through "/usr", then "/usr/local", then selects
			// "/usr/local/bin".
			if (isAncestorPath(treePath, path))
			{
				ExplorerNode2 searchNode = findNode(childNode, path);
				if (searchNode != null)
				{
					return searchNode;
				}
			}
		}
		
		// Null when no child matches or contains the path.
		return null;
	}
	
	// Entry points for the package's listener classes to reach the private handlers
	static void forwardSelectionChanged(JTreeExplorer explorer, TreeSelectionEvent evt)
	{
		explorer.onSelectionChanged(evt);
	}
	
	static void forwardExpanded(JTreeExplorer explorer, TreeExpansionEvent evt)
	{
		explorer.onExpanded(evt);
	}
	
	static void forwardMouseEvent(JTreeExplorer explorer, MouseEvent evt)
	{
		explorer.handleMouse(evt);
	}
	
	/**
	 * Remembers which node it was opened on, so code handling its items can read that node through
	 * getMenuNode.
	 */
	class JExplorerPopupMenu extends JPopupMenu
	{
		ExplorerNode2 menuNode = null;
		
		public JExplorerPopupMenu()
		{
			super();
		}
		
		public void showForNode(Component invoker, int x, int y, ExplorerNode2 node)
		{
			menuNode = node;
			show(invoker, x, y);
		}
		
		public ExplorerNode2 getMenuNode()
		{
			return menuNode;
		}
	}
}
