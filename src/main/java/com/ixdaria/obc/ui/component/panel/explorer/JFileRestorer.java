package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import com.ixdaria.afc.ui.JIxdariaScrollPane;
import com.ixdaria.afc.ui.JIxdariaSplitPane;
import com.ixdaria.afc.ui.JIxdariaTable;
import com.ixdaria.afc.ui.table.ColumnTableModel;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.DecryptOptions;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.encryptedio.RestoreOptions;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.UIResources;
import com.ixdaria.obc.ui.component.panel.RefreshableAction;

/**
 * The file page of the restore wizard, in the shape of JFileExplorer: the folder tree of the chosen
 * backup set (a JTreeRestorer, whose check boxes choose what is restored) on the left, the entries
 * of the selected folder on the right. The files are those of one of the set's backup jobs, or
 * every version when all files are shown.
 */
public class JFileRestorer extends JPanel
{
	/**
	 * Set once the panel is filled; the option and job combo boxes are heard only then, so
	 * filling them does not reload the list.
	 */
	boolean populating = false;

	protected boolean showAll = false;

	protected String selectedJob = null;

	protected ArrayList restorerListeners = new ArrayList();

	/**
	 * Shows the entries of the folder the tree selects in the table.
	 */
	protected NodeSelectionListener treeListener = new NodeSelectionListener()
	{
		public void onNodeSelected(ExplorerNode2 node)
		{
			showNode(node);
		}

		public void onSelectionCleared()
		{
			showNode(null);
		}
	};

	protected String[] columnNames = { Messages.resources.getMessage("NAME"), Messages.resources.getMessage("SIZE"),
		Messages.resources.getMessage("DATE_MODIFIED") };

	JComboBox jOptionComboBox = new JComboBox(new Object[] { UIResources.resources.getMessage("SHOW_FILES_AS_OF_JOB"), UIResources.resources.getMessage("SHOW_ALL_FILES") });

	JComboBox jStateComboBox = new JComboBox();

	JCheckBox jSelectAllCheckBox = new JCheckBox(UIResources.resources.getMessage("SELECT_ALL"));

	JIxdariaSplitPane jExplorerSplitPane = new JIxdariaSplitPane();

	protected JPanel jFolderPanel = new JPanel(new BorderLayout());

	protected JTreeRestorer jFolderTreeExplorer = new JFileTreeRestorer();

	ColumnTableModel fileTableModel = new ColumnTableModel(columnNames);

	JIxdariaTable jFileTable = new JIxdariaTable();

	public JFileRestorer()
	{
		super(new BorderLayout());
		JPanel northPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		northPanel.add(jOptionComboBox);
		northPanel.add(jStateComboBox);
		northPanel.add(jSelectAllCheckBox);
		add(northPanel, BorderLayout.NORTH);

		jFileTable.setModel(fileTableModel);
		jFileTable.setCellRenderer(new JFileRestorer$FileRestorerTableCellRenderer());
		jFolderTreeExplorer.setBorder(null);
		jFolderPanel.add(jFolderTreeExplorer, BorderLayout.CENTER);
		JIxdariaScrollPane jFileTableScrollPane = new JIxdariaScrollPane();
		jFileTableScrollPane.getViewport().add(jFileTable);
		jExplorerSplitPane.add(jFolderPanel, JIxdariaSplitPane.LEFT);
		jExplorerSplitPane.add(jFileTableScrollPane, JIxdariaSplitPane.RIGHT);
		jExplorerSplitPane.setDividerLocation(200);
		add(jExplorerSplitPane, BorderLayout.CENTER);
		jFolderTreeExplorer.addTreeListener(treeListener);

		jOptionComboBox.addItemListener(new RestorerOptionListener(this));
		jStateComboBox.addItemListener(new RestorerStateListener(this));
		jSelectAllCheckBox.addItemListener(new RestorerSelectionListener(this));
		populating = true;
	}

