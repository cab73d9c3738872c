package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collection;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.BackupSetEntry2;
import com.ixdaria.encryptedio.DecryptOptions;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.encryptedio.RestoreOptions;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.UIResources;
import com.ixdaria.obc.ui.component.panel.RefreshableAction;

/**
 * The file page of the restore wizard: the files of the chosen backup set as of one of its backup
 * jobs, or every version when all files are shown, each with a check box for the restore. The
 * wizard gives the jobs and, for each choice, the files; a refresh asks it for them again.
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

	protected ArrayList entries = new ArrayList();

	protected ArrayList selectedEntries = new ArrayList();

	/**
	 * Lists the files of the current job and option into the panel; null lists nothing.
	 */
	protected RefreshableAction fileLister = null;

	/**
	 * The restore of the backup set shown (setBackupSet): its backup job and the files chosen.
	 */
	protected RestoreFileSet restoreSet = null;

	protected ArrayList restorerListeners = new ArrayList();

	JComboBox jOptionComboBox = new JComboBox(new Object[] { UIResources.resources.getMessage("SHOW_FILES_AS_OF_JOB"), UIResources.resources.getMessage("SHOW_ALL_FILES") });

	JComboBox jStateComboBox = new JComboBox();

	JCheckBox jSelectAllCheckBox = new JCheckBox(UIResources.resources.getMessage("SELECT_ALL"));

	DefaultTableModel fileTableModel = new JRestoreSearchExplorer.ResultTableModel();

	JTable jFileTable = new JTable(fileTableModel);

	public JFileRestorer()
	{
		super(new BorderLayout());
		JPanel northPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		northPanel.add(jOptionComboBox);
		northPanel.add(jStateComboBox);
		northPanel.add(jSelectAllCheckBox);
		add(northPanel, BorderLayout.NORTH);
		add(new JScrollPane(jFileTable), BorderLayout.CENTER);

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

	public void setFileLister(RefreshableAction fileLister)
	{
		this.fileLister = fileLister;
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
		if (restoreSet != null)
		{
			reload();
		}
	}

	/**
	 * Lists these files; the check boxes of the files still chosen stay set.
	 */
	public void setEntries(ArrayList list)
	{
		entries = list == null ? new ArrayList() : new ArrayList(list);
		fileTableModel.setRowCount(0);
		for (int i = 0; i < entries.size(); i++)
		{
			Object entry = entries.get(i);
			fileTableModel.addRow(new Object[] { Boolean.valueOf(selectedEntries.contains(entry)), String.valueOf(entry) });
		}
	}

	/**
	 * The files whose check box is set.
	 */
	public ArrayList getSelectedEntries()
	{
		selectedEntries = new ArrayList();
		for (int i = 0; i < fileTableModel.getRowCount() && i < entries.size(); i++)
		{
			if (Boolean.TRUE.equals(fileTableModel.getValueAt(i, 0)))
			{
				selectedEntries.add(entries.get(i));
			}
		}
		return selectedEntries;
	}

	/**
	 * Asks for the files of the current job and option again.
	 */
	public void reload()
	{
		getSelectedEntries();
		if (fileLister != null)
		{
			fileLister.onRefresh();
		}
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
	 * Sets or clears every check box of the list.
	 */
	protected void onSelectionChanged(ItemEvent e)
	{
		Boolean selected = Boolean.valueOf(e.getStateChange() == ItemEvent.SELECTED);
		for (int i = 0; i < fileTableModel.getRowCount(); i++)
		{
			fileTableModel.setValueAt(selected, i, 0);
		}
		getSelectedEntries();
	}

	protected void onItemChanged(ItemEvent e)
	{
		getSelectedEntries();
	}

	/**
	 * Shows the files of this backup set as of its current backup job; its files are listed from
	 * the backup server.
	 */
	public void setBackupSet(BackupSet backupSet)
	{
		restoreSet = backupSet == null ? null : new RestoreFileSet(AppContext.getBackupContext(),
			new BackupSetEntry2(backupSet.getName(), "", backupSet.getId(), backupSet.getType(), backupSet.getExchangeVersion()));
		setFileLister(new RefreshableAction()
		{
			public void onRefresh()
			{
				listFiles();
			}
		});
		ArrayList jobs = new ArrayList();
		jobs.add("Current");
		setJobs(jobs);
	}

	/**
	 * Lists the top files of the set, as of the chosen job or (all files shown) every version.
	 */
	protected void listFiles()
	{
		if (restoreSet == null)
		{
			return;
		}
		restoreSet.setBackupJob(showAll ? "" : selectedJob);
		Collection list = ExplorerNode.listDirectory(restoreSet, "", selectedJob);
		setEntries(list == null ? null : new ArrayList(list));
	}

	/**
	 * The restore set with the files checked in the list (and those a search added) as its
	 * selection.
	 */
	public RestoreFileSet getRestoreSet()
	{
		if (restoreSet != null)
		{
			restoreSet.setBackupJob(showAll ? "" : selectedJob);
			ArrayList included = restoreSet.getIncludedFiles();
			included.removeAll(entries);
			included.addAll(getSelectedEntries());
		}
		return restoreSet;
	}

	/**
	 * Checks the listed files the restore set has in its selection again (after a search).
	 */
	public void refreshSelection()
	{
		if (restoreSet != null)
		{
			selectedEntries = new ArrayList(restoreSet.getIncludedFiles());
			setEntries(entries);
		}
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
	 * The listener is told the path of the first file checked ("" when none) as the checks change.
	 */
	public void addRestorerListener(PathSelectionAdapter listener)
	{
		if (restorerListeners.isEmpty())
		{
			fileTableModel.addTableModelListener(new TableModelListener()
			{
				public void tableChanged(TableModelEvent e)
				{
					firePathSelected();
				}
			});
		}
		restorerListeners.add(listener);
	}

	protected void firePathSelected()
	{
		ArrayList selected = getSelectedEntries();
		String path = "";
		if (!selected.isEmpty() && selected.get(0) instanceof FileEntry)
		{
			path = ((FileEntry) selected.get(0)).getFullPath();
		}
		for (int i = 0; i < restorerListeners.size(); i++)
		{
			((PathSelectionAdapter) restorerListeners.get(i)).onPathSelected(path);
		}
	}
}
