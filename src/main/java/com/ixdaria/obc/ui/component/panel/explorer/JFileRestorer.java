package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JPanel;

import com.ixdaria.afc.ui.JIxdariaRadioButtonPanel;
import com.ixdaria.afc.ui.JIxdariaScrollPane;
import com.ixdaria.afc.ui.JIxdariaSplitPane;
import com.ixdaria.afc.ui.JIxdariaTable;
import com.ixdaria.afc.ui.table.ColumnTableModel;
import com.ixdaria.encryptedio.BackupEvent;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.DecryptListCmd;
import com.ixdaria.encryptedio.DecryptOptions;
import com.ixdaria.encryptedio.NameVector;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.encryptedio.RestoreListCmd;
import com.ixdaria.encryptedio.RestoreOptions;
import com.ixdaria.encryptedio.StringPair;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.UIResources;
import com.ixdaria.obc.ui.component.JTextIconButton;
import com.ixdaria.obc.ui.component.panel.JRestoreFilterPanel;
import com.ixdaria.obc.ui.component.panel.RefreshableAction;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.encryptedio.FileDateUtils;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.obc.ui.FontDefaults;
import java.util.Date;

/**
 * The file page of the restore wizard, in the shape of JFileExplorer: the folder tree of the chosen
 * backup set (a JTreeRestorer, whose check boxes choose what is restored) on the left, the entries
 * of the selected folder on the right. The files are those of one of the set's backup jobs, or
 * every version when all files are shown.
 */
public class JFileRestorer extends JPanel
{
	private static final Icon deleteButtonIcon = new ImageIcon(JFileRestorer.class.getResource("/images/ico-b_remove.png"));

	private static final Icon filterButtonIcon = new ImageIcon(JFileRestorer.class.getResource("/images/ctrl30_filter.png"));