	/**
	 * The backup jobs the files can be shown as of, newest first; the first is chosen.
	 */
	public void setJobs(ArrayList jobs)
	{
		populating = false;
		jStateComboBox.removeAllItems();
		for (int i = 0; jobs != null && i < jobs.size(); i++)
		{
			jStateComboBox.addItem(jobs.get(i));
		}
		selectedJob = jStateComboBox.getItemCount() > 0 ? String.valueOf(jStateComboBox.getItemAt(0)) : null;
		populating = true;
		reload();
	}

	public RefreshableAction getRefreshAction()
	{
		return new RestorerRefreshListener(this);
	}

	public String getSelectedJob()
	{
		return selectedJob;
	}

	public boolean isShowAll()
	{
		return showAll;
	}

	public void setShowAll(boolean showAll)
	{
		this.showAll = showAll;
		populating = false;
		jOptionComboBox.setSelectedIndex(showAll ? 1 : 0);
		populating = true;
		if (jFolderTreeExplorer.getRestoreFileSet() != null)
		{
			reload();
		}
	}

	/**
	 * Loads the tree of the current job, or of every version when all files are shown.
	 */
	public void reload()
	{
		jFolderTreeExplorer.setBackupJob(showAll ? "" : selectedJob);
	}

	/**
	 * Lists the entries under this folder node in the table; null empties it.
	 */
	protected void showNode(ExplorerNode2 node)
	{
		Vector rows = new Vector();
		if (node != null)
		{
			node.collectNodes(rows, 0, Integer.MAX_VALUE);
		}
		fileTableModel.setRows(rows);
	}

	protected void onOptionChanged(ItemEvent e)
	{
		showAll = jOptionComboBox.getSelectedIndex() == 1;
		reload();
	}

	protected void onStateChanged(ItemEvent e)
	{
		Object job = e.getItem();
		selectedJob = job == null ? null : String.valueOf(job);
		reload();
	}

	/**
	 * Checks or clears every entry the table shows.
	 */
	protected void onSelectionChanged(ItemEvent e)
	{
		boolean selected = e.getStateChange() == ItemEvent.SELECTED;
		for (int i = 0; i < fileTableModel.getRowCount(); i++)
		{
			Object value = fileTableModel.getValueAt(i, 0);
			if (value instanceof ExplorerNode && ((ExplorerNode) value).isRestorable() != selected)
			{
				((ExplorerNode) value).toggleSelection();
			}
		}
		refreshSelection();
	}

	protected void onItemChanged(ItemEvent e)
	{
		refreshSelection();
	}

	/**
	 * Shows the folder tree of this backup set as of its current backup job; its files are listed
	 * from the backup server.
	 */
	public void setBackupSet(BackupSet backupSet)
	{
		jFolderTreeExplorer.setBackupSet(backupSet);
		ArrayList jobs = new ArrayList();
		jobs.add("Current");
		setJobs(jobs);
	}

	/**
	 * The restore set of the tree, whose check boxes hold its selection.
	 */
	public RestoreFileSet getRestoreSet()
	{
		return jFolderTreeExplorer.getRestoreFileSet();
	}

	/**
	 * Shows the checks of the restore set again (after a search added files to it).
	 */
	public void refreshSelection()
	{
		jFolderTreeExplorer.repaintTree();
		fileTableModel.fireTableDataChanged();
	}

	/**
	 * The filter the restore lists files through; null restores the whole selection.
	 */
	public DecryptOptions getDecryptOptions()
	{
		return null;
	}

	/**
	 * The options of this kind of source the restore adds to the advanced ones; a file restorer
	 * has none.
	 */
	public RestoreOptions getSourceOptions()
	{
		return null;
	}

	/**
	 * The listener is told the path of the folder the tree selects ("" when none).
	 */
	public void addRestorerListener(final PathSelectionAdapter listener)
	{
		restorerListeners.add(listener);
		jFolderTreeExplorer.addTreeListener(new NodeSelectionListener()
		{
			public void onNodeSelected(ExplorerNode2 node)
			{
				listener.onPathSelected(jFolderTreeExplorer.getSelectedPath());
			}

			public void onSelectionCleared()
			{
				listener.onPathSelected("");
			}
		});
	}
}
