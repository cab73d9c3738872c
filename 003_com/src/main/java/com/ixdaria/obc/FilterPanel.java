/*
 * Swing panel that edits one FilterRule. setFilter copies the rule's top directory, file and
 * directory targets, match mode, pattern list and include/exclude mode into the controls, and
 * applyFilter validates the controls and writes them back to the same rule. The pattern list is a
 * DefaultComboBoxModel of NamedValue items; with no real patterns it holds the single nullPattern
 * placeholder named "NULL", which getPatterns skips and which disables the remove and properties
 * buttons. New and edited patterns go through a PatternDialog owned by the panel's top-level
 * window, with editorHost registered as its listener.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;

public class FilterPanel
extends JPanel {

  // Icons
  private static final Icon patternIcon = new ImageIcon(FilterPanel.class.getResource("/images/subtitle_pattern.png"));
  private static final Icon filterModeIcon = new ImageIcon(FilterPanel.class.getResource("/images/subtitle_filtermode.png"));
  private static final Icon addIcon = new ImageIcon(FilterPanel.class.getResource("/images/ico-b_add.png"));
  private static final Icon removeIcon = new ImageIcon(FilterPanel.class.getResource("/images/ico-b_remove.png"));
  private static final Icon propertiesIcon = new ImageIcon(FilterPanel.class.getResource("/images/ico-b_properties.png"));

  // Error messages
  private static String topDirBlankError = UIRes.res.getMessage("TOP_DIR_CANNOT_BE_LEFT_BLANK");
  /**
   * Resolved once at class load; applyFilter throws these as exception messages when validation
   * fails.
   */
  private static String filterModeError = UIRes.res.getMessage("THE_FILTER_MUST_BE_APPLIED_TO_FILE_OR_DIR_OR_BOTH");
  private static String noPatternError = UIRes.res.getMessage("NO_PATTERN_DEFINED");

  // Pattern defaults
  protected NamedValue nullPattern = new NamedValue("NULL", UIRes.res.getMessage("NO_PATTERN_DEFINED"));
  protected Color separatorColor = ColorUtil.fromHex("CECECE");
  /**
   * These names are the stored match types. getPatternMode returns the chosen one's name, and
   * loadPatternMode finds a stored name by its index in this array. Order and names must stay
   * aligned with the combo model that initModels builds from this array.
   */
  protected NamedValue[] patternModes = {
      new NamedValue("START_WITH", UIRes.res.getMessage("STARTS_WITH")),
      new NamedValue("CONTAIN", UIRes.res.getMessage("CONTAINS")),
      new NamedValue("END_WITH", UIRes.res.getMessage("ENDS_WITH"))
  };

  // Listeners
  OptionSelectionListener editorHost = new EventForwarder2(this);

  // Properties
  protected FilterRule filter = null;

  // Layout
  BorderLayout mainLayout = new BorderLayout();

  JPanel contentPanel = new JPanel();
  BorderLayout contentLayout = new BorderLayout(0,2);

  JPanel topDirRow = new JPanel();
  BorderLayout topDirRowLayout = new BorderLayout(8,0);
  EmptyBorder rowBorder = new ColoredBorder2(this, 11, 21, 11, 21);

  JPanel topDirLabelPanel = new JPanel();
  GridLayout topDirLabelLayout = new GridLayout(3,1,0,2);
  JIxdariaLabel topDirLabel = new JIxdariaLabel(UIRes.res.getMessage("TOP_DIRECTORY") + " :");
  JIxdariaLabel applyToLabel = new JIxdariaLabel(UIRes.res.getMessage("APPLY_TO") + " :");
  JPanel topDirPanel = new JPanel();
  GridLayout topDirPanelLayout = new GridLayout(3,1,0,2);
  DirectoryChooserPanel topDirButton = new FolderPickerAction(this, UIRes.res.getMessage("CHANGE_TOP_DIRECTORY"));
  /**
   * Both targets are independent check boxes, not a group, so files and directories can be chosen
   * together. applyFilter rejects the state where neither is checked.
   */
  LnfCheckBox fileTypeRadio = new LnfCheckBox(UIRes.res.getMessage("BTYPE_FILE"));
  LnfCheckBox dirTypeRadio = new LnfCheckBox(UIRes.res.getMessage("DIRECTORY"));

  JDefaultTitledLineBorderPanel patternPanel = new JDefaultTitledLineBorderPanel(UIRes.res.getMessage("PATTERN_MATCHING"), patternIcon);
  BorderLayout patternPanelLayout = new BorderLayout();

  JPanel typeRow = new JPanel();
  BorderLayout typeRowLayout = new BorderLayout(8,0);
  JPanel typeLeftPanel = new JPanel();
  BorderLayout typeLeftLayout = new BorderLayout(0,2);

  JPanel typeRadioPanel = new JPanel();
  GridLayout typeRadioLayout = new GridLayout(2,1,0,2);
  JIxdariaLabel typeLabel = new JIxdariaLabel(UIRes.res.getMessage("TYPE") + " :");
  JPanel typeFieldPanel = new JPanel();
  BorderLayout typeFieldLayout = new BorderLayout();
  JIxdariaLabel patternLabel = new JIxdariaLabel(UIRes.res.getMessage("PATTERN") + " :");

  JPanel patternRow = new JPanel();
  BorderLayout patternRowLayout = new BorderLayout(0,2);
  ButtonGroup typeButtonGroup = new ButtonGroup();
  JPanel regexRow = new JPanel();
  GridLayout regexRowLayout = new GridLayout(2,1,0,2);
  JPanel modeRow = new JPanel();
  FlowLayout modeRowLayout = new FlowLayout(FlowLayout.LEFT, 4, 0);
  ThemedRadioButton textRadio = new ThemedRadioButton(UIRes.res.getMessage("TEXT"));
  JIxdariaLabel openParen1 = new JIxdariaLabel("(");
  StyledComboBox regexCombo = new StyledComboBox();
  JIxdariaLabel closeParen1 = new JIxdariaLabel(")");
  ThemedRadioButton regexRadio = new ThemedRadioButton(UIRes.res.getMessage("REGULAR_EXPRESSION"));

  JPanel patternListPanel = new JPanel();
  BorderLayout patternListLayout = new BorderLayout(4,0);
  StyledScrollPane patternScroll = new StyledScrollPane();
  StyledList patternList = new StyledList();
  DefaultComboBoxModel patternListModel = new DefaultComboBoxModel();

  JPanel patternButtons = new JPanel();
  BorderLayout patternButtonsLayout = new BorderLayout(0,2);
  IconButton3 addButton = new AddPatternAction(this, UIRes.res.getMessage("ADD"), addIcon);
  IconButton3 removeButton = new ToolbarClickListener(this, UIRes.res.getMessage("REMOVE"), removeIcon);
  IconButton3 propertiesButton = new ResetButton(this, UIRes.res.getMessage("PROPERTIES"), propertiesIcon);

  JDefaultTitledLineBorderPanel filterModePanel = new JDefaultTitledLineBorderPanel(UIRes.res.getMessage("FILTER_MODE"), filterModeIcon);
  BorderLayout filterModeLayout = new BorderLayout();

  JPanel filterModeContent = new JPanel();
  BorderLayout filterModeContentLayout = new BorderLayout(0,2);
  ButtonGroup includeGroup = new ButtonGroup();

  JPanel includeOptionsRow = new JPanel();
  FlowLayout includeOptionsLayout = new FlowLayout(FlowLayout.LEFT, 4, 0);
  ThemedRadioButton includeMatchedRadio = new ThemedRadioButton(UIRes.res.getMessage("INCLUDE_MATCHED"));
  JIxdariaLabel openParen2 = new JIxdariaLabel("(");
  LnfCheckBox excludeOthersRadio = new LnfCheckBox(UIRes.res.getMessage("EXCLUDE_ALL_OTHERS"));
  JIxdariaLabel closeParen2 = new JIxdariaLabel(")");

  JPanel excludeOptionsRow = new JPanel();
  FlowLayout excludeOptionsLayout = new FlowLayout(FlowLayout.LEFT, 4, 0);
  ThemedRadioButton excludeMatchedRadio = new ThemedRadioButton(UIRes.res.getMessage("EXCLUDE_MATCHED"));
  JIxdariaLabel openParen3 = new JIxdariaLabel("(");
  LnfCheckBox includeOthersRadio = new LnfCheckBox(UIRes.res.getMessage("INCLUDE_ALL_OTHERS"));
  JIxdariaLabel closeParen3 = new JIxdariaLabel(")");

  public FilterPanel() {
    // initLayout makes the default selections and initModels sets the starting enablement before
    // initListeners attaches listeners, so those first changes fire no listener. Any exception is
    // only printed, leaving the panel partly built.
    try {
      initLayout();
      initModels();
      initListeners();
    } catch(Exception e) {
      e.printStackTrace();
    }
  }

  private final void initLayout() {
    this.setLayout(mainLayout);
    contentPanel.setLayout(contentLayout);
    contentPanel.setOpaque(false);

    patternPanel.setLayout(patternPanelLayout);
    filterModePanel.setLayout(filterModeLayout);
    typeRow.setLayout(typeRowLayout);
    typeLeftPanel.setLayout(typeLeftLayout);
    patternRow.setLayout(patternRowLayout);
    typeRadioPanel.setLayout(typeRadioLayout);
    regexRow.setLayout(regexRowLayout);
    modeRow.setLayout(modeRowLayout);
    // FlowLayout also puts its 4-pixel gap before the first component. The negative side insets
    // cancel it so the text radio lines up with the regex radio on the row below.
    modeRow.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
    modeRow.setOpaque(false);
    typeFieldPanel.setLayout(typeFieldLayout);
    patternListPanel.setLayout(patternListLayout);
    patternButtons.setLayout(patternButtonsLayout);

    typeRadioPanel.setOpaque(false);
    typeFieldPanel.setOpaque(false);
    typeLeftPanel.setOpaque(false);

    typeRow.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    typeRow.setOpaque(false);
    regexRow.setOpaque(false);
    patternRow.setOpaque(false);
    patternListPanel.setOpaque(false);
    patternButtons.setOpaque(false);
    patternList.setModel(patternListModel);
    patternList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    // Shows two rows; longer lists scroll inside patternScroll.
    patternList.setVisibleRowCount(2);

    topDirRow.setBorder(rowBorder);
    topDirRow.setOpaque(false);

    topDirRow.setLayout(topDirRowLayout);
    topDirLabelPanel.setLayout(topDirLabelLayout);
    topDirPanel.setLayout(topDirPanelLayout);
    topDirLabelPanel.setOpaque(false);
    topDirPanel.setOpaque(false);

    filterModeContent.setLayout(filterModeContentLayout);
    includeOptionsRow.setLayout(includeOptionsLayout);
    excludeOptionsRow.setLayout(excludeOptionsLayout);
    filterModeContent.setBorder(BorderFactory.createEmptyBorder(2, 16, 10, 16));
    filterModeContent.setOpaque(false);
    excludeOptionsRow.setOpaque(false);
    includeOptionsRow.setOpaque(false);

    // The starting state matches what loadPatternMode and loadFilterMode set when there is no
    // filter: text matching and include-matched mode.
    textRadio.setSelected(true);
    includeMatchedRadio.setSelected(true);

    this.setOpaque(false);
    this.add(contentPanel, BorderLayout.CENTER);
    contentPanel.add(patternPanel, BorderLayout.CENTER);
    contentPanel.add(filterModePanel, BorderLayout.SOUTH);
    filterModePanel.add(filterModeContent, BorderLayout.NORTH);
    contentPanel.add(topDirRow, BorderLayout.NORTH);
    patternPanel.add(typeRow, BorderLayout.NORTH);
    typeRow.add(typeLeftPanel, BorderLayout.WEST);
    typeLeftPanel.add(typeFieldPanel, BorderLayout.CENTER);
    typeLeftPanel.add(typeRadioPanel, BorderLayout.NORTH);
    typeRadioPanel.add(typeLabel);
    typeRow.add(patternRow, BorderLayout.CENTER);
    patternRow.add(patternListPanel, BorderLayout.CENTER);
    patternRow.add(regexRow, BorderLayout.NORTH);
    regexRow.add(modeRow);
    modeRow.add(textRadio);
    modeRow.add(openParen1);
    modeRow.add(regexCombo);
    modeRow.add(closeParen1);
    regexRow.add(regexRadio);
    typeFieldPanel.add(patternLabel, BorderLayout.NORTH);
    patternListPanel.add(patternScroll, BorderLayout.CENTER);
    patternScroll.getViewport().add(patternList);
    patternListPanel.add(patternButtons, BorderLayout.EAST);
    patternButtons.add(addButton, BorderLayout.NORTH);
    patternButtons.add(removeButton, BorderLayout.CENTER);
    patternButtons.add(propertiesButton, BorderLayout.SOUTH);
    topDirRow.add(topDirPanel, BorderLayout.CENTER);
    topDirPanel.add(topDirButton);
    topDirPanel.add(fileTypeRadio);
    topDirRow.add(topDirLabelPanel, BorderLayout.WEST);
    topDirLabelPanel.add(topDirLabel);
    topDirLabelPanel.add(applyToLabel);
    topDirPanel.add(dirTypeRadio);
    filterModeContent.add(excludeOptionsRow, BorderLayout.CENTER);
    excludeOptionsRow.add(excludeMatchedRadio);
    excludeOptionsRow.add(openParen3);
    excludeOptionsRow.add(includeOthersRadio);
    excludeOptionsRow.add(closeParen3);
    filterModeContent.add(includeOptionsRow, BorderLayout.NORTH);
    includeOptionsRow.add(includeMatchedRadio);
    includeOptionsRow.add(openParen2);
    includeOptionsRow.add(excludeOthersRadio);
    includeOptionsRow.add(closeParen2);

    // Each group makes its pair exclusive: text versus regular expression, and include-matched
    // versus exclude-matched.
    typeButtonGroup.add(textRadio);
    typeButtonGroup.add(regexRadio);
    includeGroup.add(includeMatchedRadio);
    includeGroup.add(excludeMatchedRadio);
  }

  private final void initModels() {
    regexCombo.setModel(new DefaultComboBoxModel(patternModes));
    // Starts with the exclude-others box usable and include-others greyed, matching the
    // include-matched radio selected in initLayout.
    setExcludeAllOthers(true);
  }

  private final void initListeners() {
    // Only the file and directory boxes, the text radio, the include-matched radio and the list
    // selection get listeners. regexRadio and excludeMatchedRadio change through their button
    // groups, which deselect the partner and so fire the partner's listener.
    fileTypeRadio.addItemListener(new CheckedStateListener(this));
    dirTypeRadio.addItemListener(new DirTypeListener(this));
    textRadio.addItemListener(new SelectionItemListener(this));
    includeMatchedRadio.addItemListener(new CheckBoxListener(this));
    patternList.addListSelectionListener(new SelectionChangeListener(this));
  }

  private final void updateButtonStates() {
    Object source = patternList.getSelectedValue();

    // Remove and properties are enabled only for a real pattern, meaning a NamedValue whose name
    // is not "NULL". No selection, or the placeholder, disables both.
    boolean enableButtons = source instanceof NamedValue && !"NULL".equals(((NamedValue)source).getName());

    removeButton.setEnabled(enableButtons);
    propertiesButton.setEnabled(enableButtons);
  }

  /**
   * Select the dir radio box in the apply filter to options
   */
  private final void selectDirTypeRadio() {
    dirTypeRadio.setSelected(true);
  }

  /**
   * Select the file radio box in the apply filter to options
   */
  private final void selectFileTypeRadio() {
    fileTypeRadio.setSelected(true);
  }

  private final void setRegexEnabled(boolean enabled) {
    regexCombo.setEnabled(enabled);
  }

  private final void setExcludeAllOthers(boolean enabled) {
    // The two "others" boxes are opposites: passing true enables exclude-others and disables
    // include-others, and false does the reverse.
    excludeOthersRadio.setEnabled(enabled);
    includeOthersRadio.setEnabled(!enabled);
  }

  /**
   * Creates a new PatternDialog for adding a new pattern
   */
  protected final void openNewPatternDialog() {
    PatternDialog patternDialog = null;
    // The dialog needs a Dialog or Frame owner. Inside any other top-level container, or with
    // none, the method returns without showing anything.
    Container dialog = this.getTopLevelAncestor();

    if(dialog instanceof Dialog) {
      patternDialog = new PatternDialog((Dialog)dialog);
    } else if(dialog instanceof Frame) {
      patternDialog = new PatternDialog((Frame)dialog);
    }
    if(patternDialog == null) return;
    // editorHost is registered only while setVisible runs and is removed once that call returns.
    patternDialog.addPatternListener(editorHost);
    patternDialog.setVisible(true);
    patternDialog.removePatternListener(editorHost);
  }

  /**
   * Opens a PatternDialog for editing the selected pattern
   */
  protected final void openEditPatternDialog() {
    Object selection = patternList.getSelectedValue();
    // Any NamedValue passes, the nullPattern placeholder included. Only a non-NamedValue or empty
    // selection returns early.
    if(!(selection instanceof NamedValue)) return;
    PatternDialog patternDialog = null;
    Container dialog = this.getTopLevelAncestor();

    if(dialog instanceof Dialog) {
      patternDialog = new PatternDialog((Dialog)dialog, (NamedValue)selection);
    } else if(dialog instanceof Frame) {
      patternDialog = new PatternDialog((Frame)dialog, (NamedValue)selection);
    }
    if(patternDialog == null) return;
    patternDialog.addPatternListener(editorHost);
    patternDialog.setVisible(true);
    patternDialog.removePatternListener(editorHost);
  }

  /**
   * Removes the selected pattern
   */
  protected final void removeSelectedPattern() {
    ListModel patternListModel = patternList.getModel();
    if(!(patternListModel instanceof DefaultComboBoxModel)) return;
    DefaultComboBoxModel comboModel = (DefaultComboBoxModel)patternListModel;
    Object selection = patternList.getSelectedValue();
    if(!(selection instanceof NamedValue)) return;
    // getIndexOf finds the first element equal to the selection.
    int selectionIndex = comboModel.getIndexOf(selection);
    comboModel.removeElementAt(selectionIndex);
    // An emptied list gets the placeholder back, so the model is never left empty. Otherwise the
    // selection stays at the same index, or moves up one when the last row was removed: with 3
    // rows, removing index 2 leaves 2 rows and selects index 1.
    if(comboModel.getSize() <= 0) {
      comboModel.addElement(nullPattern);
    } else {
      if(comboModel.getSize() <= selectionIndex) selectionIndex--;
      patternList.ensureIndexIsVisible(selectionIndex);
      patternList.setSelectedIndex(selectionIndex);
    }
  }

  /**
   * Adds a new pattern item to the pattern list
   *
   * @param selection The new pattern to add to the patternList
   */
  protected final void addPatternItem(NamedValue selection) {
    if(selection == null) return;
    ListModel patternListModel = patternList.getModel();
    if(!(patternListModel instanceof DefaultComboBoxModel)) return;
    DefaultComboBoxModel comboModel = (DefaultComboBoxModel)patternListModel;
    // The new item's index is the current size. If row 0 holds the placeholder, the list is
    // cleared first and the item goes to row 0.
    int selectionIndex = comboModel.getSize();
    if(selectionIndex > 0) {
      Object nullselection = comboModel.getElementAt(0);
      if(
        nullselection instanceof NamedValue &&
        "NULL".equals(((NamedValue)nullselection).getName())
      ) {
        comboModel.removeAllElements();
        selectionIndex = 0;
      }
    }
    // The passed NamedValue is renamed in place to its row index as a string. With two patterns
    // listed, the new one is named "2" and selected at row 2.
    selection.setName(Integer.toString(selectionIndex));
    comboModel.addElement(selection);
    patternList.ensureIndexIsVisible(selectionIndex);
    patternList.setSelectedIndex(selectionIndex);
  }

  protected final String getTopDirectory() {
    String topDir = "";
    // The path comes straight from the directory chooser. applyFilter trims it only for the blank
    // check and stores the untrimmed value.
    topDir = topDirButton.getPath();
    return topDir;
  }

  protected final void loadTopDirectory() {
    // With no filter, the chooser is reset to an empty path.
    String topDir = "";
    if(filter != null) {
      topDir = filter.getPath();
    }
    topDirButton.setPath(topDir);
  }

  protected final boolean isFileTypeSelected() {
    return fileTypeRadio.isSelected();
  }

  protected final void loadFileType() {
    // Without a filter, the default targets are files on and directories off (see loadDirType).
    boolean applyToFiles = true;
    if(filter != null) {
      applyToFiles = filter.isApplyToFiles();
    }
    fileTypeRadio.setSelected(applyToFiles);
  }

  protected final boolean isDirTypeSelected() {
    return dirTypeRadio.isSelected();
  }

  protected final void loadDirType() {
    boolean applyToDirs = false;
    if(filter != null) {
      applyToDirs = filter.isApplyToDirs();
    }
    dirTypeRadio.setSelected(applyToDirs);
  }

  /**
   * Returns the selected pattern mode
   *
   * @return The pattern mode, "START_WITH", "CONTAIN", "END_WITH" or "CUSTOM"
   */
  protected final String getPatternMode() {
    // A selected regex radio gives "CUSTOM". Otherwise the result is the combo's NamedValue name,
    // or "END_WITH" when the combo has no NamedValue selected.
    String pattermMode = "END_WITH";
    if(regexRadio.isSelected()) pattermMode = "CUSTOM";
    else {
      Object selectedItem = regexCombo.getSelectedItem();
      if(selectedItem instanceof NamedValue) pattermMode = ((NamedValue)selectedItem).getName();
    }
    return pattermMode;
  }

  /**
   * Loads the pattern match mode
   */
  protected final void loadPatternMode() {
    String patternMode = "END_WITH";
    if(filter != null) {
      patternMode = filter.getMatchType();
    }
    // A stored "CUSTOM" selects the regex radio and leaves the combo as it was. Any other value
    // picks the matching combo row, and an unknown value such as "EXACT" falls back to the
    // END_WITH row.
    if("CUSTOM".equals(patternMode)) {
      regexRadio.setSelected(true);
    } else {
      textRadio.setSelected(true);
      int selectedItemIndex = NamedValue.indexOfName(patternModes, patternMode);

      // Fall back to End With when the stored mode is not in the list
      if(selectedItemIndex == -1 )
        selectedItemIndex = NamedValue.indexOfName(patternModes, "END_WITH");

      if(selectedItemIndex != -1) regexCombo.setSelectedIndex(selectedItemIndex);
    }
  }

  protected final ArrayList getPatterns() {
    ListModel patternListModel = patternList.getModel();
    // Returns the descriptions (the pattern text) of the real rows in order, skipping
    // non-NamedValue rows and the placeholder. An empty model gives null, while a model holding
    // only the placeholder gives an empty list; applyFilter rejects both.
    if(patternListModel == null) return null;
    if(patternListModel.getSize() > 0) {
      ArrayList patterns = new ArrayList();
      for(int i = 0; i < patternListModel.getSize(); i++) {
        Object value = patternListModel.getElementAt(i);
        if(!(value instanceof NamedValue)) continue;
        if("NULL".equals(((NamedValue)value).getName())) continue;
        patterns.add(((NamedValue)value).getDescription());
      }
      return patterns;
    }
    return null;
  }

  protected final void loadPatterns() {
    ListModel patternListModel = patternList.getModel();
    if(!(patternListModel instanceof DefaultComboBoxModel)) return;
    DefaultComboBoxModel comboModel = (DefaultComboBoxModel)patternListModel;
    // The model is cleared first, so a reload replaces the rows rather than appending to them.
    comboModel.removeAllElements();
    ArrayList patterns = null;

    if(filter != null) {
      patterns = filter.getPatterns();
    }

    if(patterns != null && patterns.size() > 0) {
      for(int i = 0; i < patterns.size(); i++) {
        // Entries are trimmed and blank ones skipped, but each kept row is named by its original
        // index: ["a", " ", "b"] yields rows named "0" and "2". If every entry is blank, the list
        // ends with no rows and no placeholder.
        String currentPattern = patterns.get(i).toString().trim();
        if(("").equals(currentPattern)) continue;
        NamedValue patternValue = new NamedValue(Integer.toString(i), currentPattern);
        comboModel.addElement(patternValue);
      }
    } else {
      comboModel.addElement(nullPattern);
    }
  }

  protected final boolean isIncludeMatched() {
    return includeMatchedRadio.isSelected();
  }

  protected boolean isExcludeAll() {
    // Reads the "others" box that belongs to the chosen mode: exclude-others under
    // include-matched, include-others under exclude-matched.
    if(this.isIncludeMatched()) {
      return excludeOthersRadio.isSelected();
    } else {
      return includeOthersRadio.isSelected();
    }
  }

  protected final void loadFilterMode() {
    boolean includeMatched = true;
    boolean excludeAll = false;
    if(filter != null) {
      // includeMatched comes from isInverted and excludeAll from isDefaultResult. applyFilter
      // writes them back through setInverted and setDefaultResult, so the mapping is symmetric.
      // The "others" box of the unselected mode is cleared.
      includeMatched = filter.isInverted();
      excludeAll = filter.isDefaultResult();
    }
    if(includeMatched) {
      includeMatchedRadio.setSelected(true);
      excludeOthersRadio.setSelected(excludeAll);
      includeOthersRadio.setSelected(false);
    } else {
      excludeMatchedRadio.setSelected(true);
      excludeOthersRadio.setSelected(false);
      includeOthersRadio.setSelected(excludeAll);
    }
  }

  public final void setControlsEnabled(boolean enabled) {
    topDirLabel.setEnabled(enabled);
    topDirButton.setEnabled(enabled);
    applyToLabel.setEnabled(enabled);
    fileTypeRadio.setEnabled(enabled);
    dirTypeRadio.setEnabled(enabled);
    patternPanel.setEnabled(enabled);
    typeLabel.setEnabled(enabled);
    textRadio.setEnabled(enabled);
    openParen1.setEnabled(enabled);
    // The combo is usable only in text mode, and each "others" box only under its own mode, so
    // these lines read the current radio states. When enabling, remove and properties defer to
    // updateButtonStates.
    regexCombo.setEnabled(enabled && textRadio.isSelected());
    closeParen1.setEnabled(enabled);
    regexRadio.setEnabled(enabled);
    patternLabel.setEnabled(enabled);
    patternList.setEnabled(enabled);
    addButton.setEnabled(enabled);
    if(enabled) updateButtonStates();
    else {
      removeButton.setEnabled(enabled);
      propertiesButton.setEnabled(enabled);
    }
    filterModePanel.setEnabled(enabled);
    includeMatchedRadio.setEnabled(enabled);
    openParen2.setEnabled(enabled);
    excludeOthersRadio.setEnabled(enabled && includeMatchedRadio.isSelected());
    closeParen2.setEnabled(enabled);
    excludeMatchedRadio.setEnabled(enabled);
    openParen3.setEnabled(enabled);
    includeOthersRadio.setEnabled(enabled && excludeMatchedRadio.isSelected());
    closeParen3.setEnabled(enabled);
  }

  public final FilterRule getFilter() {
    return filter;
  }

  public final void setFilter(FilterRule filter) {
    // Controls are enabled or disabled first, using the radio states still on screen, and only
    // then loaded. A null filter disables everything and loads each load method's defaults.
    setControlsEnabled(filter != null);
    this.filter = filter;
    loadTopDirectory();
    loadFileType();
    loadDirType();
    loadPatternMode();
    loadPatterns();
    loadFilterMode();
  }

  /**
   * Validates and applies changes made to the selected filter by the user
   */
  public final void applyFilter() {
    try {
      if(this.filter == null) return;
      // All checks run before any setter, so a rejected input leaves the filter untouched. A blank
      // directory, no target chosen, or no real pattern each throws an Exception with the matching
      // message.
      String topDir = this.getTopDirectory();
      if(("").equals(topDir.trim())) throw new Exception(topDirBlankError);
      String patternMode = this.getPatternMode();
      boolean includeMatched = this.isIncludeMatched();
      boolean excludeAll = this.isExcludeAll();
      boolean applyToDirs = this.isDirTypeSelected();
      boolean applyToFiles = this.isFileTypeSelected();
      if(!applyToDirs && !applyToFiles) throw new Exception(filterModeError);
      ArrayList patterns = this.getPatterns();
      if(patterns == null || patterns.size() <= 0) throw new Exception(noPatternError);
      this.filter.setPatterns(patterns);
      this.filter.setPath(topDir);
      this.filter.setMatchType(patternMode);
      this.filter.setInverted(includeMatched);
      this.filter.setDefaultResult(excludeAll);
      this.filter.setApplyToDirs(applyToDirs);
      this.filter.setApplyToFiles(applyToFiles);
    } catch(Throwable thrown) {
      // rethrow passes the checked Exception on unchanged and undeclared, so callers get the
      // original exception and its message.
      throw rethrow(thrown);
    }
  }

  /**
   * Rewrites a drive-letter path to its UNC form when the drive resolves to one.
   */
  public static final String resolveMappedPath(String path) {
    // Only a Windows path with ":\" starting at index 1 (a drive letter prefix) is considered.
    // Null, empty or other paths return unchanged.
    if(
        !LicenseFlags.IS_WINDOWS ||
        path == null ||
        ("").equals(path) ||
        path.indexOf(":\\") != 1
    ) return path;
    String driveName = path.substring(0, 1) + ":\\";
    // When the drive type is 4 and a non-empty UNC root is found, the part after the
    // three-character drive prefix is joined onto that root with File. For "X:\data\a.txt",
    // "data\a.txt" is appended to the UNC root. Any other case returns the input.
    if(DriveUtil.getDriveType(driveName) == 4) {
      String uncPath = DriveUtil.getUNC(driveName);
      if(uncPath != null && ! ( "" ).equals(uncPath)) {
        return new File(uncPath, path.substring(3)).getPath();
      }
    }
    return path;
  }

  static Class classRef;

  /**
   * A missing class surfaces as NoClassDefFoundError carrying the ClassNotFoundException's
   * message.
   */
  static final Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch(ClassNotFoundException e) {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * These static methods let package code call the panel's private helpers on a given instance.
   */
  static final void accessSelectDirTypeRadio(FilterPanel panel) {
    panel.selectDirTypeRadio();
  }

  static final void accessSelectFileTypeRadio(FilterPanel panel) {
    panel.selectFileTypeRadio();
  }

  static final void accessSetRegexEnabled(FilterPanel panel, boolean enabled) {
    panel.setRegexEnabled(enabled);
  }

  static final void accessSetExcludeAllOthers(FilterPanel panel, boolean enabled) {
    panel.setExcludeAllOthers(enabled);
  }

  static final void accessUpdateButtonStates(FilterPanel panel) {
    panel.updateButtonStates();
  }

  // Lets a checked exception pass out of a method that does not declare it
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // The cast is unchecked because T is erased, so no check happens at run time and the throwable
    // leaves as it is. The declared RuntimeException return type only lets callers write throw
    // rethrow(...).
    throw (T) thrown;
  }

}
