/*
 * Swing dialog for browsing a backup set's job logs one page at a time. Choosing a backup set
 * fills the log combo with that set's log files, newest first. The chosen set and log build a
 * BackupJobLogger; reloadPage reads the first page, counts the pages and fills the table, while
 * loadSelectedPage reads only the page picked. Item listeners on the five combos are attached
 * last, after the controls are filled. Because these steps call one another, they share the
 * controlsReady flag, so only the outermost call disables the controls and re-enables them when it
 * ends.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BaseDialog;
import com.ixdaria.obc.ui.FontDefaults;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class LogViewerDialog extends BaseDialog {
	protected String infoText = Messages.UI.getMessage("INFORMATION");
	protected String warningText = Messages.UI.getMessage("WARNING");
	protected String errorText = Messages.UI.getMessage("ERROR");
	protected String noLogFoundText = Messages.UI.getMessage("NO_LOG_FOUND");
	protected String noBackupSetText = Messages.UI.getMessage("NO_BACKUP_SET_FOUND");

	protected Color headerColor = ColorUtil.parseColor("CECECE");
	protected String[] columnNames = new String[] { Messages.UI.getMessage("TYPE"), Messages.UI.getMessage("LOG"), 
			Messages.UI.getMessage("TIME") };

	/**
	 * Page-size choices; the first, 50, is preselected and is also the fallback in getPageSize.
	 */
	protected IntegerChoice[] pageSizes = new IntegerChoice[] { new IntegerChoice(50), new IntegerChoice(100),
			new IntegerChoice(200), new IntegerChoice(500), new IntegerChoice(1000) };
	/**
	 * The key of each item is passed to loadLogs as the level filter; the empty key of the first
	 * item stands for all levels and is also what getSelectedLevel returns when nothing is
	 * selected.
	 */
	protected ScheduleTypeItem[] levelFilters = new ScheduleTypeItem[] {
			new ScheduleTypeItem("", Messages.UI.getMessage("ALL")), new ScheduleTypeItem("[info]", infoText),
			new ScheduleTypeItem("[warn]", warningText), new ScheduleTypeItem("[erro]", errorText) };
	/**
	 * Stays null when there are no backup sets; the combo then holds only a placeholder with an
	 * empty key.
	 */
	protected ScheduleTypeItem[] backupSetItems = null;
	/**
	 * True means no load is running. The outermost of selectBackupSet, refreshLogList, reloadPage
	 * and loadSelectedPage clears it and disables the controls. Nested calls find it false and
	 * leave both alone, and the outermost call restores them at its end.
	 */
	protected boolean controlsReady = true;
	
	/**
	 * Null whenever no set or log is selected or no client config is current; reloadPage and
	 * loadSelectedPage check it before reading.
	 */
	protected BackupJobLogger logReader = null;

	JPanel rootPanel = new JPanel();
	BorderLayout rootLayout = new BorderLayout(0, 4);

	JPanel topPanel = new JPanel();
	EmptyBorder topBorder = new ColoredEmptyBorder(this, 0, -8, 5, -8);
	JPanel centerPanel = new JPanel();
	JPanel bottomPanel = new JPanel();
	JPanel tablePanel = new JPanel();
	BorderLayout centerLayout = new BorderLayout(0, 4);
	StyledScrollPane tableScroll = new StyledScrollPane();

	FlowLayout topLayout = new FlowLayout(FlowLayout.LEFT, 8, 0);
	HeightLabel backupSetLabel = new HeightLabel(new StringBuffer().append(Messages.UI.getMessage("BACKUP_SET")).append(" :").toString());
	GradientComboBox backupSetCombo = new GradientComboBox();

	BorderLayout bottomLayout = new BorderLayout();
	JPanel pagerLeftPanel = new JPanel();
	JPanel pagerRightPanel = new JPanel();
	FlowLayout pagerLeftLayout = new FlowLayout(FlowLayout.LEFT, 8, 0);
	FlowLayout pagerRightLayout = new FlowLayout(FlowLayout.LEFT, 8, 0);

	HeightLabel logsPerPageLabel = new HeightLabel(new StringBuffer().append(Messages.UI.getMessage("LOGS_PER_PAGE")).append(" :").toString());
	HeightLabel pageLabel = new HeightLabel(new StringBuffer().append(Messages.UI.getMessage("PAGE")).append(" :").toString());
	GradientComboBox pageSizeCombo = new GradientComboBox();
	GradientComboBox pageNumberCombo = new GradientComboBox();

	BorderLayout tableLayout = new BorderLayout();
	JPanel logFilterPanel = new JPanel();
	JPanel levelFilterPanel = new JPanel();
	FlowLayout logFilterLayout = new FlowLayout(FlowLayout.LEFT, 8, 0);
	FlowLayout levelFilterLayout = new FlowLayout(FlowLayout.LEFT, 8, 0);
	GradientComboBox logNameCombo = new GradientComboBox();
	GradientComboBox levelCombo = new GradientComboBox();
	HeightLabel logLabel = new HeightLabel(new StringBuffer().append(Messages.UI.getMessage("LOG")).append(" :").toString());
	HeightLabel showLabel = new HeightLabel(new StringBuffer().append(Messages.UI.getMessage("SHOW")).append(" :").toString());

	FileTable logTable = new FileTable();
	ListTableModel logTableModel = new ListTableModel(columnNames);
	StatusIconRenderer logTableListener = new StatusIconRenderer();

	public LogViewerDialog() {
		this(0);
	}

	/**
	 * The listeners are registered by now, so this selection reaches them; an index other than -1
	 * outside the combo's range makes setSelectedIndex throw IllegalArgumentException.
	 */
	public LogViewerDialog(int selectedSetNo) {
		init();

		backupSetCombo.setSelectedIndex(selectedSetNo);
	}

	public LogViewerDialog(Frame owner) {
		this(owner, 0);
	}

	public LogViewerDialog(Frame owner, int selectedSetNo) {
		super(owner);
		init();

		backupSetCombo.setSelectedIndex(selectedSetNo);
	}

	public LogViewerDialog(Dialog owner) {
		this(owner, 0);
	}

	public LogViewerDialog(Dialog owner, int selectedSetNo) {
		super(owner);
		init();

		backupSetCombo.setSelectedIndex(selectedSetNo);
	}

	/**
	 * Selects the set by id, then the level filter by key and the log by name, each falling back
	 * to the first entry when the key isn't found.
	 */
	public LogViewerDialog(Frame owner, String backupSetId, String logDateTime, String logLevel) {
		super(owner);
		init();

		selectBackupSet(backupSetId, logDateTime, logLevel);
	}

	public LogViewerDialog(Dialog owner, String backupSetId, String logDateTime, String logLevel) {
		super(owner);
		init();

		selectBackupSet(backupSetId, logDateTime, logLevel);
	}

	/**
	 * Order matters: the layout must exist before models and column widths are set, and listeners
	 * come last so filling the combos does not fire them. Any exception is printed and swallowed,
	 * which can leave a partly built dialog.
	 */
	private void init() {
		try {
			jbInit();
			populateControls();
			addListeners();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds the panel tree only: set picker on top, log and level filters above the scrolling
	 * table in the center, page-size and page pickers at the bottom. No data is loaded here.
	 */
	private void jbInit() {
		rootPanel.setLayout(rootLayout);
		centerPanel.setLayout(centerLayout);
		topPanel.setLayout(topLayout);
		topPanel.setBorder(topBorder);
		topPanel.setOpaque(false);

		rootPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		rootPanel.setOpaque(false);
		centerPanel.setOpaque(false);

		bottomPanel.setLayout(bottomLayout);
		pagerLeftPanel.setLayout(pagerLeftLayout);
		pagerRightPanel.setLayout(pagerRightLayout);
		// The -8 left and right insets offset the 8-pixel gap that FlowLayout also puts at its
		// edges, so the labels line up with the panel sides.
		pagerLeftPanel.setBorder(BorderFactory.createEmptyBorder(0, -8, 0, -8));
		pagerLeftPanel.setOpaque(false);
		pagerRightPanel.setBorder(BorderFactory.createEmptyBorder(0, -8, 0, -8));
		pagerRightPanel.setOpaque(false);
		bottomPanel.setOpaque(false);

		tablePanel.setLayout(tableLayout);
		logFilterPanel.setLayout(logFilterLayout);
		levelFilterPanel.setLayout(levelFilterLayout);
		logFilterPanel.setBorder(BorderFactory.createEmptyBorder(0, -8, 0, -8));
		logFilterPanel.setOpaque(false);
		tablePanel.setOpaque(false);
		levelFilterPanel.setBorder(BorderFactory.createEmptyBorder(0, -8, 0, -8));
		levelFilterPanel.setOpaque(false);

		logTable.setFont(new Font("Dialog", 0, 12));
		logTable.setModel(logTableModel);

		this.setResizable(true);
		this.setTitle(Messages.UI.getMessage("BACKUP_LOG"));
		rootPanel.add(topPanel, BorderLayout.NORTH);
		topPanel.add(backupSetLabel);
		topPanel.add(backupSetCombo);
		rootPanel.add(bottomPanel, BorderLayout.SOUTH);
		pagerLeftPanel.add(logsPerPageLabel);
		pagerLeftPanel.add(pageSizeCombo);
		rootPanel.add(centerPanel, BorderLayout.CENTER);
		centerPanel.add(tableScroll, BorderLayout.CENTER);
		centerPanel.add(tablePanel, BorderLayout.NORTH);
		tablePanel.add(logFilterPanel, BorderLayout.WEST);
		logFilterPanel.add(logLabel);
		logFilterPanel.add(logNameCombo);
		bottomPanel.add(pagerRightPanel, BorderLayout.EAST);
		pagerRightPanel.add(pageLabel);
		pagerRightPanel.add(pageNumberCombo);
		bottomPanel.add(pagerLeftPanel, BorderLayout.WEST);
		tablePanel.add(levelFilterPanel, BorderLayout.EAST);
		levelFilterPanel.add(showLabel);
		levelFilterPanel.add(levelCombo);
		tableScroll.getViewport().add(logTable);
	}

	private final void populateControls() {
		this.getMainPanel().add(rootPanel, BorderLayout.CENTER);
		cancelButton.setVisible(false);
		okButton.setButtonText(Messages.UI.getMessage("CLOSE"));
		tableScroll.getViewport().setBackground(Color.white);

		pageSizeCombo.setModel(new DefaultComboBoxModel(this.pageSizes));
		pageSizeCombo.setSelectedIndex(0);
		levelCombo.setModel(new DefaultComboBoxModel(levelFilters));
		levelCombo.setSelectedIndex(0);

		// Fixed widths for the type column (40) and the time column (160) leave all remaining
		// width to the log text column.
		logTable.getColumnModel().getColumn(0).setMaxWidth(40);
		logTable.getColumnModel().getColumn(0).setMinWidth(40);
		logTable.getColumnModel().getColumn(0).setPreferredWidth(40);
		logTable.getColumnModel().getColumn(2).setMaxWidth(160);
		logTable.getColumnModel().getColumn(2).setMinWidth(160);
		logTable.getColumnModel().getColumn(2).setPreferredWidth(160);
		logTable.setRenderer(logTableListener);

		// One item per backup set, keyed by session id and labelled with its name.
		ArrayList backupSetInfo = BackupSetManager.getBackupSets();
		if (backupSetInfo != null && backupSetInfo.size() > 0) {
			backupSetItems = new ScheduleTypeItem[backupSetInfo.size()];

			for (int i = 0; i < backupSetInfo.size(); i++) {
				BackupSet backupSet = (BackupSet) backupSetInfo.get(i);
				ScheduleTypeItem sti = new ScheduleTypeItem(backupSet.getSessionId(), backupSet.getName3());
				backupSetItems[i] = sti;
			}

			backupSetCombo.setModel(new DefaultComboBoxModel(backupSetItems));
		} else {
			backupSetCombo.addItem(new ScheduleTypeItem("", this.noBackupSetText));
		}

		// Leaves nothing selected, so the index the constructors choose after addListeners is a
		// real change and fires an item event.
		backupSetCombo.setSelectedIndex(-1);

		// The set picker is shown only when no client config is current or ClientContext.isObm()
		// is true.
		setTopPanelVisible((ClientContext.getCurrent() == null || ClientContext.isObm()));
		dialogSize = new Dimension(780, 0);
	}

	private final void addListeners() {
		backupSetCombo.addItemListener(new BackupSetItemListener(this));
		logNameCombo.addItemListener(new LogNameItemListener(this));
		pageNumberCombo.addItemListener(new PageNumberItemListener(this));
		pageSizeCombo.addItemListener(new PageSizeItemListener(this));
		levelCombo.addItemListener(new LevelItemListener(this));
	}

	/**
	 * Linear scan comparing each ScheduleTypeItem key with the id. Returns -1 for a null or empty
	 * id, a null model or no match, and skips elements of any other type.
	 */
	protected final int findBackupSetIndex(String backupSetId) {
		if (backupSetId == null || "".equals(backupSetId)) {
			return -1;
		}

		ComboBoxModel model = this.backupSetCombo.getModel();
		if (model == null) {
			return -1;
		}

		for (int i = 0, size = model.getSize(); i < size; i++) {
			Object obj = model.getElementAt(i);
			if (obj instanceof ScheduleTypeItem) {
				if (backupSetId.equals(((ScheduleTypeItem) obj).getKey())) {
					return i;
				}
			}
		}

		return -1;
	}

	protected final String getSelectedBackupSet() {
		Object obj = backupSetCombo.getSelectedItem();
		if (obj instanceof ScheduleTypeItem) {
			return ((ScheduleTypeItem) obj).getKey();
		}

		return null;
	}

	/**
	 * Expects logReader to be set, since callers check getLogReader() for null first; reloadPage
	 * uses the returned int as the total count of matching entries.
	 */
	protected int loadLogs(Vector logList, int startNum, int numOfLog, String level) throws IOException {
		return logReader.readLogEntries(logList, startNum, numOfLog, level);
	}

	protected BackupJobLogger getLogReader() {
		return logReader;
	}

	/**
	 * Any missing input, including no current ObcConfig, leaves the reader null, which the page
	 * loaders show as an empty table.
	 */
	protected void setLogReader(String backupSetId, String logName) {
		ObcConfig info = ClientContext.getCurrent();

		if (backupSetId == null || "".equals(backupSetId) || logName == null || "".equals(logName) || info == null) {
			logReader = null;
		} else {
			logReader = new BackupJobLogger(backupSetId, logName, info);
		}
	}

	protected final void updateLogReader(String backupSetId) {
		setLogReader(backupSetId, getSelectedLogName());
	}

	protected final void refreshLogReader() {
		setLogReader(getSelectedBackupSet(), getSelectedLogName());
	}

	protected final String getSelectedLogName() {
		Object obj = logNameCombo.getSelectedItem();
		if (obj instanceof ScheduleTypeItem) {
			return ((ScheduleTypeItem) obj).getKey();
		}

		return null;
	}

	/**
	 * Falls back to the empty key, which matches the all-levels filter.
	 */
	protected final String getSelectedLevel() {
		Object obj = levelCombo.getSelectedItem();
		if (obj instanceof ScheduleTypeItem) {
			return ((ScheduleTypeItem) obj).getKey();
		}

		return "";
	}

	protected final int getPageSize() {
		Object obj = pageSizeCombo.getSelectedItem();
		if (obj instanceof IntegerChoice) {
			return ((IntegerChoice) obj).getValue();
		}

		return pageSizes[0].getValue();
	}

	/**
	 * Returns -1 both for no selection and for the "-" placeholder, which loadSelectedPage treats
	 * as no page.
	 */
	protected final int getSelectedPage() {
		Object obj = pageNumberCombo.getSelectedItem();
		if (obj instanceof IntegerChoice) {
			return ((IntegerChoice) obj).getValue();
		}

		return -1;
	}

	/**
	 * Null here is treated by refreshLogList the same as an empty list.
	 */
	protected List listLogs(String backupSetId) {
		ObcConfig info = ClientContext.getCurrent();
		if (backupSetId == null || "".equals(backupSetId) || info == null) {
			return null;
		}

		return BackupJobLogger.listBackupLogs(backupSetId, info);
	}

	public final void setTopPanelVisible(boolean toShow) {
		topPanel.setVisible(toShow);
	}

	public final void setLogFilterVisible(boolean toShow) {
		logFilterPanel.setVisible(toShow);
	}

	protected final void setControlsEnabled(boolean isEnabled) {
		this.backupSetCombo.setEnabled(isEnabled);
		this.logNameCombo.setEnabled(isEnabled);
		this.levelCombo.setEnabled(isEnabled);
		this.pageSizeCombo.setEnabled(isEnabled);
		this.pageNumberCombo.setEnabled(isEnabled);
		cancelButton.setEnabled(isEnabled);
	}

	/**
	 * Reads page one and rebuilds the page list from the returned total; with no reader it shows a
	 * "-" page and an empty table.
	 */
	protected final void reloadPage() {
		BackupJobLogger reader = getLogReader();
		if (reader == null) {
			pageNumberCombo.removeAllItems();
			pageNumberCombo.addItem(new IntegerChoice(-1, "-"));
			pageNumberCombo.setSelectedIndex(0);
			logTableModel.setRows(null);
		} else {
			String logLevel = getSelectedLevel();
			int pageSize = getPageSize();

			boolean isReady = controlsReady;
			if (isReady) {
				setControlsEnabled(false);
				controlsReady = false;
			}

			try {
				Vector logs = new Vector();
				// Reads from entry 0. The return value is taken as the count of all entries
				// matching the level, not only the ones loaded.
				int nLogCount = loadLogs(logs, 0, pageSize, logLevel);

				pageNumberCombo.removeAllItems();
				if (nLogCount > 0) {
					// round up so a partly filled last page is counted
					int nPages = nLogCount / pageSize;
					if (nLogCount % pageSize > 0) {
						nPages++;
					}

					String strPages = Integer.toString(nPages);
					// Each item holds its 1-based page number and a label with the total: 230
					// entries at 100 per page give 230 / 100 = 2 with remainder 30, so 3 pages
					// labelled 1 / 3 to 3 / 3.
					for (int i = 1; i <= nPages; i++) {
						String strPage = Integer.toString(i);
						pageNumberCombo.addItem(new IntegerChoice(i, new StringBuffer(strPage).append(" / ").append(strPages).toString()));
					}
				} else {
					pageNumberCombo.addItem(new IntegerChoice(-1, "-"));
				}

				logTableModel.setRows(logs);
			} catch (Exception e) {
				e.printStackTrace();
				pageNumberCombo.removeAllItems();
				pageNumberCombo.addItem(new IntegerChoice(-1, "-"));
				logTableModel.setRows(null);
			} finally {
				// Runs even after a failure: selects page one or the placeholder, and restores the
				// controls only if this call disabled them.
				pageNumberCombo.setSelectedIndex(0);

				if (isReady) {
					controlsReady = true;
					setControlsEnabled(true);
				}
			}
		}
	}

	/**
	 * Loads only the chosen page and keeps the page list, so it depends on the list reloadPage
	 * built for the same reader, level and page size.
	 */
	protected final void loadSelectedPage() {
		int nPage = getSelectedPage();

		BackupJobLogger reader = getLogReader();
		if (reader == null || nPage <= 0) {
			pageNumberCombo.removeAllItems();
			pageNumberCombo.addItem(new IntegerChoice(-1, "-"));
			pageNumberCombo.setSelectedIndex(0);
			logTableModel.setRows(null);
		} else {
			String logLevel = getSelectedLevel();
			int pageSize = getPageSize();
			// Pages are 1-based: page 3 at 100 per page starts at entry 200.
			int startIndex = (nPage - 1) * pageSize;

			boolean isReady = controlsReady;
			if (isReady) {
				setControlsEnabled(false);
				controlsReady = false;
			}

			try {
				Vector logs = new Vector();
				loadLogs(logs, startIndex, pageSize, logLevel);
				logTableModel.setRows(logs);
			} catch (Exception e) {
				logTableModel.setRows(null);
			} finally {
				if (isReady) {
					controlsReady = true;
					setControlsEnabled(true);
				}
			}
		}
	}

	protected final void selectBackupSet(String backupSetId, String selectedLog, String selectedLevel) {
		boolean isReady = controlsReady;
		if (isReady) {
			setControlsEnabled(false);
			controlsReady = false;
		}

		int backupSetIndex = findBackupSetIndex(backupSetId);
		// An id not found is appended as an item holding just that id. A model that is not a
		// DefaultComboBoxModel is first replaced by an empty one, which drops the listed sets, and
		// the search is then repeated for the new index.
		if (backupSetIndex == -1 && backupSetId != null && !"".equals(backupSetId)) {
			ComboBoxModel model = this.backupSetCombo.getModel();
			if (!(model instanceof DefaultComboBoxModel)) {
				model = new DefaultComboBoxModel();
				this.backupSetCombo.setModel(model);
			}

			((DefaultComboBoxModel) model).addElement(new ScheduleTypeItem(backupSetId));
			backupSetIndex = findBackupSetIndex(backupSetId);
		}

		this.backupSetCombo.setSelectedIndex(backupSetIndex);

		// A null or unknown level key falls back to index 0, the all-levels filter.
		int selectedLevelIndex = ScheduleTypeItem.indexOf(this.levelFilters, selectedLevel);

		if (selectedLevelIndex == -1)
			selectedLevelIndex = 0;

		this.levelCombo.setSelectedIndex(selectedLevelIndex);
		// Comes after the set and level are chosen, because refreshLogList reads the selected set
		// and its final reloadPage reads the level.
		refreshLogList(selectedLog);

		if (isReady) {
			setControlsEnabled(true);
			controlsReady = true;
		}
	}

	/**
	 * Rebuilds the log combo for the selected set, picks the requested log or else the newest,
	 * points the reader at it and reloads page one.
	 */
	protected final void refreshLogList(String selectedLog) {
		boolean isReady = controlsReady;
		if (isReady) {
			setControlsEnabled(false);
			controlsReady = false;
		}

		this.logNameCombo.removeAllItems();
		List logList = null;
		String backupSetId = getSelectedBackupSet();

		if (backupSetId != null && !"".equals(backupSetId)) {
			logList = listLogs(backupSetId);
		}

		ArrayList comboList = new ArrayList();
		if (logList != null && logList.size() > 0) {
			// Names sort as strings; for year-first fixed-width names that is oldest to newest,
			// and a date-only name sorts just before the timed names of the same day.
			Collections.sort(logList);

			// newest log first
			for (int i = logList.size() - 1; i >= 0; i--) {
				String logFile = logList.get(i).toString();
				// A full timestamp name gets a date-and-time label and a date-only name gets a
				// date label ending in " (CDP)"; a name for which both parses return null is left
				// out.
				Date logTime = DateUtil.parseDate(logFile, "yyyy-MM-dd-HH-mm-ss");
				String logDisplay = "";
				if (logTime != null) {
					logDisplay = DateUtil.formatDate(logTime, FontDefaults.getDateTimeFormat());
					comboList.add(new ScheduleTypeItem(logFile, logDisplay));
				} else {
					logTime = DateUtil.parseDate(logFile, "yyyy-MM-dd");
					if (logTime != null) {
						logDisplay = DateUtil.formatDate(logTime, FontDefaults.getDateFormat());
						comboList.add(new ScheduleTypeItem(logFile, new StringBuffer().append(logDisplay).append(" (CDP)").toString()));
					}
				}
			}
		}

		if (comboList.size() > 0) {
			ScheduleTypeItem[] logItems = new ScheduleTypeItem[comboList.size()];
			for (int i = 0; i < comboList.size(); i++) {
				logItems[i] = (ScheduleTypeItem) comboList.get(i);
			}

			this.logNameCombo.setModel(new DefaultComboBoxModel(logItems));
			// The requested log is matched by key; if it is absent, index 0, the newest log, is
			// chosen.
			int selectedLogIndex = ScheduleTypeItem.indexOf(logItems, selectedLog);

			if (selectedLogIndex == -1)
				selectedLogIndex = 0;

			this.logNameCombo.setSelectedIndex(selectedLogIndex);
			this.updateLogReader(backupSetId);
		} else {
			// With no usable logs, a placeholder with an empty key is shown and the reader is
			// cleared, so reloadPage below shows the empty state.
			this.logNameCombo.addItem(new ScheduleTypeItem("", this.noLogFoundText));
			this.logNameCombo.setSelectedIndex(0);
			this.setLogReader(null, null);
		}

		reloadPage();

		if (isReady) {
			setControlsEnabled(true);
			controlsReady = true;
		}
	}
}
