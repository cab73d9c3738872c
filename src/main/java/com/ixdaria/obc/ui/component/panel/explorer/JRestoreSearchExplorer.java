package com.ixdaria.obc.ui.component.panel.explorer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

import com.ixdaria.obc.ui.UIResources;

/**
 * The search page of the restore and decrypt windows: a name pattern, its match mode and whether
 * sub-folders are searched; the matches are listed with a check box each. A subclass runs the
 * search over its own source in startSearch and stops it in stopSearch.
 */
public abstract class JRestoreSearchExplorer extends JPanel
{
	/**
	 * Match modes of getMatchMode, in the order of the match mode combo box.
	 */
	public static final String MATCH_CONTAINS = "CONTAINS";

	public static final String MATCH_STARTS_WITH = "STARTS_WITH";

	public static final String MATCH_EXACT = "EXACT";

	protected static final String[] MATCH_MODES = { MATCH_CONTAINS, MATCH_STARTS_WITH, MATCH_EXACT };

	protected Window owner;

	/**
	 * What the search runs over: a backup set, a job context; the subclass knows which.
	 */
	protected Object sourceNode = null;

	/**
	 * Set once the panel is built; the listeners of the windows' generations read it under their
	 * names, and events before that are dropped.
	 */
	boolean searchActive = false;

	boolean listenersEnabled = false;

	boolean initialized = false;

	boolean searchEnabled = false;

	boolean eventsEnabled = false;

	protected Object searchTask = null;

	/**
	 * The thread a running search runs on; null when none runs.
	 */
	protected Thread searchThread = null;

	protected ArrayList results = new ArrayList();

	JTextField jMatchPatternTextField = new JTextField(20);

	JComboBox jMatchModeComboBox = new JComboBox(MATCH_MODES);

	JCheckBox jSearchSubfolderCheckBox = new JCheckBox(UIResources.resources.getMessage("SEARCH_SUBFOLDER"), true);

	JButton jSearchButton = new JButton(UIResources.resources.getMessage("SEARCH"));

	JButton jStopButton = new JButton(UIResources.resources.getMessage("STOP"));

	JProgressBar jSearchProgressBar = new JProgressBar();

	JPanel jSearchFilePathPanel = new JPanel(new BorderLayout());

	JComponent jSearchFilePath = new JLabel();

	DefaultTableModel resultModel = new ResultTableModel();

	JTable jResultTable = new JTable(resultModel);

