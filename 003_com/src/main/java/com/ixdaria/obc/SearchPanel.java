/*
 * Swing panel that searches a backup source for files matching a pattern and shows the hits in a
 * paged table. The left column collects the pattern, match mode, scope, match case and subfolder
 * options. With subfolders on, search starts a background SearchFileListTask that reports through
 * a listener registered on a reused collector; otherwise it lists files directly on the calling
 * thread. Every new result list goes through setResults, which rebuilds the page-number combo and
 * shows page one, while choosing a page number only refills the table. The listenersReady flag is
 * cleared during that rebuild, so listeners that check it ignore the events the rebuild raises.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import com.ixdaria.afc.ui.JIxdariaLabel;

/**
 * Panel for searching files in a backup source
 */
public class SearchPanel extends JPanel {
    /**
     * Shared by all panels and loaded once, when the class initializes.
     */
    private static final Icon searchIcon = new ImageIcon(SearchPanel.class.getResource("/images/ico-b_search.png"));
    private static final Icon stopIcon = new ImageIcon(SearchPanel.class.getResource("/images/ico-b_stop.png"));

    /**
     * Column order must match the indexes used by populateModels for widths and by
     * handleCheckClick, which expects the node in column 0.
     */
    protected String[] columnNames = {UIRes.res.getMessage("NAME"), UIRes.res.getMessage("IN_FOLDER"), UIRes.res.getMessage("SIZE"), UIRes.res.getMessage("DATE_MODIFIED")};
    /**
     * Index 0 (50) is both the initial selection and the fallback in getPageSize.
     */
    protected NumberItem[] pageSizes = {new NumberItem(50), new NumberItem(100), new NumberItem(200), new NumberItem(500), new NumberItem(1000)};
    /**
     * The names are the match-mode keys that getMatchMode returns; the localized labels are only
     * what the combo shows.
     */
    protected NamedValue[] matchModes = {new NamedValue("contains", UIRes.res.getMessage("CONTAINS")), new NamedValue("exact", UIRes.res.getMessage("EXACT")), new NamedValue("startWith", UIRes.res.getMessage("STARTS_WITH")), new NamedValue("endWith", UIRes.res.getMessage("ENDS_WITH"))};
    /**
     * The names are the scope keys that getScope returns; toFileDir is both the first entry and
     * the fallback.
     */
    protected NamedValue[] scopes = {new NamedValue("toFileDir", UIRes.res.getMessage("FILES_AND_DIRECTORIES")), new NamedValue("toFile", UIRes.res.getMessage("FILES_ONLY")), new NamedValue("toDir", UIRes.res.getMessage("DIRECTORIES_ONLY"))};
	
    /**
     * Null until setSource is called. Both search paths dereference it, so setSource must come
     * before any search; createResultItem tolerates null.
     */
    protected CopyConfig source = null;
    /**
     * Holds every hit across all pages; the table only ever holds one page of it.
     */
    protected ArrayList results = new ArrayList();
    /**
     * Kept so stopSearch can cancel the latest background search; nothing in this class clears it
     * afterwards.
     */
    protected SearchFileListTask searchTask = null;

    /**
     * Cleared by updateResults while it rebuilds the page combo, then set again.
     */
    protected boolean listenersReady = true;
    /**
     * Reused for every search. search clears its listeners before adding a new one, so only the
     * newest SearchFileListener stays registered.
     */
    RestoreConfig resultCollector = new RestoreConfig();

    ColoredSplitPane splitPane = new ColoredSplitPane();

    JPanel leftPanel = new JPanel();
    JIxdariaLabel applyToLabel = new JIxdariaLabel(UIRes.res.getMessage("APPLY_TO") + " :");
    StyledComboBox matchModeCombo = new StyledComboBox();
    JIxdariaLabel typeLabel = new JIxdariaLabel(UIRes.res.getMessage("TYPE") + " :");
    TextField patternField = new TextField();
    JIxdariaLabel patternLabel = new JIxdariaLabel(UIRes.res.getMessage("PATTERN") + " :");
    LnfCheckBox subfoldersCheck = new LnfCheckBox(UIRes.res.getMessage("SEARCH_SUBFOLDERS"));
    StyledComboBox scopeCombo = new StyledComboBox();

    JPanel typePanel = new JPanel();
    JPanel scopePanel = new JPanel();
    JPanel patternPanel = new JPanel();
    JPanel buttonPanel = new JPanel();

