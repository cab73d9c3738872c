/*
 * Swing panel that edits one FilterConfig. It holds a top directory; whether the filter applies to
 * files, directories or both; a pattern type (starts with, contains, ends with, or a regular
 * expression stored as "CUSTOM"); a list of patterns; and whether matches are included or
 * excluded, with an "all others" option. setFilter enables the controls and copies the config into
 * them through the load methods, while applyFilter validates the controls and writes them back
 * through the get and is methods. Listener and button objects receive this panel, and an empty
 * pattern list can be shown as a placeholder item whose key is "NULL".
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
import javax.swing.border.EmptyBorder;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class FilterPanel extends JPanel
{
    /**
     * Icons are resolved from the classpath once, when the class is initialised.
     */
    private static final Icon patternIcon = new ImageIcon(FilterPanel.class.getResource("/images/subtitle_pattern.png"));
    private static final Icon filterModeIcon = new ImageIcon(FilterPanel.class.getResource("/images/subtitle_filtermode.png"));
    private static final Icon addIcon = new ImageIcon(FilterPanel.class.getResource("/images/ico-b_add.png"));
    private static final Icon removeIcon = new ImageIcon(FilterPanel.class.getResource("/images/ico-b_remove.png"));
    private static final Icon propertiesIcon = new ImageIcon(FilterPanel.class.getResource("/images/ico-b_properties.png"));
    /**
     * These three messages become the text of the exceptions applyFilter throws when validation
     * fails.
     */
    private static String blankTopDirMessage = Messages.resources.getMessage("TOP_DIR_CANNOT_BE_LEFT_BLANK");
    private static String filterRequiredMessage = Messages.resources.getMessage("THE_FILTER_MUST_BE_APPLIED_TO_FILE_OR_DIR_OR_BOTH");
    private static String noPatternMessage = Messages.resources.getMessage("NO_PATTERN_DEFINED");
    /**
     * Placeholder list entry; updateButtonStates, addPattern and getPatterns test its key "NULL"
     * to tell it apart from real patterns.
     */
    protected CommandItem nullPattern = new CommandItem("NULL", Messages.resources.getMessage("NO_PATTERN_DEFINED"));
    protected Color backgroundColor = ColorUtil.fromHex("CECECE");
    /**
     * The order of these entries sets the combo indices that loadPatternType looks up by key;
     * getPatternType returns the selected entry's key.
     */
    protected CommandItem[] patternTypes = {new CommandItem("START_WITH", Messages.resources.getMessage("STARTS_WITH")), new CommandItem("CONTAIN", Messages.resources.getMessage("CONTAINS")), new CommandItem("END_WITH", Messages.resources.getMessage("ENDS_WITH"))};
    /**
     * Registered on each PatternDialog only for the time the dialog is shown.
     */
    FilterCallback callback = new FilterPanelCallback(this);
    /**
     * Null means no filter is being edited: setFilter then disables the controls, and the load
     * methods fall back to their defaults.
     */
    protected FilterConfig filterSetting = null;
    BorderLayout rootLayout = new BorderLayout();
    JPanel contentPanel = new JPanel();
    BorderLayout contentLayout = new BorderLayout(0, 2);
    JPanel topPanel = new JPanel();
    BorderLayout topLayout = new BorderLayout(8, 0);
    EmptyBorder topBorder = new PanelInsetBorder(this, 11, 21, 11, 21);
    JPanel topLabelPanel = new JPanel();
    /**
     * Three rows holding two labels, so the labels line up with the chooser and file rows of
     * buttonPanel, and the directory row has no label.
     */
    GridLayout topLabelLayout = new GridLayout(3, 1, 0, 2);
    JIxdariaLabel topDirectoryLabel = new JIxdariaLabel(Messages.resources.getMessage("TOP_DIRECTORY") + " :");
    JIxdariaLabel applyToLabel = new JIxdariaLabel(Messages.resources.getMessage("APPLY_TO") + " :");
    JPanel buttonPanel = new JPanel();
    GridLayout buttonLayout = new GridLayout(3, 1, 0, 2);
    DirectoryChooser topDirectoryButton;
    CheckBox fileRadio;
    CheckBox directoryRadio;
    /**
     * Titled panel holding the pattern type, the text/regex mode and the pattern list.
     */
    JDefaultTitledLineBorderPanel patternMatchRadio;
    BorderLayout patternMatchLayout;
    JPanel patternPanel;
    BorderLayout patternPanelLayout;
    JPanel typePanel;
    BorderLayout typePanelLayout;
    JPanel typeRadioPanel;
    GridLayout typeRadioLayout;
    JIxdariaLabel typeLabel;
    JPanel textPanel;
    BorderLayout textPanelLayout;
    JIxdariaLabel patternLabel;
    JPanel patternInputPanel;
    BorderLayout patternInputLayout;
    ButtonGroup typeButtonGroup;
    JPanel modePanel;
    GridLayout modePanelLayout;
    JPanel modeRowPanel;
    FlowLayout modeRowLayout;
    ThemedRadioButton textModeRadio;
    JIxdariaLabel openParenLabel;
    StyledComboBox patternCombo;
    JIxdariaLabel closeParenLabel;
    ThemedRadioButton regexModeRadio;
    JPanel patternListPanel;
    BorderLayout patternListLayout;
    ScrollablePane patternListScroll;
    PatternList patternList;
    DefaultComboBoxModel patternListModel;
    JPanel patternButtonPanel;
    BorderLayout patternButtonLayout;
    ActionButton addPatternButton;
    ActionButton removePatternButton;
    ActionButton propertiesPatternButton;
    /**
     * Titled panel holding the include and exclude match rows.
     */
    JDefaultTitledLineBorderPanel filterModeRadio;
    BorderLayout filterModeLayout;
    JPanel matchPanel;
    BorderLayout matchPanelLayout;
    ButtonGroup matchButtonGroup;
    JPanel matchRowPanel;
    FlowLayout matchRowLayout;
    ThemedRadioButton includeMatchedRadio;
    JIxdariaLabel includeOpenParenLabel;
    /**
     * Check box beside "include matched"; setControlsEnabled enables it only while that mode is
     * selected.
     */
    CheckBox excludeOthersRadio;
    JIxdariaLabel includeCloseParenLabel;
    JPanel excludeRowPanel;
    FlowLayout excludeRowLayout;
    ThemedRadioButton excludeMatchedRadio;
    JIxdariaLabel excludeOpenParenLabel;
    /**
     * Check box beside "exclude matched"; setControlsEnabled enables it only while that mode is
     * selected.
     */
    CheckBox includeOthersRadio;
    JIxdariaLabel excludeCloseParenLabel;

    /**
     * Components are created first, then laid out, given models and wired to listeners. An
     * exception in any step is printed and swallowed, leaving a partly built panel.
     */
    public FilterPanel()
    {
        topDirectoryButton = new TopDirectoryButton(this, Messages.resources.getMessage("CHANGE_TOP_DIRECTORY"));
        fileRadio = new CheckBox(Messages.resources.getMessage("BTYPE_FILE"));
        directoryRadio = new CheckBox(Messages.resources.getMessage("DIRECTORY"));
        patternMatchRadio = new JDefaultTitledLineBorderPanel(Messages.resources.getMessage("PATTERN_MATCHING"), patternIcon);
        patternMatchLayout = new BorderLayout();
        patternPanel = new JPanel();
        patternPanelLayout = new BorderLayout(8, 0);
        typePanel = new JPanel();
        typePanelLayout = new BorderLayout(0, 2);
        typeRadioPanel = new JPanel();
        typeRadioLayout = new GridLayout(2, 1, 0, 2);
        typeLabel = new JIxdariaLabel(Messages.resources.getMessage("TYPE") + " :");
        textPanel = new JPanel();
        textPanelLayout = new BorderLayout();
        patternLabel = new JIxdariaLabel(Messages.resources.getMessage("PATTERN") + " :");
        patternInputPanel = new JPanel();
        patternInputLayout = new BorderLayout(0, 2);
        typeButtonGroup = new ButtonGroup();
        modePanel = new JPanel();
        modePanelLayout = new GridLayout(2, 1, 0, 2);
        modeRowPanel = new JPanel();
        // FlowLayout(0, 4, 0) is left-aligned, with a 4-pixel horizontal gap and no vertical gap.
        modeRowLayout = new FlowLayout(0, 4, 0);
        textModeRadio = new ThemedRadioButton(Messages.resources.getMessage("TEXT"));
        openParenLabel = new JIxdariaLabel("(");
        patternCombo = new StyledComboBox();
        closeParenLabel = new JIxdariaLabel(")");
        regexModeRadio = new ThemedRadioButton(Messages.resources.getMessage("REGULAR_EXPRESSION"));
        patternListPanel = new JPanel();
        patternListLayout = new BorderLayout(4, 0);
        patternListScroll = new ScrollablePane();
        patternList = new PatternList();
        patternListModel = new DefaultComboBoxModel();
        patternButtonPanel = new JPanel();
        patternButtonLayout = new BorderLayout(0, 2);
        addPatternButton = new AddPatternButton(this, Messages.resources.getMessage("ADD"), addIcon);
        removePatternButton = new RemovePatternButton(this, Messages.resources.getMessage("REMOVE"), removeIcon);
        propertiesPatternButton = new EditPatternButton(this, Messages.resources.getMessage("PROPERTIES"), propertiesIcon);
        filterModeRadio = new JDefaultTitledLineBorderPanel(Messages.resources.getMessage("FILTER_MODE"), filterModeIcon);
        filterModeLayout = new BorderLayout();
        matchPanel = new JPanel();
        matchPanelLayout = new BorderLayout(0, 2);
        matchButtonGroup = new ButtonGroup();
        matchRowPanel = new JPanel();
        matchRowLayout = new FlowLayout(0, 4, 0);
        includeMatchedRadio = new ThemedRadioButton(Messages.resources.getMessage("INCLUDE_MATCHED"));
        includeOpenParenLabel = new JIxdariaLabel("(");
        excludeOthersRadio = new CheckBox(Messages.resources.getMessage("EXCLUDE_ALL_OTHERS"));
        includeCloseParenLabel = new JIxdariaLabel(")");
        excludeRowPanel = new JPanel();
        excludeRowLayout = new FlowLayout(0, 4, 0);
        excludeMatchedRadio = new ThemedRadioButton(Messages.resources.getMessage("EXCLUDE_MATCHED"));
        excludeOpenParenLabel = new JIxdariaLabel("(");
        includeOthersRadio = new CheckBox(Messages.resources.getMessage("INCLUDE_ALL_OTHERS"));
        excludeCloseParenLabel = new JIxdariaLabel(")");
        try
        {
            buildLayout();
            initModels();
            // Listeners are added last, so the default selections made in buildLayout fire no
            // handlers.
            registerListeners();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private final void buildLayout()
    {
        setLayout(rootLayout);
        contentPanel.setLayout(contentLayout);
        contentPanel.setOpaque(false);
        patternMatchRadio.setLayout(patternMatchLayout);
        filterModeRadio.setLayout(filterModeLayout);
        patternPanel.setLayout(patternPanelLayout);
        typePanel.setLayout(typePanelLayout);
        patternInputPanel.setLayout(patternInputLayout);
        typeRadioPanel.setLayout(typeRadioLayout);
        modePanel.setLayout(modePanelLayout);
        modeRowPanel.setLayout(modeRowLayout);
        // The negative left and right insets offset the 4-pixel gap that FlowLayout leaves at both
        // ends of the row.
        modeRowPanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
        modeRowPanel.setOpaque(false);
        textPanel.setLayout(textPanelLayout);
        patternListPanel.setLayout(patternListLayout);
        patternButtonPanel.setLayout(patternButtonLayout);
        typeRadioPanel.setOpaque(false);
        textPanel.setOpaque(false);
        typePanel.setOpaque(false);
        patternPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
        patternPanel.setOpaque(false);
        modePanel.setOpaque(false);
        patternInputPanel.setOpaque(false);
        patternListPanel.setOpaque(false);
        patternButtonPanel.setOpaque(false);
        patternList.setModel(patternListModel);
        // Mode 0 is single selection, so remove and properties act on the one item returned by
        // getSelectedValue.
        patternList.setSelectionMode(0);
        patternList.setVisibleRowCount(2);
        topPanel.setBorder(topBorder);
        topPanel.setOpaque(false);
        topPanel.setLayout(topLayout);
        topLabelPanel.setLayout(topLabelLayout);
        buttonPanel.setLayout(buttonLayout);
        topLabelPanel.setOpaque(false);
        buttonPanel.setOpaque(false);
        matchPanel.setLayout(matchPanelLayout);
        matchRowPanel.setLayout(matchRowLayout);
        excludeRowPanel.setLayout(excludeRowLayout);
        matchPanel.setBorder(BorderFactory.createEmptyBorder(2, 16, 10, 16));
        matchPanel.setOpaque(false);
        excludeRowPanel.setOpaque(false);
        matchRowPanel.setOpaque(false);
        // Text mode and include matched are the defaults until setFilter loads a config.
        textModeRadio.setSelected(true);
        includeMatchedRadio.setSelected(true);
        setOpaque(false);
        // contentPanel stacks the top section north, the pattern section in the centre and the
        // filter-mode section south.
        add(contentPanel, "Center");
        contentPanel.add(patternMatchRadio, "Center");
        contentPanel.add(filterModeRadio, "South");
        filterModeRadio.add(matchPanel, "North");
        contentPanel.add(topPanel, "North");
        patternMatchRadio.add(patternPanel, "North");
        patternPanel.add(typePanel, "West");
        typePanel.add(textPanel, "Center");
        typePanel.add(typeRadioPanel, "North");
        typeRadioPanel.add(typeLabel);
        patternPanel.add(patternInputPanel, "Center");
        patternInputPanel.add(patternListPanel, "Center");
        patternInputPanel.add(modePanel, "North");
        modePanel.add(modeRowPanel);
        modeRowPanel.add(textModeRadio);
        modeRowPanel.add(openParenLabel);
        modeRowPanel.add(patternCombo);
        modeRowPanel.add(closeParenLabel);
        modePanel.add(regexModeRadio);
        textPanel.add(patternLabel, "North");
        patternListPanel.add(patternListScroll, "Center");
        patternListScroll.getViewport().add(patternList);
        patternListPanel.add(patternButtonPanel, "East");
        patternButtonPanel.add(addPatternButton, "North");
        patternButtonPanel.add(removePatternButton, "Center");
        patternButtonPanel.add(propertiesPatternButton, "South");
        topPanel.add(buttonPanel, "Center");
        buttonPanel.add(topDirectoryButton);
        buttonPanel.add(fileRadio);
        topPanel.add(topLabelPanel, "West");
        topLabelPanel.add(topDirectoryLabel);
        topLabelPanel.add(applyToLabel);
        buttonPanel.add(directoryRadio);
        matchPanel.add(excludeRowPanel, "Center");
        excludeRowPanel.add(excludeMatchedRadio);
        excludeRowPanel.add(excludeOpenParenLabel);
        excludeRowPanel.add(includeOthersRadio);
        excludeRowPanel.add(excludeCloseParenLabel);
        matchPanel.add(matchRowPanel, "North");
        matchRowPanel.add(includeMatchedRadio);
        matchRowPanel.add(includeOpenParenLabel);
        matchRowPanel.add(excludeOthersRadio);
        matchRowPanel.add(includeCloseParenLabel);
        // Each button group makes its two radio buttons mutually exclusive: text versus regular
        // expression, and include versus exclude.
        typeButtonGroup.add(textModeRadio);
        typeButtonGroup.add(regexModeRadio);
        matchButtonGroup.add(includeMatchedRadio);
        matchButtonGroup.add(excludeMatchedRadio);
    }

    /**
     * setOthersEnabled(true) matches the include-matched default: exclude-others enabled,
     * include-others disabled.
     */
    private final void initModels()
    {
        patternCombo.setModel(new DefaultComboBoxModel(patternTypes));
        setOthersEnabled(true);
    }

    /**
     * Each listener object holds a reference to this panel.
     */
    private final void registerListeners()
    {
        fileRadio.addItemListener(new FileTypeListener(this));
        directoryRadio.addItemListener(new DeselectItemListener(this));
        textModeRadio.addItemListener(new TextModeListener(this));
        includeMatchedRadio.addItemListener(new HostStateListener(this));
        patternList.addListSelectionListener(new PatternSelectionListener(this));
    }

    /**
     * Enables remove and properties only for a real selected pattern. With nothing selected the
     * value is null and fails instanceof, and the placeholder fails the "NULL" key test.
     */
    private final void updateButtonStates()
    {
        Object obj = patternList.getSelectedValue();
        boolean flag = (obj instanceof CommandItem) && !"NULL".equals(((CommandItem) obj).getKey());
        removePatternButton.setEnabled(flag);
        propertiesPatternButton.setEnabled(flag);
    }

    private final void selectDirectory()
    {
        directoryRadio.setSelected(true);
    }

    private final void selectFile()
    {
        fileRadio.setSelected(true);
    }

    private final void setPatternComboEnabled(boolean flag)
    {
        patternCombo.setEnabled(flag);
    }

    /**
     * Exactly one of the two "all others" boxes is enabled; for example, true enables
     * exclude-others and disables include-others.
     */
    private final void setOthersEnabled(boolean flag)
    {
        excludeOthersRadio.setEnabled(flag);
        includeOthersRadio.setEnabled(!flag);
    }

    /**
     * PatternDialog needs a Dialog or Frame owner, taken from the top-level window. If the panel
     * sits in neither, such as when it is not yet in a window, nothing opens. The callback stays
     * registered only for the duration of setVisible(true).
     */
    protected final void showAddPatternDialog()
    {
        Object obj = null;
        Container container = getTopLevelAncestor();
        if (container instanceof Dialog)
            obj = new PatternDialog((Dialog) container);
        else
        if (container instanceof Frame)
            obj = new PatternDialog((Frame) container);
        if (obj == null)
        {
            return;
        } else
        {
            PatternDialog patterndialog = (PatternDialog) obj;
            patterndialog.addFilterCallback(callback);
            patterndialog.setVisible(true);
            patterndialog.removeFilterCallback(callback);
            return;
        }
    }

    /**
     * Uses the same owner lookup as the add dialog, with the selected item passed in. The
     * placeholder is also a CommandItem and passes this check; updateButtonStates keeps the
     * properties button disabled for it.
     */
    protected final void showEditPatternDialog()
    {
        Object obj = patternList.getSelectedValue();
        if (!(obj instanceof CommandItem))
            return;
        Object obj1 = null;
        Container container = getTopLevelAncestor();
        if (container instanceof Dialog)
            obj1 = new PatternDialog((Dialog) container, (CommandItem) obj);
        else
        if (container instanceof Frame)
            obj1 = new PatternDialog((Frame) container, (CommandItem) obj);
        if (obj1 == null)
        {
            return;
        } else
        {
            PatternDialog patterndialog = (PatternDialog) obj1;
            patterndialog.addFilterCallback(callback);
            patterndialog.setVisible(true);
            patterndialog.removeFilterCallback(callback);
            return;
        }
    }

    /**
     * After removal the selection stays at the same index, or moves one up when the last row was
     * removed: with three rows, removing index 2 leaves size 2, so i becomes 1. Removing the only
     * row puts the placeholder back instead, and the remaining items keep their keys.
     */
    protected final void removeSelectedPattern()
    {
        ListModel listmodel = patternList.getModel();
        if (!(listmodel instanceof DefaultComboBoxModel))
            return;
        DefaultComboBoxModel defaultcomboboxmodel = (DefaultComboBoxModel) listmodel;
        Object obj = patternList.getSelectedValue();
        if (!(obj instanceof CommandItem))
            return;
        int i = defaultcomboboxmodel.getIndexOf(obj);
        defaultcomboboxmodel.removeElementAt(i);
        if (defaultcomboboxmodel.getSize() <= 0)
        {
            defaultcomboboxmodel.addElement(nullPattern);
            return;
        }
        if (defaultcomboboxmodel.getSize() <= i)
            i--;
        patternList.ensureIndexIsVisible(i);
        patternList.setSelectedIndex(i);
    }

    /**
     * The new item's key is set to the current list size, which is its index on insertion: adding
     * to [A, B] gives key "2" and selects row 2. A leading placeholder is cleared first, so the
     * first real pattern gets key "0".
     */
    protected final void addPattern(CommandItem commanditem)
    {
        if (commanditem == null)
            return;
        ListModel listmodel = patternList.getModel();
        if (!(listmodel instanceof DefaultComboBoxModel))
            return;
        DefaultComboBoxModel defaultcomboboxmodel = (DefaultComboBoxModel) listmodel;
        int i = defaultcomboboxmodel.getSize();
        if (i > 0)
        {
            // The placeholder entry is dropped once a real pattern is added
            Object obj = defaultcomboboxmodel.getElementAt(0);
            if ((obj instanceof CommandItem) && "NULL".equals(((CommandItem) obj).getKey()))
            {
                defaultcomboboxmodel.removeAllElements();
                i = 0;
            }
        }
        commanditem.setKey(Integer.toString(i));
        defaultcomboboxmodel.addElement(commanditem);
        patternList.ensureIndexIsVisible(i);
        patternList.setSelectedIndex(i);
    }

    /**
     * Returns the directory text held by the chooser button; applyFilter rejects it when it is
     * blank after trimming.
     */
    protected final String getTopDirectory()
    {
        String s = "";
        return topDirectoryButton.getDirectory();
    }

    /**
     * Without a filter, the chooser is set to an empty string.
     */
    protected final void loadTopDirectory()
    {
        String s = "";
        if (filterSetting != null)
            s = filterSetting.getTopDirectory();
        topDirectoryButton.setDirectory(s);
    }

    protected final boolean isFileSelected()
    {
        return fileRadio.isSelected();
    }

    /**
     * When no filter is loaded, this defaults to applying to files (true), while
     * loadDirectorySelection below defaults to false.
     */
    protected final void loadFileSelection()
    {
        boolean flag = true;
        if (filterSetting != null)
            flag = filterSetting.isApplyToFile();
        fileRadio.setSelected(flag);
    }

    protected final boolean isDirectorySelected()
    {
        return directoryRadio.isSelected();
    }

    protected final void loadDirectorySelection()
    {
        boolean flag = false;
        if (filterSetting != null)
            flag = filterSetting.isApplyToDirectory();
        directoryRadio.setSelected(flag);
    }

    /**
     * Regular-expression mode takes precedence and returns "CUSTOM". Otherwise the key of the
     * selected combo entry is returned, or "END_WITH" when the selection is not a CommandItem.
     */
    protected final String getPatternType()
    {
        String s = "END_WITH";
        if (regexModeRadio.isSelected())
            return "CUSTOM";
        Object obj = patternCombo.getSelectedItem();
        if (obj instanceof CommandItem)
            s = ((CommandItem) obj).getKey();
        return s;
    }

    /**
     * A stored type not found among patternTypes falls back to the "END_WITH" entry, index 2.
     */
    protected final void loadPatternType()
    {
        String s = "END_WITH";
        if (filterSetting != null)
            s = filterSetting.getPatternType();
        // For "CUSTOM", only the regex radio is selected, and the combo keeps whatever entry it
        // already had.
        if ("CUSTOM".equals(s))
            regexModeRadio.setSelected(true);
        else
        {
            textModeRadio.setSelected(true);
            int i = CommandItem.indexOfKey(patternTypes, s);
            if (i == -1)
                i = CommandItem.indexOfKey(patternTypes, "END_WITH");
            if (i != -1)
                patternCombo.setSelectedIndex(i);
        }
    }

    /**
     * Returns the values of all real patterns in list order, skipping the placeholder. The result
     * is null only when the model is null or empty; a list holding just the placeholder yields an
     * empty list, which applyFilter rejects the same way.
     */
    protected final ArrayList getPatterns()
    {
        ListModel listmodel = patternList.getModel();
        if (listmodel != null && listmodel.getSize() > 0)
        {
            ArrayList arraylist = new ArrayList();
            for (int i = 0; i < listmodel.getSize(); i++)
            {
                Object obj = listmodel.getElementAt(i);
                if ((obj instanceof CommandItem) && !"NULL".equals(((CommandItem) obj).getKey()))
                    arraylist.add(((CommandItem) obj).getValue());
            }

            return arraylist;
        } else
        {
            return null;
        }
    }

    /**
     * Rebuilds the model from the filter: each string is trimmed and blank ones are skipped, and
     * keys come from the source index, so ["a", " ", "b"] gives keys "0" and "2". An absent or
     * empty list shows the placeholder, while a list of only blank strings leaves the model empty.
     */
    protected final void loadPatterns()
    {
        ListModel listmodel = patternList.getModel();
        if (!(listmodel instanceof DefaultComboBoxModel))
            return;
        DefaultComboBoxModel defaultcomboboxmodel = (DefaultComboBoxModel) listmodel;
        defaultcomboboxmodel.removeAllElements();
        ArrayList arraylist = null;
        if (filterSetting != null)
            arraylist = filterSetting.getPatterns();
        if (arraylist == null || arraylist.size() <= 0)
        {
            defaultcomboboxmodel.addElement(nullPattern);
            return;
        }
        for (int i = 0; i < arraylist.size(); i++)
        {
            String s = arraylist.get(i).toString().trim();
            if (!"".equals(s))
                defaultcomboboxmodel.addElement(new CommandItem(Integer.toString(i), s));
        }

    }

    protected final boolean isIncludeMatched()
    {
        return includeMatchedRadio.isSelected();
    }

    /**
     * Reads whichever "all others" box sits beside the selected mode; the other box's state is
     * ignored.
     */
    protected boolean isExcludeOthers()
    {
        if (isIncludeMatched())
            return excludeOthersRadio.isSelected();
        else
            return includeOthersRadio.isSelected();
    }

    /**
     * Defaults to include matched without "all others". The stored all-others flag goes only to
     * the box of the active mode and the other box is cleared, so isExcludeOthers reads back the
     * loaded value.
     */
    protected final void loadMatchMode()
    {
        boolean flag = true;
        boolean flag1 = false;
        if (filterSetting != null)
        {
            flag = filterSetting.isIncludeMatched();
            flag1 = filterSetting.isApplyToAllOthers();
        }
        if (flag)
        {
            includeMatchedRadio.setSelected(true);
            excludeOthersRadio.setSelected(flag1);
            includeOthersRadio.setSelected(false);
        } else
        {
            excludeMatchedRadio.setSelected(true);
            excludeOthersRadio.setSelected(false);
            includeOthersRadio.setSelected(flag1);
        }
    }

    /**
     * Enables or disables every control. With true, the pattern combo still depends on text mode,
     * each "all others" box depends on its mode being selected, and remove and properties follow
     * the list selection through updateButtonStates.
     */
    public final void setControlsEnabled(boolean flag)
    {
        topDirectoryLabel.setEnabled(flag);
        topDirectoryButton.setEnabled(flag);
        applyToLabel.setEnabled(flag);
        fileRadio.setEnabled(flag);
        directoryRadio.setEnabled(flag);
        patternMatchRadio.setEnabled(flag);
        typeLabel.setEnabled(flag);
        textModeRadio.setEnabled(flag);
        openParenLabel.setEnabled(flag);
        patternCombo.setEnabled(flag && textModeRadio.isSelected());
        closeParenLabel.setEnabled(flag);
        regexModeRadio.setEnabled(flag);
        patternLabel.setEnabled(flag);
        patternList.setEnabled(flag);
        addPatternButton.setEnabled(flag);
        if (flag)
            updateButtonStates();
        else
        {
            removePatternButton.setEnabled(flag);
            propertiesPatternButton.setEnabled(flag);
        }
        filterModeRadio.setEnabled(flag);
        includeMatchedRadio.setEnabled(flag);
        includeOpenParenLabel.setEnabled(flag);
        excludeOthersRadio.setEnabled(flag && includeMatchedRadio.isSelected());
        includeCloseParenLabel.setEnabled(flag);
        excludeMatchedRadio.setEnabled(flag);
        excludeOpenParenLabel.setEnabled(flag);
        includeOthersRadio.setEnabled(flag && excludeMatchedRadio.isSelected());
        excludeCloseParenLabel.setEnabled(flag);
    }

    public final FilterConfig getFilter()
    {
        return filterSetting;
    }

    /**
     * Controls are enabled or disabled before the new filter is stored and loaded, so a null
     * filter leaves the panel disabled and showing each load method's defaults.
     */
    public final void setFilter(FilterConfig filtersetting)
    {
        setControlsEnabled(filtersetting != null);
        filterSetting = filtersetting;
        loadTopDirectory();
        loadFileSelection();
        loadDirectorySelection();
        loadPatternType();
        loadPatterns();
        loadMatchMode();
    }

    /**
     * Validates in a fixed order: a non-blank top directory, at least one of file or directory,
     * then at least one pattern. All values are read before any setter runs, so a failed check
     * leaves filterSetting unchanged. A null filter returns without doing anything.
     */
    public final void applyFilter()
    {
        try
        {
            if (filterSetting == null)
                return;
            String s = getTopDirectory();
            // Only the check trims; the untrimmed string is what gets stored.
            if ("".equals(s.trim()))
                throw new Exception(blankTopDirMessage);
            String s1 = getPatternType();
            boolean flag = isIncludeMatched();
            boolean flag1 = isExcludeOthers();
            boolean flag2 = isDirectorySelected();
            boolean flag3 = isFileSelected();
            if (!flag2 && !flag3)
                throw new Exception(filterRequiredMessage);
            ArrayList arraylist = getPatterns();
            if (arraylist == null || arraylist.size() <= 0)
                throw new Exception(noPatternMessage);
            filterSetting.setPatterns(arraylist);
            filterSetting.setTopDirectory(s);
            filterSetting.setPatternType(s1);
            filterSetting.setIncludeMatched(flag);
            filterSetting.setApplyToAllOthers(flag1);
            filterSetting.setApplyToDirectory(flag2);
            filterSetting.setApplyToFile(flag3);
        }
        catch (Throwable throwable)
        {
            // Failures, including these validation exceptions, escape as the original checked
            // Exception carrying the localized message, even though applyFilter declares no throws
            // clause.
            throw sneakyThrow(throwable);
        }
    }

    // Replaces the drive letter with the path reported for drives of type 4
    public static final String resolveDrivePath(String s)
    {
        // On any platform other than Windows, or for null or empty input, the path is returned
        // unchanged.
        if (!Platform.IS_WINDOWS || s == null || "".equals(s))
            return s;
        // Only absolute drive paths such as "Z:\dir" qualify, because ":\" must start at index 1.
        if (s.indexOf(":\\") != 1)
            return s;
        String s1 = s.substring(0, 1) + ":\\";
        if (DriveUtil.getDriveType(s1) == 4)
        {
            String s2 = DriveUtil.getRemotePath(s1);
            if (s2 != null && !"".equals(s2))
            {
                // substring(3) drops the "X:\" prefix, so for "Z:\dir\f.txt" with remote path R,
                // File joins R with "dir\f.txt". If the lookup yields null or empty, the input is
                // returned instead.
                File file = new File(s2, s.substring(3));
                return file.getPath();
            }
        }
        return s;
    }

    /**
     * These static helpers let other classes in the package call this panel's private methods.
     */
    static final void selectDirectoryOn(FilterPanel panel)
    {
        panel.selectDirectory();
    }

    static final void selectFileOn(FilterPanel panel)
    {
        panel.selectFile();
    }

    static final void setPatternComboEnabledOn(FilterPanel panel, boolean flag)
    {
        panel.setPatternComboEnabled(flag);
    }

    static final void setOthersEnabledOn(FilterPanel panel, boolean flag)
    {
        panel.setOthersEnabled(flag);
    }

    static final void updateButtonStatesOn(FilterPanel panel)
    {
        panel.updateButtonStates();
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The unchecked cast to T is erased at run time, so the original throwable is thrown as
        // is; the RuntimeException return type only lets callers write "throw sneakyThrow(...)".
        throw (T) thrown;
    }

}
