package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * A panel showing a tree of a backup set's items in a scroll pane. Subclasses build the root in
 * createRootNode; the tree is built again on each setBackupSet or refreshTree. A node's children
 * are loaded when it is expanded, and a right click shows the popup menu for the node under it.
 * Node listeners hear of each selected node and of each time the tree has been built.
 */
public abstract class BasePanel extends JPanel
{
	protected JTree tree = new JTree(new DefaultTreeModel(null));
	protected JPopupMenu popupMenu = new JPopupMenu();
	protected BackupSet backupSet = null;
	protected String hintMessage = "";
	private final ArrayList nodeListeners = new ArrayList();

	public BasePanel()
	{
		setLayout(new BorderLayout());
		tree.setShowsRootHandles(true);
		tree.addTreeExpansionListener(new TreeExpansionHandler(this));
		tree.addMouseListener(new MousePressHandler(this));
		tree.addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged(TreeSelectionEvent e)
			{
				TreePath path = e.getNewLeadSelectionPath();
				Object node = path == null ? null : path.getLastPathComponent();
				if (node instanceof FileTreeNode)
				{
					onSelectPath((FileTreeNode) node);
					for (int i = 0; i < nodeListeners.size(); i++)
					{
						((BackupEventListener2) nodeListeners.get(i)).onFileEvent((FileTreeNode) node);
					}
				}
			}
		});
		add(new JScrollPane(tree), BorderLayout.CENTER);
	}

	/**
	 * The root of the tree for the current backup set.
	 */
	protected abstract FileTreeNode createRootNode();

	public void setBackupSet(BackupSet backupSet)
	{
		this.backupSet = backupSet;
		reloadTree();
	}

	protected void reloadTree()
	{
		FileTreeNode root = createRootNode();
		root.loadChildren();
		tree.setModel(new DefaultTreeModel(root));
		for (int i = 0; i < nodeListeners.size(); i++)
		{
			((BackupEventListener2) nodeListeners.get(i)).onComplete();
		}
	}

	public void refreshTree()
	{
		reloadTree();
	}

	public void addNodeListener(BackupEventListener2 listener)
	{
		nodeListeners.add(listener);
	}

	/**
	 * Lists the node's children again.
	 */
	protected void refreshNode(FileTreeNode node)
	{
		node.childrenLoaded = false;
		node.loadChildren();
		((DefaultTreeModel) tree.getModel()).nodeStructureChanged(node);
	}

	protected void updateNode(FileTreeNode node)
	{
		((DefaultTreeModel) tree.getModel()).nodeChanged(node);
	}

	/**
	 * Called when a node is selected.
	 */
	protected void onSelectPath(FileTreeNode node)
	{
	}

	/**
	 * Called before the popup menu is shown for the node.
	 */
	protected void preparePopup(MouseEvent event, FileTreeNode node)
	{
	}

	static final void onTreeExpanded(BasePanel panel, TreeExpansionEvent e)
	{
		Object node = e.getPath().getLastPathComponent();
		if (node instanceof FileTreeNode && ((FileTreeNode) node).loadChildren())
		{
			((DefaultTreeModel) panel.tree.getModel()).nodeStructureChanged((FileTreeNode) node);
		}
	}

	static final void handleMousePressed(BasePanel panel, MouseEvent e)
	{
		if (!e.isPopupTrigger() && e.getButton() != MouseEvent.BUTTON3)
		{
			return;
		}
		TreePath path = panel.tree.getPathForLocation(e.getX(), e.getY());
		if (path == null || !(path.getLastPathComponent() instanceof FileTreeNode))
		{
			return;
		}
		panel.tree.setSelectionPath(path);
		panel.preparePopup(e, (FileTreeNode) path.getLastPathComponent());
		panel.popupMenu.show(panel.tree, e.getX(), e.getY());
	}
}