	public JRestoreSearchExplorer(Window owner)
	{
		super(new BorderLayout());
		this.owner = owner;

		JPanel criteriaPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
		criteriaPanel.add(jMatchPatternTextField);
		criteriaPanel.add(jMatchModeComboBox);
		criteriaPanel.add(jSearchSubfolderCheckBox);
		criteriaPanel.add(jSearchButton);
		criteriaPanel.add(jStopButton);

		JPanel northPanel = new JPanel(new BorderLayout());
		northPanel.add(jSearchFilePathPanel, BorderLayout.NORTH);
		northPanel.add(criteriaPanel, BorderLayout.CENTER);
		jSearchFilePathPanel.add(jSearchFilePath, BorderLayout.CENTER);

		add(northPanel, BorderLayout.NORTH);
		add(new JScrollPane(jResultTable), BorderLayout.CENTER);
		add(jSearchProgressBar, BorderLayout.SOUTH);

		jStopButton.setEnabled(false);
		jSearchButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				startSearch();
			}
		});
		jStopButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				stopSearch();
			}
		});
		jMatchModeComboBox.addItemListener(new SearchOptionItemListener(this));
		jSearchSubfolderCheckBox.addItemListener(new SearchCheckItemListener(this));
		jResultTable.addMouseListener(new RestoreSearchMouseAdapter(this));

		setSearchActive(true);
	}

	protected void setSearchActive(boolean active)
	{
		searchActive = active;
		listenersEnabled = active;
		initialized = active;
		searchEnabled = active;
		eventsEnabled = active;
	}

	public void setSourceNode(Object sourceNode)
	{
		this.sourceNode = sourceNode;
		showResults(new ArrayList());
	}

	protected abstract void startSearch();

	protected abstract void stopSearch();

	public boolean isSearchSubfolder()
	{
		return jSearchSubfolderCheckBox.isSelected();
	}

	public String getMatchMode()
	{
		Object mode = jMatchModeComboBox.getSelectedItem();
		return mode == null ? MATCH_CONTAINS : mode.toString();
	}

	/**
	 * Whether a name matches the pattern in the chosen mode, case ignored; an empty pattern
	 * matches every name.
	 */
	public boolean matches(String name)
	{
		String pattern = jMatchPatternTextField.getText().trim().toLowerCase();
		if (pattern.length() == 0)
		{
			return true;
		}
		String value = name == null ? "" : name.toLowerCase();
		String mode = getMatchMode();
		if (MATCH_EXACT.equals(mode))
		{
			return value.equals(pattern);
		}
		if (MATCH_STARTS_WITH.equals(mode))
		{
			return value.startsWith(pattern);
		}
		return value.indexOf(pattern) >= 0;
	}

	/**
	 * Replaces the listed matches.
	 */
	public void showResults(ArrayList list)
	{
		results = new ArrayList();
		resultModel.setRowCount(0);
		addSearchResults(list);
	}

	/**
	 * Adds matches to the list as a running search reports them; none is checked.
	 */
	public void addSearchResults(ArrayList list)
	{
		if (list == null)
		{
			return;
		}
		for (int i = 0; i < list.size(); i++)
		{
			results.add(list.get(i));
			resultModel.addRow(new Object[] { Boolean.FALSE, String.valueOf(list.get(i)) });
		}
	}

	public void showSearchResults(ArrayList list)
	{
		showResults(list);
	}

	public void addResults(ArrayList list)
	{
		addSearchResults(list);
	}

	/**
	 * The matches whose check box is set.
	 */
	public ArrayList getSelectedResults()
	{
		ArrayList selected = new ArrayList();
		for (int i = 0; i < resultModel.getRowCount() && i < results.size(); i++)
		{
			if (Boolean.TRUE.equals(resultModel.getValueAt(i, 0)))
			{
				selected.add(results.get(i));
			}
		}
		return selected;
	}

	/**
	 * A double click on a match toggles its check box.
	 */
	static void handleMouseClick(JRestoreSearchExplorer explorer, MouseEvent e)
	{
		if (e.getClickCount() < 2)
		{
			return;
		}
		int row = explorer.jResultTable.rowAtPoint(e.getPoint());
		if (row < 0)
		{
			return;
		}
		Object value = explorer.resultModel.getValueAt(row, 0);
		explorer.resultModel.setValueAt(Boolean.valueOf(!Boolean.TRUE.equals(value)), row, 0);
	}

	static void handleMouseClicked(JRestoreSearchExplorer explorer, MouseEvent e)
	{
		handleMouseClick(explorer, e);
	}

	/**
	 * A new match mode or sub-folder choice makes the listed matches stale: they are cleared until
	 * the next search.
	 */
	protected void onSearchOptionChanged(ItemEvent e)
	{
		if (searchTask == null)
		{
			showResults(new ArrayList());
		}
	}

	protected void onSearchCheckChanged(ItemEvent e)
	{
		onSearchOptionChanged(e);
	}

	protected void onPrimaryItemSelected(ItemEvent e)
	{
		onSearchOptionChanged(e);
	}

	protected void onSecondaryItemSelected(ItemEvent e)
	{
		onSearchOptionChanged(e);
	}

	protected void scopeChanged(ItemEvent e)
	{
		onSearchOptionChanged(e);
	}

	protected void filterChanged(ItemEvent e)
	{
		onSearchOptionChanged(e);
	}

	protected void handleItemChange(ItemEvent e)
	{
		onSearchOptionChanged(e);
	}

	/**
	 * Only the check box column can be edited.
	 */
	static class ResultTableModel extends DefaultTableModel
	{
		ResultTableModel()
		{
			super(new Object[] { "", UIResources.resources.getMessage("NAME") }, 0);
		}

		public Class getColumnClass(int column)
		{
			return column == 0 ? Boolean.class : String.class;
		}

		public boolean isCellEditable(int row, int column)
		{
			return column == 0;
		}
	}
}