	/**
	 * Set once the panel is filled; the version choices are heard only then, so filling them does
	 * not reload the list.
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

	JCheckBox jSelectAllCheckBox = new JCheckBox(UIResources.resources.getMessage("SELECT_ALL"));

	JIxdariaSplitPane jExplorerSplitPane = new JIxdariaSplitPane();

	protected JPanel jFolderPanel = new JPanel(new BorderLayout());

	protected JTreeRestorer jFolderTreeExplorer = new JFileTreeRestorer();

	ColumnTableModel fileTableModel = new ColumnTableModel(columnNames);

	/**
	 * The versions shown: every version, or those as of a backup time (a job of the server, or a
	 * backup of a local copy) of one of the set's dates.
	 */
	protected JPanel jAsOfTimePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));

	protected JIxdariaRadioButtonPanel jAsOfTimeRadioButton = new JIxdariaRadioButtonPanel(UIResources.resources.getMessage("SHOW_FILES_AS_OF_JOB"));

	protected JComboBox jAsOfDateComboBox = new JComboBox();

	protected JComboBox jAsOfTimeComboBox = new JComboBox();

	protected JIxdariaRadioButtonPanel jAllTimeRadioButton = new JIxdariaRadioButtonPanel(UIResources.resources.getMessage("SHOW_ALL_FILES"));

	/**
	 * Shows or hides the filter of the restore.
	 */
	protected JTextIconButton jFilterButton = new JTextIconButton(UIResources.resources.getMessage("FILTER"), filterButtonIcon)
	{
		protected void processActionPerformed(java.awt.event.ActionEvent e)
		{
			jRestoreFilterPanel.setVisible(!jRestoreFilterPanel.isVisible());
		}
	};

	/**
	 * The filter the files restored pass while it shows.
	 */
	protected JRestoreFilterPanel jRestoreFilterPanel = new JRestoreFilterPanel();

	JPanel jVersionPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));

	/**
	 * Deletes the chosen files from the local copy the restorer shows.
	 */
	protected JTextIconButton jDeleteButton = new JTextIconButton(UIResources.resources.getMessage("DELETE"), deleteButtonIcon)
	{
		protected void processActionPerformed(java.awt.event.ActionEvent e)
		{
			deleteSelectedFiles();
		}
	};

	JIxdariaTable jFileTable = new JIxdariaTable();

	public JFileRestorer()
	{
		super(new BorderLayout());
		JPanel northPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		northPanel.add(jSelectAllCheckBox);
		jAsOfTimePanel.add(jAsOfTimeRadioButton);
		jAsOfTimePanel.add(jAsOfDateComboBox);
		jAsOfTimePanel.add(jAsOfTimeComboBox);
		jVersionPanel.add(jAsOfTimePanel);
		jVersionPanel.add(jAllTimeRadioButton);
		jVersionPanel.add(jFilterButton);
		jVersionPanel.add(jDeleteButton);
		ButtonGroup versionGroup = new ButtonGroup();
		versionGroup.add(jAsOfTimeRadioButton.getRadioButton());
		versionGroup.add(jAllTimeRadioButton.getRadioButton());
		jAsOfTimeRadioButton.setChecked(true);
		JPanel jTopPanel = new JPanel(new BorderLayout());
		jTopPanel.add(northPanel, BorderLayout.NORTH);
		jTopPanel.add(jVersionPanel, BorderLayout.SOUTH);
		jRestoreFilterPanel.setVisible(false);
		jTopPanel.add(jRestoreFilterPanel, BorderLayout.CENTER);
		jVersionPanel.setVisible(false);
		add(jTopPanel, BorderLayout.NORTH);

		jFileTable.setModel(fileTableModel);
		jFileTable.setCellRenderer(new FileRestorerTableCellRenderer());
		jFolderTreeExplorer.setBorder(null);
		jFolderPanel.add(jFolderTreeExplorer, BorderLayout.CENTER);
		JIxdariaScrollPane jFileTableScrollPane = new JIxdariaScrollPane();
		jFileTableScrollPane.getViewport().add(jFileTable);
		jExplorerSplitPane.add(jFolderPanel, JIxdariaSplitPane.LEFT);
		jExplorerSplitPane.add(jFileTableScrollPane, JIxdariaSplitPane.RIGHT);
		jExplorerSplitPane.setDividerLocation(200);
		add(jExplorerSplitPane, BorderLayout.CENTER);
		jFolderTreeExplorer.addTreeListener(treeListener);

		jAsOfTimeRadioButton.addItemListener(new RestorerOptionListener(this));
		jAllTimeRadioButton.addItemListener(new RestorerOptionListener(this));
		jAsOfDateComboBox.addItemListener(new RestorerStateListener(this));
		jAsOfTimeComboBox.addItemListener(new RestorerStateListener(this));
		jSelectAllCheckBox.addItemListener(new RestorerSelectionListener(this));
		populating = true;
		applyLabels();
	}

	/**
	 * Binds the controls to their function areas; a restorer from the server has none of its own.
	 */
	protected void applyLabels()
	{
	}

	/**
	 * The backup dates of the set shown, newest first. The first date is chosen.
	 */
	protected void updateDateList(NameVector dates)
	{
		populating = false;
		jVersionPanel.setVisible(true);
		jAsOfDateComboBox.removeAllItems();
		for (int i = 0; dates != null && i < dates.size(); i++)
		{
			jAsOfDateComboBox.addItem(new BackupEvent(String.valueOf(dates.get(i))));
		}
		populating = true;
		onVersionChanged(true);
	}

	/**
	 * The backup jobs of the chosen date on the server, newest first (pairs of the job name and
	 * the time shown); null when the listing fails.
	 */
	protected Collection getSelectedVersion()
	{
		RestoreFileSet set = getRestoreSet();
		Object date = jAsOfDateComboBox.getSelectedItem();
		try
		{
			if (set != null && date instanceof BackupEvent)
			{
				ArrayList times = new ArrayList(RestoreListCmd.listBackupJobTimes(AppContext.getContext(), set.getJobName(), ((BackupEvent) date).getEventTime()));
				times.sort((a, b) -> ((StringPair) b).getKey().compareTo(((StringPair) a).getKey()));
				return times;
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}

	/**
	 * Shows the files as of the chosen backup time (after a new date, its times are listed again
	 * and the latest is chosen), or every version when all files are shown.
	 */
	protected void onVersionChanged(boolean dateChanged)
	{
		if (dateChanged)
		{
			populating = false;
			jAsOfTimeComboBox.removeAllItems();
			Collection times = getSelectedVersion();
			for (Iterator i = times == null ? null : times.iterator(); i != null && i.hasNext();)
			{
				StringPair time = (StringPair) i.next();
				jAsOfTimeComboBox.addItem(new BackupEvent(time.getKey(), time.getValue()));
			}
			populating = true;
		}
		Object time = jAsOfTimeComboBox.getSelectedItem();
		showAll = jAllTimeRadioButton.isChecked();
		selectedJob = time instanceof BackupEvent ? ((BackupEvent) time).getEventTime() : null;
		if (showAll || selectedJob != null)
		{
			reload();
		}
	}

	/**
	 * The filter the listing of files to delete goes through; null deletes the whole selection.
	 */
	public DecryptOptions getListSettings()
	{
		return getDecryptOptions();
	}

	/**
	 * Deletes the chosen files; only a restorer of a local copy has files it may delete.
	 */
	protected void deleteSelectedFiles()
	{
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
		(showAll ? jAllTimeRadioButton : jAsOfTimeRadioButton).setChecked(true);
		populating = true;
		if (jFolderTreeExplorer.getRestoreFileSet() != null)
		{
			reload();
		}
	}

	/**
	 * Loads the tree of the current job, or of every version when all files are shown. A tree
	 * loaded anew has a restore set of its own with nothing chosen, so "Select all" is unticked.
	 */
	public void reload()
	{
		RestoreFileSet shown = getRestoreSet();
		jFolderTreeExplorer.setBackupJob(showAll ? "" : selectedJob);
		if (getRestoreSet() != shown)
		{
			jSelectAllCheckBox.setSelected(false);
		}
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
		updateHeaders(node);
		fileTableModel.setRows(rows);
	}

	/**
	 * Names the table's columns for the items of the folder shown; a file restorer's stay as they
	 * are.
	 */
	protected void updateHeaders(ExplorerNode2 node)
	{
	}

	/**
	 * All files or those as of a job were chosen.
	 */
	protected void onOptionChanged(ItemEvent e)
	{
		onVersionChanged(false);
	}

	/**
	 * A date (whose times are listed again) or a time was chosen.
	 */
	protected void onStateChanged(ItemEvent e)
	{
		onVersionChanged(e.getSource() == jAsOfDateComboBox);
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
			if (value instanceof ExplorerNode && ((ExplorerNode) value).isLibrary() != selected)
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
	 * Shows the folder tree of this backup set as of its latest backup job; its jobs and files are
	 * listed from the backup server. Delete is hidden: it deletes files of a local copy only.
	 */
	public void setBackupSet(BackupSet backupSet)
	{
		jFolderTreeExplorer.setBackupSet(backupSet);
		jDeleteButton.setVisible(false);
		NameVector dates = null;
		try
		{
			if (backupSet != null)
			{
				dates = RestoreListCmd.findBackupSet(AppContext.getContext(), backupSet.getID());
				Collections.sort(dates, DecryptListCmd.versionComparator);
			}
		}
		catch (Exception e)
		{
			Dialogs.showError(this, e.getMessage());
		}
		updateDateList(dates);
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
	 * The filter the restore lists files through while it shows; null restores the whole selection.
	 */
	public DecryptOptions getDecryptOptions()
	{
		return jRestoreFilterPanel.isVisible() ? jRestoreFilterPanel.getFilter() : null;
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

	/**
	 * Draws the entries of the restorer's file table as the file explorer's table draws its files:
	 * the check box, icon and name of the node, then the size and last modified date the backup
	 * server gave the entry.
	 */
	public static class FileRestorerTableCellRenderer extends JFileExplorer.FileExplorerTableCellRenderer
	{
		public FileRestorerTableCellRenderer()
		{
			super();
		}

		/**
		 * Folders show no size.
		 */
		protected String getSizeText(ExplorerNode2 node)
		{
			Object userObject = node == null ? null : node.getUserObject();
			if (userObject instanceof FileEntry)
			{
				return node.isFolder() ? "" : Long.toString(((FileEntry) userObject).getFileSize());
			}
			return super.getSizeText(node);
		}

		protected String getDateText(ExplorerNode2 node)
		{
			Object userObject = node == null ? null : node.getUserObject();
			if (userObject instanceof FileEntry)
			{
				Date date = FileDateUtils.getFileDate((FileEntry) userObject);
				return date == null ? "" : DateFormatter.format(date, FontDefaults.getLocale());
			}
			return super.getDateText(node);
		}
	}
}