    StyledScrollPane resultScroll = new StyledScrollPane();
    StyledTable resultTable = new StyledTable();
    /**
     * Built from columnNames, which works only because instance fields initialize in textual order
     * and columnNames is declared earlier.
     */
    VectorTableModel resultTableModel = new VectorTableModel(columnNames);
    BorderLayout scopeLayout = new BorderLayout();
    BorderLayout patternLayout = new BorderLayout();
    BorderLayout typeLayout = new BorderLayout();
    BorderLayout leftLayout = new BorderLayout();
    JPanel optionsPanel = new JPanel();
    BoxLayout optionsLayout = new BoxLayout(optionsPanel, BoxLayout.Y_AXIS);

    LnfCheckBox matchCaseCheck = new LnfCheckBox(UIRes.res.getMessage("MATCH_CASE"));
    JPanel matchCasePanel = new JPanel();
    BorderLayout matchCaseLayout = new BorderLayout();

    // Main panel
    BorderLayout mainLayout = new BorderLayout();

    /**
     * source is still null when this initializer runs, so the path panel starts without a config
     * until setSource calls setConfig.
     */
    PathPanel locationField = new PathPanel(source);
    JPanel locationPanel = new JPanel();
    BorderLayout locationLayout = new BorderLayout();
    JIxdariaLabel lookInLabel = new JIxdariaLabel(UIRes.res.getMessage("LOOK_IN") + " :");

	/**
	 * Created only by the Window constructor. The subfolder search path calls it unconditionally,
	 * so that path needs a panel built that way.
	 */
	StyledProgressBar progressBar = null;

	// Bottom Panel
    JPanel pageSizePanel = new JPanel();
    BoxLayout pageSizeLayout = new BoxLayout(pageSizePanel, BoxLayout.X_AXIS);
    JIxdariaLabel itemsPerPageLabel = new JIxdariaLabel(UIRes.res.getMessage("ITEMS_PER_PAGE") + " :");
    StyledComboBox pageSizeCombo = new StyledComboBox();

    JPanel pageNumberPanel = new JPanel();
    BoxLayout pageNumberLayout = new BoxLayout(pageNumberPanel, BoxLayout.X_AXIS);
    JIxdariaLabel pageLabel = new JIxdariaLabel(UIRes.res.getMessage("PAGE") + " :");
    StyledComboBox pageNumberCombo = new StyledComboBox();

    IconButton3 searchButton = new SearchPanelClickListener(this, UIRes.res.getMessage("SEARCH"), searchIcon);
	IconButton3 stopButton = new ShowSettingsLabel(this, UIRes.res.getMessage("STOP"), stopIcon);

	// Bottom and progress panels
	JPanel bottomPanel = new JPanel();
	BorderLayout bottomLayout = new BorderLayout();
	JPanel progressPanel = new JPanel();
	BorderLayout progressLayout = new BorderLayout();
	FlowLayout buttonLayout = new FlowLayout();

    /**
     * Builds every component except the progress bar.
     */
    protected SearchPanel() {
        initComponents();
    }

    public SearchPanel(Window parent) {
        initComponents();
		// Built after initComponents, so the bar is appended to progressPanel, which buildLayout
		// has already placed in the options column.
		progressBar = new StyledProgressBar(parent);
		progressBar.setPreferredHeight(12);
		progressBar.setStringPainted(false);
		progressBar.setIndeterminate(false);
		progressBar.setValue(0);
		progressPanel.add(progressBar, BorderLayout.SOUTH);
    }

