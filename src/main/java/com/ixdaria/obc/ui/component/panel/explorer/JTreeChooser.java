package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * A tree to choose one folder from, built by the subclass (buildRoot) from the nodes it lists.
 * Children of a node are loaded when the node is expanded.
 */
public abstract class JTreeChooser extends JPanel
{
	protected JTree jExplorerTree = new JTree(new DefaultTreeModel(null));
	JScrollPane jExplorerTreeScrollPane = new JScrollPane(jExplorerTree);

	public JTreeChooser()
	{
		super(new BorderLayout());

		jExplorerTree.setFont(new java.awt.Font("Dialog", 0, 12));
		jExplorerTree.setCellRenderer(new ChooserTreeCellRenderer());
		jExplorerTree.setRowHeight(17);
		jExplorerTree.setShowsRootHandles(true);
		jExplorerTree.putClientProperty("JTree.lineStyle", "Angled");
		jExplorerTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		jExplorerTreeScrollPane.getViewport().setBackground(Color.white);
		add(jExplorerTreeScrollPane, BorderLayout.CENTER);

		jExplorerTree.addTreeExpansionListener(new TreeChooserExpansionListener(this));
		jExplorerTree.addTreeSelectionListener(new TreeChooserSelectionListener(this));
	}

	/**
	 * The root of the tree: by default the backup server node with its first level
	 * (buildServerTree); a chooser of local folders builds its own.
	 */
	protected ExplorerNode2 buildRoot()
	{
		return buildServerTree();
	}

	protected ExplorerNode2 buildServerTree()
	{
		return null;
	}

	/**
	 * Builds the tree from buildRoot and opens its first level.
	 */
	protected void expandTree()
	{
		ExplorerNode2 root = buildRoot();
		jExplorerTree.setModel(new DefaultTreeModel(root));
		if (root != null)
			jExplorerTree.expandPath(new TreePath(root.getPath()));
	}

	/**
	 * Builds the tree again, after what it lists has changed.
	 */
	public void reload()
	{
		expandTree();
	}

	/**
	 * Loads the children of the expanded node (in place of its placeholder) and shows them.
	 */
	static void handleExpansion(JTreeChooser chooser, TreeExpansionEvent e)
	{
		Object node = e.getPath().getLastPathComponent();
		if (!(node instanceof ExplorerNode2))
			return;

		if (((ExplorerNode2)node).expandChildren())
		{
			TreeModel model = chooser.jExplorerTree.getModel();
			if (model instanceof DefaultTreeModel)
				((DefaultTreeModel)model).nodeStructureChanged((ExplorerNode2)node);
		}
	}

	/**
	 * Keeps the chosen node in view.
	 */
	static void handleSelection(JTreeChooser chooser, TreeSelectionEvent e)
	{
		TreePath path = e.getNewLeadSelectionPath();
		if (path != null)
			chooser.jExplorerTree.scrollPathToVisible(path);
	}
}