    private final void initComponents() {
        // Layout comes before models, which set widths on the table's existing columns. Models
        // come before listeners, so the first updateResults fires no listener. Any exception is
        // printed and swallowed, leaving the panel partly built rather than failing construction.
        try {
            // build layout and add listeners
            buildLayout();
            populateModels();
            addListeners();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final void buildLayout() {
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        setOpaque(false);
        setLayout(mainLayout);
        splitPane.setOpaque(false);
        splitPane.setDividerSize(1);

        // left panel
        leftPanel.setLayout(leftLayout);

        patternField.setText("");
        typePanel.setLayout(typeLayout);
        scopePanel.setLayout(scopeLayout);
        patternPanel.setLayout(patternLayout);

        // result table
        resultTable.setFont(new Font("Dialog", 0, 12)); //NOI18N
        resultTable.setModel(resultTableModel);
        resultTable.setRowHeight(17);
        resultTable.setShowHorizontalLines(false);
        leftPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 10, 20));
        leftPanel.setOpaque(false);
        typePanel.setOpaque(false);
        patternPanel.setOpaque(false);
        scopePanel.setOpaque(false);
        buttonPanel.setOpaque(false);
        buttonPanel.setLayout(buttonLayout);

        optionsPanel.setOpaque(false);
        optionsPanel.setLayout(optionsLayout);

        matchCasePanel.setOpaque(false);
        matchCasePanel.setLayout(matchCaseLayout);

        // result table
        resultScroll.getViewport().setBackground(Color.white);

        mainLayout.setVgap(4);
        stopButton.setEnabled(false);
        locationPanel.setOpaque(false);
        locationPanel.setLayout(locationLayout);
        locationLayout.setHgap(8);

		// On by default, so search uses the background task unless the user clears this box.
		subfoldersCheck.setSelected(true);
		progressPanel.setOpaque(false);
		progressPanel.setLayout(progressLayout);

		buttonLayout.setHgap(4);
		buttonLayout.setVgap(0);
        buttonPanel.add(searchButton);
        buttonPanel.add(stopButton);

        resultScroll.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        splitPane.add(leftPanel, "left");
        splitPane.add(resultScroll, "right");
        resultScroll.getViewport().add(resultTable);

        scopePanel.add(typeLabel, BorderLayout.NORTH);
        scopePanel.add(matchModeCombo, BorderLayout.SOUTH);
        patternPanel.add(patternLabel, BorderLayout.NORTH);
        patternPanel.add(patternField, BorderLayout.SOUTH);
        typePanel.add(applyToLabel, BorderLayout.NORTH);
        typePanel.add(scopeCombo, BorderLayout.SOUTH);
        optionsPanel.add(patternPanel);
        optionsPanel.add(Box.createVerticalStrut(4));
        optionsPanel.add(scopePanel);
        optionsPanel.add(Box.createVerticalStrut(4));
        optionsPanel.add(typePanel);
        optionsPanel.add(Box.createVerticalStrut(4));
        optionsPanel.add(matchCasePanel);
        optionsPanel.add(Box.createVerticalStrut(20));
		optionsPanel.add(progressPanel);
        optionsPanel.add(Box.createVerticalStrut(8));
		optionsPanel.add(buttonPanel);
        matchCasePanel.add(matchCaseCheck, BorderLayout.SOUTH);

        add(splitPane, BorderLayout.CENTER);
        leftPanel.add(optionsPanel, BorderLayout.NORTH);
        locationPanel.add(locationField, BorderLayout.CENTER);
        locationPanel.add(lookInLabel, BorderLayout.WEST);
        add(locationPanel, BorderLayout.NORTH);

        bottomPanel.setOpaque(false);
        bottomPanel.setLayout(bottomLayout);
        pageSizePanel.setLayout(pageSizeLayout);

        pageNumberPanel.setLayout(pageNumberLayout);
        itemsPerPageLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
        pageLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 8));
        pageSizePanel.setOpaque(false);
        pageNumberPanel.setOpaque(false);

        add(bottomPanel, BorderLayout.SOUTH);
        bottomPanel.add(pageSizePanel, BorderLayout.WEST);
        pageSizePanel.add(itemsPerPageLabel);
        pageSizePanel.add(pageSizeCombo);
        pageNumberPanel.add(pageLabel);
        pageNumberPanel.add(pageNumberCombo);
        bottomPanel.add(pageNumberPanel, BorderLayout.EAST);
        matchCasePanel.add(subfoldersCheck, BorderLayout.CENTER);
    }

    private final void populateModels() {
        // The combo models wrap the arrays directly. Selecting index 0 makes 50 the page size
        // before updateResults reads it.
        matchModeCombo.setModel(new DefaultComboBoxModel(matchModes));
        scopeCombo.setModel(new DefaultComboBoxModel(scopes));
        pageSizeCombo.setModel(new DefaultComboBoxModel(pageSizes));
        pageSizeCombo.setSelectedIndex(0);

        // Indexes follow columnNames: name, folder, size and date modified.
        resultTable.getColumnModel().getColumn(0).setPreferredWidth(160);
        resultTable.getColumnModel().getColumn(1).setPreferredWidth(200);
        resultTable.getColumnModel().getColumn(2).setPreferredWidth(50);
        resultTable.getColumnModel().getColumn(3).setPreferredWidth(100);

        resultTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        resultTable.setDataCellRenderer(new NodeTableCellRenderer());

        // Runs with the initial empty list, so the page combo starts with only the "-"
        // placeholder.
        updateResults();
    }

    /**
     * Refresh check box display
     */
    public final void refreshTable() {
        // Re-renders every row from the same row objects, for example after handleCheckClick
        // changed a node in place.
        resultTableModel.fireTableDataChanged();
    }

    /**
     * Handle table click
     */
    private final void handleCheckClick(MouseEvent evt) {
        // The table's selected cell decides which cell was hit, not the event's coordinates; only
        // the name column is handled.
        int column = resultTable.getSelectedColumn();
        if (column != 0) {
            return;
        }

        int row = resultTable.getSelectedRow();
        Object value = resultTable.getModel().getValueAt(row, column);

        if (!(value instanceof FileTreeNode)) {
            return;
        }
        FileTreeNode node = (FileTreeNode) value;
        if (!node.isSelectable()) {
            return;
        }

        // X is relative to the table, so this band is the first 3 to 12 pixels of column 0 while
        // that column stays leftmost. A click at x=8 hides the node and redraws; a click at x=20
        // only selects the row.
        if ((evt.getX() >= 3) && (evt.getX() <= 12)) {
            (node).setAsHidden();
            refreshTable();
        }
    }

    private final void addListeners() {
        // The table adapter drops clicks while listenersReady is false.
        resultTable.addMouseListener(new TableMouseAdapter(this));
        pageSizeCombo.addItemListener(new ItemStateForwarder2(this));
        pageNumberCombo.addItemListener(new SelectionItemListener2(this));
    }

    /**
     * Falls back to the first size (50) when nothing is selected, so the paging math always gets a
     * positive divisor.
     */
    protected final int getPageSize() {
        Object item = pageSizeCombo.getSelectedItem();
        if (item instanceof NumberItem) {
            return ((NumberItem) item).getValue();
        } else {
            return pageSizes[0].getValue();
        }
    }

    /**
     * -1 means no numeric page is selected; it is also the value of the "-" placeholder shown for
     * empty results.
     */
    protected final int getPageNumber() {
        Object item = pageNumberCombo.getSelectedItem();
        if (item instanceof NumberItem) {
            return ((NumberItem) item).getValue();
        } else {
            return -1;
        }
    }

    /**
     * The node class is chosen by the source's type string. Two named types get their own node
     * classes; any other type, or no source at all, gets FileTreeNode3.
     */
    protected final FileTreeNode3 createResultItem(BackupFile bf, CopyConfig selection, String path) {
        String type = source != null ? source.getType() : "";
        if ("ShadowProtect Bare Metal".equals(type)) {
            return new BackupSourceNode(bf, selection, path);
        } else if ("Microsoft Windows System Backup".equals(type)) {
            return new NodeWrapper(bf, selection, path);
        } else {
            return new FileTreeNode3(bf, selection, path);
        }
    }

    protected final void updateResults() {
        // removeAllItems and addItem fire item events on the page combo, so the flag is cleared
        // first. It is restored before the table update.
        listenersReady = false;

        int pageSize = getPageSize();
        int numResults = results.size();

        // update result table
        Vector rows = new Vector();
        // Always fills the first page: with 230 results and page size 100, indexes 0 to 99 go into
        // the table.
        for (int i = 0; i < pageSize && i < numResults; i++) {
            BackupFile bf = (BackupFile) results.get(i);

            rows.add(createResultItem(bf, source, bf.getEncodedPath()));
        }

        pageNumberCombo.removeAllItems();
        if (numResults > 0) {
            // Ceiling division: 230 / 100 gives 2 with remainder 30, so numPages becomes 3 and the
            // combo lists "1 / 3", "2 / 3" and "3 / 3".
            int numPages = (numResults / pageSize);
            if ((numResults % pageSize) > 0) {
                numPages++;
            }
            String strNumPages = Integer.toString(numPages);
            for (int i = 1; i <= numPages; i++) {
                pageNumberCombo.addItem(new NumberItem(i, Integer.toString(i) + " / " + strNumPages));
            }
        } else {
            // A single -1 item keeps the combo non-empty; getPageNumber then returns -1.
            pageNumberCombo.addItem(new NumberItem(-1, "-"));
        }

        listenersReady = true;
        resultTableModel.setRows(rows);
    }

    /**
     * Show result based on page number
     */
    protected final void showCurrentPage() {
        if (results == null) {
            return;
        }

        int pageSize = getPageSize();
        int pageNumber = getPageNumber();
        // Pages are 1-based: page 3 with size 100 starts at index 200, and the loop stops at 300
        // or at the end of the results, whichever comes first.
        int start = pageSize * (pageNumber - 1);

        // update result table
        Vector rows = new Vector();
        for (int i = start; i < results.size() && i < start + pageSize; i++) {
            BackupFile bf = (BackupFile) results.get(i);
            rows.add(createResultItem(bf, source, bf.getEncodedPath()));
        }

        resultTableModel.setRows(rows);
    }

    /**
     * search calls this with an empty list before starting the background task, and with the
     * collected list on the direct path.
     */
    protected final void setResults(ArrayList results) {
        this.results = results;
        updateResults();
    }

    /**
     * A new page size changes the page count, so the whole combo is rebuilt and page one is shown.
     */
    protected final void onPageSizeChanged(ItemEvent evt) {
        updateResults();
    }

    /**
     * Keeps the page list and only refills the table.
     */
    protected final void onPageNumberChanged(ItemEvent evt) {
        showCurrentPage();
    }

    protected final String getLookInPath() {
        return locationField.getPath();
    }

    public final void setSource(CopyConfig source) {
        this.source = source;
        locationField.setConfig(source);
    }

    public final void setLocation(String path) {
        this.locationField.setPath(path);
    }

    protected final String getMatchMode() {
        // Starts from contains, so an unselected combo still yields a valid mode.
        String ret = "contains";
        Object item = matchModeCombo.getSelectedItem();
        if (item instanceof NamedValue) {
            ret = ((NamedValue) item).getName();
        }
        // Match case maps each mode to its MatchCase variant, and any other name becomes
        // containsMatchCase. For example, startWith with the box ticked yields startWithMatchCase.
        if (matchCaseCheck.isSelected()) {
            if (ret.equals("exact")) {
                ret = "exactMatchCase";
            } else if (ret.equals("startWith")) {
                ret = "startWithMatchCase";
            } else if (ret.equals("endWith")) {
                ret = "endWithMatchCase";
            } else {
                ret = "containsMatchCase";
            }
        }
        return ret;
    }

    protected final String getScope() {
        // Used only by the subfolder search; the direct listing path ignores the scope.
        String ret = "toFileDir";
        Object item = scopeCombo.getSelectedItem();
        if (item instanceof NamedValue) {
            ret = ((NamedValue) item).getName();
        }
        return ret;
    }

    protected void search() {
		BackupContext context = ServerMode.getContext();
		
		if (subfoldersCheck.isSelected()) 
		{
			String basePath = source.getBasePath();
			// The third argument is 2 when the source's base path equals the empty string and 1
			// otherwise. The look-in path, pattern, mode and scope come from the current widgets.
			BackupInfo params = new BackupInfo(source.getOwnerId(), basePath, ("".equals(basePath)) ? 2 : 1, this.getLookInPath(), patternField.getText(), 
				this.getMatchMode(), this.getScope(), -1);
			// use this listener to collect results
			resultCollector.clearListeners();
			SearchFileListener ears = new SearchFileListener(this);
			resultCollector.addListener(ears);
			// Search is disabled and stop is enabled, so only cancelling is possible while the
			// task runs; nothing in this method restores them.
			this.searchButton.setEnabled(false);
			this.stopButton.setEnabled(true);
			progressBar.setIndeterminate(true);
			// Empties the table and the page combo before the task starts producing results.
			this.setResults(new ArrayList());
			//puts search in background process
			searchTask = new SearchFileListTask(context, params, resultCollector);
			// Runs the search off the calling thread; only the task is kept, so stopSearch can
			// reach it.
			Thread t = new Thread(searchTask);
			t.start();
		} else {
		    // This path always passes toFileDir, whatever the scope combo shows.
		    BackupSetDescriptorEntry descr = new BackupSetDescriptorEntry(patternField.getText(), getMatchMode(), "toFileDir");
		    ArrayList result = new ArrayList();
		
		    try {
		        // Runs on the calling thread and fills result in place.
		        BackupOwner.listFiles(context, result, this.getLookInPath(), source.getOwnerId(), source.getBasePath(), 0, -1, "ALL", descr);
		    } catch (RuntimeException e) {
		    	//Error encountered when doing local search will notify user
		    	ActionHandler4.showInfoDialog(this, e.getMessage());
			} catch (Throwable tr) {
		    	ActionHandler4.showInfoDialog(this, tr.toString());
		    }
		    // Reached even after an error, with whatever listFiles added before failing.
		    // Any other Throwable is also reported to the user.
		    this.setResults(result);
		}
    }

    /**
     * Does nothing before the first background search. Errors from cancelling are printed and
     * ignored.
     */
    protected void stopSearch() {
        if (searchTask == null) {
            return;
        }

        try {
            this.searchTask.cancelSearch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static bridge that gives TableMouseAdapter access to the private click handler.
     */
    static final void handleTableClick(SearchPanel panel, MouseEvent evt) {
        panel.handleCheckClick(evt);
    }
}
