/*
 * Builds a Swing settings panel for continuous data protection on a backup set. A checkbox
 * switches the feature on, two combo boxes pick a time-mark interval and a minimum update
 * interval, and three radio buttons choose whether to protect the backup source, all volumes or
 * custom paths. Lists of custom paths and volume filter rules sit below. The constructor lays out
 * the components, attaches list and combo models, then registers listeners, in that order.
 * loadFromSettings copies the inherited backupSet into the controls, and refreshContent validates
 * the controls and writes them back. The volume list model is static, so every instance and
 * findVolumeByName share it.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class CdpSettingsPanel extends BackupSetPanel {
    final Icon sourceIcon = new ImageIcon(CdpSettingsPanel.class.getResource("/images/subtitle_bksource.png"));
    final Icon addIcon = new ImageIcon(CdpSettingsPanel.class.getResource("/images/ico-b_add.png"));
    final Icon removeIcon = new ImageIcon(CdpSettingsPanel.class.getResource("/images/ico-b_remove.png"));
    final Icon propertiesIcon = new ImageIcon(CdpSettingsPanel.class.getResource("/images/ico-b_properties.png"));

    final Icon filterIcon = new ImageIcon(CdpSettingsPanel.class.getResource("/images/subtitle_filter.png"));
    /**
     * Separate icon instances for the filter section's buttons; they load the same images as the
     * source section's buttons.
     */
    final Icon addIconAlt = new ImageIcon(CdpSettingsPanel.class.getResource("/images/ico-b_add.png"));
    final Icon removeIconAlt = new ImageIcon(CdpSettingsPanel.class.getResource("/images/ico-b_remove.png"));
    final Icon propertiesIconAlt = new ImageIcon(CdpSettingsPanel.class.getResource("/images/ico-b_properties.png"));
    /**
     * Fallback time-mark interval, used when the stored value matches none of intervalOptions or
     * nothing is selected; it must equal one of those options' values for the fallback selection
     * to find it.
     */
    protected int defaultIntervalMinutes = 60;

    /**
     * Choices for the time-mark interval in minutes; each label is the V0_MINUTES message filled
     * with the number.
     */
    protected NumberItem intervalOptions[] = new NumberItem[] { new NumberItem(5, UIRes.res.getMessage("V0_MINUTES", "5")), new NumberItem(10, UIRes.res.getMessage("V0_MINUTES", "10")), new NumberItem(20, UIRes.res.getMessage("V0_MINUTES", "20")), new NumberItem(30, UIRes.res.getMessage("V0_MINUTES", "30")), new NumberItem(60, UIRes.res.getMessage("V0_MINUTES", "60")) };
    /**
     * Fallback minimum update interval; like the one above, it must be among updateIntervalOptions
     * for the fallback selection to work.
     */
    protected int defaultUpdateIntervalMinutes = 10;

    /**
     * Minimum update interval choices in minutes; value 0 is labelled with the ALWAYS message and
     * value 1 takes the singular V0_MINUTE message.
     */
    protected NumberItem updateIntervalOptions[] = new NumberItem[] { new NumberItem(0, UIRes.res.getMessage("ALWAYS")), new NumberItem(1, UIRes.res.getMessage("V0_MINUTE", "1")), new NumberItem(2, UIRes.res.getMessage("V0_MINUTES", "2")), new NumberItem(3, UIRes.res.getMessage("V0_MINUTES", "3")), new NumberItem(4, UIRes.res.getMessage("V0_MINUTES", "4")), new NumberItem(5, UIRes.res.getMessage("V0_MINUTES", "5")), new NumberItem(10, UIRes.res.getMessage("V0_MINUTES", "10")), new NumberItem(20, UIRes.res.getMessage("V0_MINUTES", "20")), new NumberItem(30, UIRes.res.getMessage("V0_MINUTES", "30")), new NumberItem(60, UIRes.res.getMessage("V0_MINUTES", "60")) };
    protected Color borderColor = ColorUtil.parseHex("CECECE");
    DefaultListModel sourcePathModel = new DefaultListModel();
    /**
     * Static, so one list of volume filter rules is shared by every instance and by the static
     * getVolumes and findVolumeByName.
     */
    static DefaultListModel volumeModel = new DefaultListModel();
    /**
     * Handed to every FilterEditorDialog opened from this panel; addListeners initializes it and
     * attaches a JobEventAdapter built with this panel.
     */
    FilterListener filterListener = new FilterListener();
    LnfCheckBox cdpCheckBox = new LnfCheckBox(UIRes.res.getMessage("ENABLE_CONTINUOUS_DATA_PROTECTION"));
    ThemedRadioButton backupSourceRadio = new ThemedRadioButton(UIRes.res.getMessage("BACKUP_FILES_SELECTED_IN_BACKUP_SOURCE"));
    ThemedRadioButton allVolumesRadio = new ThemedRadioButton(UIRes.res.getMessage("BACKUP_ALL_VOLUMES"));
    ThemedRadioButton customSourceRadio = new ThemedRadioButton(UIRes.res.getMessage("CUSTOM"));
    /**
     * Makes the three source radios mutually exclusive; filled in buildLayout.
     */
    ButtonGroup sourceGroup = new ButtonGroup();
    LnfCheckBox skipSystemFilesBox = new LnfCheckBox(UIRes.res.getMessage("SKIP_BACKUP_SYSTEM_FILES"));
    JPanel skipPanel = new JPanel();
    JPanel cdpPanel = new JPanel();
    JPanel topPanel = new JPanel();
    StyledList sourceList = new StyledList();
    StyledScrollPane sourceScroll = new StyledScrollPane();
    JPanel sourceButtonPanel = new JPanel();
    JPanel sourceContentPanel = new JPanel();
    IconTextButton sourcePanel = new IconTextButton(UIRes.res.getMessage("BACKUP_SOURCE"), sourceIcon);
    StyledList volumeList = new StyledList();
    StyledScrollPane volumeScroll = new StyledScrollPane();
    JPanel volumeButtonPanel = new JPanel();
    JPanel filterContentPanel = new JPanel();
    IconTextButton filterPanel = new IconTextButton(UIRes.res.getMessage("BACKUP_FILTER"), filterIcon);
    BorderLayout rootLayout = new BorderLayout();
    BorderLayout topLayout = new BorderLayout();
    BorderLayout sourceLayout = new BorderLayout();
    BorderLayout sourceContentLayout = new BorderLayout();
    BorderLayout sourceButtonLayout = new BorderLayout();
    BorderLayout filterLayout = new BorderLayout();
    BorderLayout filterContentLayout = new BorderLayout();
    BorderLayout volumeButtonLayout = new BorderLayout();
    FlowLayout skipLayout = new FlowLayout();
    IconButton3 addVolumeButton = new ToolbarIconButton(this, UIRes.res.getMessage("ADD"), addIconAlt);
    IconButton3 removeVolumeButton = new RemoveVolumeButton(this, UIRes.res.getMessage("REMOVE"), removeIconAlt);
    IconButton3 propertiesVolumeButton = new PropertiesVolumeButton(this, UIRes.res.getMessage("PROPERTIES"), propertiesIconAlt);
    IconButton3 addSourceButton = new ActionButton(this, UIRes.res.getMessage("ADD"), addIcon);
    IconButton3 removeSourceButton = new PanelClickListener(this, UIRes.res.getMessage("REMOVE"), removeIcon);
    IconButton3 propertiesSourceButton = new ClickableLabel(this, UIRes.res.getMessage("PROPERTIES"), propertiesIcon);
    EmptyBorder panelBorder = new BoxBorder(this, 11, 21, 11, 21);

    BorderLayout cdpLayout = new BorderLayout(8, 2);
    JPanel labelPanel = new JPanel();
    JPanel valuePanel = new JPanel();

    /**
     * Any number of rows in one column with 2 pixels between rows, so the two labels line up with
     * the two combo boxes in valuePanel.
     */
    GridLayout labelLayout = new GridLayout(0, 1, 0, 2);
    GridLayout valueLayout = new GridLayout(0, 1, 0, 2);

    JIxdariaLabel timeMarkLabel = new JIxdariaLabel(UIRes.res.getMessage("CDP_TIME_MARK_INTERVAL") + " :");
    JIxdariaLabel minUpdateLabel = new JIxdariaLabel(UIRes.res.getMessage("CDP_MIN_UPDATE_INTERVAL") + " :");
    StyledComboBox intervalBox = new StyledComboBox();
    StyledComboBox updateIntervalBox = new StyledComboBox();

    JPanel typePanel = new JPanel();
    GridLayout typeLayout = new GridLayout(0, 1, 0, 2);
    JIxdariaLabel typeLabel = new JIxdariaLabel(UIRes.res.getMessage("CDP_TYPE") + " :");

    /**
     * Any exception while building is printed and swallowed, so a panel can be returned with only
     * part of its layout, models or listeners in place. Listeners are added last so the default
     * selections made in buildLayout fire no handler.
     */
    public CdpSettingsPanel() {
        try {
            buildLayout();
            initModels();
            addListeners();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Nests panels: topPanel (checkbox above cdpPanel) goes north, the custom path section in the
     * centre and the volume filter section south; cdpPanel puts labels west, combo boxes in the
     * centre and the type radios with the skip checkbox south.
     */
    private final void buildLayout() {
        setLayout(rootLayout);
        rootLayout.setVgap(2);

        setOpaque(false);

        // source panel
        sourcePanel.setLayout(sourceLayout);
        sourceContentPanel.setLayout(sourceContentLayout);
        sourceContentLayout.setHgap(4);
        sourceContentPanel.setBorder(new EmptyBorder(2, 20, 10, 20));
        sourceContentPanel.setOpaque(false);

        sourceButtonPanel.setOpaque(false);
        sourceButtonPanel.setLayout(sourceButtonLayout);
        sourceButtonLayout.setVgap(2);
        sourceList.setVisibleRowCount(2);

        topPanel.setOpaque(false);
        topPanel.setLayout(topLayout);

        skipPanel.setLayout(skipLayout);
        skipLayout.setAlignment(FlowLayout.RIGHT);
        skipLayout.setHgap(0);
        skipLayout.setVgap(0);
        skipPanel.setOpaque(false);

        // filter panel
        filterPanel.setLayout(filterLayout);
        filterContentPanel.setBorder(new EmptyBorder(2, 20, 10, 20));
        filterContentPanel.setOpaque(false);
        filterContentPanel.setLayout(filterContentLayout);
        filterContentLayout.setHgap(4);
        volumeButtonPanel.setLayout(volumeButtonLayout);
        volumeButtonLayout.setVgap(2);
        volumeButtonPanel.setOpaque(false);
        volumeList.setVisibleRowCount(2);

        cdpPanel.setBorder(panelBorder);
        cdpPanel.setOpaque(false);
        cdpPanel.setLayout(cdpLayout);

        // Defaults before any backup set is loaded: custom source, CDP on, system files skipped.
        // Because no listener is attached yet, both the source and filter sections stay visible.
        customSourceRadio.setSelected(true);
        cdpCheckBox.setSelected(true);
        skipSystemFilesBox.setSelected(true);

        labelPanel.setLayout(labelLayout);
        valuePanel.setLayout(valueLayout);
        typePanel.setLayout(typeLayout);

        typePanel.setOpaque(false);
        labelPanel.setOpaque(false);
        valuePanel.setOpaque(false);

        // components
        sourcePanel.add(sourceContentPanel, BorderLayout.NORTH);

        sourceButtonPanel.add(addSourceButton, BorderLayout.NORTH);
        sourceButtonPanel.add(removeSourceButton, BorderLayout.CENTER);
        sourceButtonPanel.add(propertiesSourceButton, BorderLayout.SOUTH);

        sourceScroll.getViewport().add(sourceList);

        filterPanel.add(filterContentPanel, BorderLayout.NORTH);

        filterContentPanel.add(volumeScroll, BorderLayout.CENTER);
        filterContentPanel.add(volumeButtonPanel, BorderLayout.EAST);

        volumeScroll.getViewport().add(volumeList);

        volumeButtonPanel.add(addVolumeButton, BorderLayout.NORTH);
        volumeButtonPanel.add(propertiesVolumeButton, BorderLayout.CENTER);
        volumeButtonPanel.add(removeVolumeButton, BorderLayout.SOUTH);

        topPanel.add(cdpPanel, BorderLayout.CENTER);
        labelPanel.add(timeMarkLabel);
        labelPanel.add(minUpdateLabel);
        topPanel.add(cdpCheckBox, BorderLayout.NORTH);
        sourceContentPanel.add(sourceScroll, BorderLayout.CENTER);
        sourceContentPanel.add(sourceButtonPanel, BorderLayout.EAST);

        add(topPanel, BorderLayout.NORTH);
        add(sourcePanel, BorderLayout.CENTER);
        add(filterPanel, BorderLayout.SOUTH);

        // Custom is the only radio already selected when added, so the group keeps it as its
        // selection.
        sourceGroup.add(allVolumesRadio);
        sourceGroup.add(backupSourceRadio);
        sourceGroup.add(customSourceRadio);

        typePanel.add(typeLabel);
        skipPanel.add(skipSystemFilesBox);

        typePanel.add(backupSourceRadio);
        typePanel.add(allVolumesRadio);
        typePanel.add(customSourceRadio);
        typePanel.add(skipPanel);

        valuePanel.add(intervalBox);
        valuePanel.add(updateIntervalBox);

        cdpPanel.add(typePanel, BorderLayout.SOUTH);
        cdpPanel.add(valuePanel, BorderLayout.CENTER);
        cdpPanel.add(labelPanel, BorderLayout.WEST);
    }

    /**
     * Wraps the option arrays in fresh combo models; the list models are the panel's own fields,
     * so adding to sourcePathModel or volumeModel updates the lists directly.
     */
    private final void initModels() {
        intervalBox.setModel(new DefaultComboBoxModel(intervalOptions));
        updateIntervalBox.setModel(new DefaultComboBoxModel(updateIntervalOptions));

        sourceList.setModel(sourcePathModel);
        volumeList.setModel(volumeModel);
    }

    /**
     * Each radio and the CDP checkbox gets its own listener object built with this panel; the
     * static handle methods at the end of the class expose the private handlers to other classes
     * in the package.
     */
    private final void addListeners() {
        filterListener.initialize();
        filterListener.setListener(new JobEventAdapter(this));

        cdpCheckBox.addItemListener(new ItemChangeListener3(this));

        allVolumesRadio.addItemListener(new ItemChangeListener2(this));

        backupSourceRadio.addItemListener(new ItemChangeListener1(this));
        customSourceRadio.addItemListener(new ItemSelectionListener2(this));
    }

    /**
     * Acts only on ItemEvent.SELECTED (state 1), so the deselection of the previously chosen radio
     * changes nothing; hides the custom path section and shows the volume filters.
     */
    private final void hideSourceShowFilter(ItemEvent paramItemEvent) {
        if (paramItemEvent.getStateChange() == 1) {
            sourcePanel.setVisible(false);
            filterPanel.setVisible(true);
        }
    }

    /**
     * Hides both the custom path and the volume filter sections when its radio becomes selected.
     */
    private final void hideSourceAndFilter(ItemEvent paramItemEvent) {
        if (paramItemEvent.getStateChange() == 1) {
            sourcePanel.setVisible(false);
            filterPanel.setVisible(false);
        }
    }

    /**
     * Shows both sections again when its radio becomes selected.
     */
    private final void showSourceAndFilter(ItemEvent paramItemEvent) {
        if (paramItemEvent.getStateChange() == 1) {
            sourcePanel.setVisible(true);
            filterPanel.setVisible(true);
        }
    }

    /**
     * Enables the CDP controls when the checkbox becomes selected and disables them otherwise,
     * since any state other than 1 counts as off.
     */
    private final void onCdpToggled(ItemEvent paramItemEvent) {
        setControlsEnabled(paramItemEvent.getStateChange() == 1);
    }

    /**
     * Selects the combo entry whose value equals the stored time-mark interval, else the default.
     * Example: a stored 15 matches no option, so found stays -1 and the lookup of 60 selects index
     * 4. With no backup set the default is used directly.
     */
    protected final void updateIntervalSelection() {
        int found = -1;

        if (backupSet != null) {
            found = NumberItem.indexOfValue(intervalOptions, backupSet.getTimeMarkInterval());
        }

        if (found == -1) {
            found = NumberItem.indexOfValue(intervalOptions, defaultIntervalMinutes);
        }

        intervalBox.setSelectedIndex(found);
    }

    /**
     * Stores the selected option's value, or the default when nothing is selected; does nothing
     * without a backup set.
     */
    protected final void saveInterval() {
        if (backupSet == null) {
            return;
        }

        int interval = defaultIntervalMinutes;
        Object obj = intervalBox.getSelectedItem();

        if (obj instanceof NumberItem) {
            interval = ((NumberItem)obj).getValue();
        }

        backupSet.setTimeMarkInterval(interval);
    }

    /**
     * Same lookup for the minimum update interval; a stored 7, for instance, falls back to 10,
     * which is index 6.
     */
    protected final void updateUpdateIntervalSelection() {
        int found = -1;

        if (backupSet != null) {
            found = NumberItem.indexOfValue(updateIntervalOptions, backupSet.getMinUpdateInterval());
        }

        if (found == -1) {
            found = NumberItem.indexOfValue(updateIntervalOptions, defaultUpdateIntervalMinutes);
        }

        updateIntervalBox.setSelectedIndex(found);
    }

    protected final void saveUpdateInterval() {
        if (backupSet == null) {
            return;
        }

        int interval = defaultUpdateIntervalMinutes;
        Object obj = updateIntervalBox.getSelectedItem();

        if (obj instanceof NumberItem) {
            interval = ((NumberItem)obj).getValue();
        }

        backupSet.setMinUpdateInterval(interval);
    }

    /**
     * Runs the combo lookups first, so they reset to defaults even when there is no backup set.
     * Both list models are cleared before refilling; because volumeModel is static, this also
     * empties the volume list of any other instance.
     */
    protected final void loadFromSettings() {
        updateIntervalSelection();
        updateUpdateIntervalSelection();

        if (backupSet == null) {
            return;
        }

        // Guarantees a non-null volume list, which the loops below read without a null check.
        if (backupSet.getVolumes() == null) {
            backupSet.setVolumes(new ArrayList());
        }

        sourcePathModel.clear();
        volumeModel.clear();

        boolean enabled = backupSet.isCdpEnabled();
        cdpCheckBox.setSelected(enabled);

        // With CDP off, the radio is reset and the skip flag is not loaded. The paths and the
        // volumes are loaded so that a later save keeps them.
        if (enabled == false) {
            backupSourceRadio.setSelected(true);

            ArrayList paths = backupSet.getCustomSources();

            for (int i = 0; paths != null && i < paths.size(); i++) {
                if (paths.get(i) instanceof String) {
                    addCustomPath(paths.get(i).toString());
                }
            }

            ArrayList volumes = backupSet.getVolumes();

            for (int i = 0; i < volumes.size(); i++) {
                if (volumes.get(i) instanceof FilterRule) {
                    addVolume((FilterRule)volumes.get(i));
                }
            }

            return;
        }

        // Only reached with CDP on. A missing or empty source type returns here, leaving the
        // earlier radio selection and both lists empty.
        skipSystemFilesBox.setSelected(backupSet.isSkipSystemFiles());

        String sourceType = backupSet.getSourceType();

        if (sourceType == null || "".equals(sourceType)) {
            return;
        }

        // Backup-source mode loads neither custom paths nor volume filters.
        if ("backup-source".equals(sourceType)) {
            backupSourceRadio.setSelected(true);
            return;
        }

        // All-volume mode loads only the volume filters, skipping entries that are not FilterRule
        // objects.
        if ("all-volume".equals(sourceType)) {
            allVolumesRadio.setSelected(true);

            // volume filters
            ArrayList list = backupSet.getVolumes();

            Object obj;

            for (int i = 0; i < list.size(); i++) {
                obj = list.get(i);

                if (obj instanceof FilterRule == false) {
                    continue;
                }

                addVolume((FilterRule)obj);
            }

            return;
        }

        // Custom mode loads both the paths and the volume filters; an unknown source type string
        // loads nothing.
        if ("custom-source".equals(sourceType)) {
            customSourceRadio.setSelected(true);

            // custom paths
            Object obj;
            String value;

            ArrayList list = backupSet.getCustomSources();

            for (int i = 0; i < list.size(); i++) {
                obj = list.get(i);

                if (obj instanceof String == false) {
                    continue;
                }

                value = obj.toString();

                // Empty strings are skipped here, though addCustomPath would also ignore them.
                if (!"".equals(value)) {
                    addCustomPath(value);
                }
            }

            // volume filters
            list = backupSet.getVolumes();

            for (int i = 0; i < list.size(); i++) {
                obj = list.get(i);

                if (obj instanceof FilterRule == false) {
                    continue;
                }

                addVolume((FilterRule)obj);
            }

            return;
        }
    }

    /**
     * The list and button updates read the checkbox rather than the argument, so they follow the
     * checkbox state; when called from onCdpToggled the two agree.
     */
    protected final void setControlsEnabled(boolean enabled) {
        timeMarkLabel.setEnabled(enabled);
        intervalBox.setEnabled(enabled);

        minUpdateLabel.setEnabled(enabled);
        updateIntervalBox.setEnabled(enabled);

        typeLabel.setEnabled(enabled);
        allVolumesRadio.setEnabled(enabled);
        backupSourceRadio.setEnabled(enabled);
        customSourceRadio.setEnabled(enabled);
        skipSystemFilesBox.setEnabled(enabled);

        updateSourceButtons();
        updateVolumeButtons();
    }

    /**
     * The list and Add follow the CDP checkbox; Remove and Properties also need at least one
     * entry, since they act on a selected path.
     */
    protected final void updateSourceButtons() {
        boolean enable = cdpCheckBox.isSelected();

        sourceList.setEnabled(enable);
        addSourceButton.setEnabled(enable);

        if (enable) {
            enable = sourcePathModel.getSize() > 0;
        }

        removeSourceButton.setEnabled(enable);
        propertiesSourceButton.setEnabled(enable);
    }

    /**
     * Same rule for the volume filter list and its buttons.
     */
    protected final void updateVolumeButtons() {
        boolean enable = cdpCheckBox.isSelected();

        volumeList.setEnabled(enable);
        addVolumeButton.setEnabled(enable);

        if (enable) {
            enable = volumeModel.getSize() > 0;
        }

        removeVolumeButton.setEnabled(enable);
        propertiesVolumeButton.setEnabled(enable);
    }

    /**
     * Appends to the end of the list, selects and scrolls to the new entry and refreshes the
     * buttons; null or empty values are ignored. It does not write to the backup set, so callers
     * that change the list call syncCustomPaths.
     */
    protected final void addCustomPath(String value) {
        if (value == null || "".equals(value)) {
            return;
        }

        int index = sourcePathModel.getSize();
        sourcePathModel.add(index, value);

        sourceList.setSelectedIndex(index);
        sourceList.ensureIndexIsVisible(index);

        updateSourceButtons();
    }

    /**
     * Appends a filter rule the same way; null is ignored and the backup set is not updated here.
     */
    protected final void addVolume(FilterRule rule) {
        if (rule == null) {
            return;
        }

        int index = volumeModel.getSize();
        volumeModel.add(index, rule);

        volumeList.setSelectedIndex(index);
        volumeList.ensureIndexIsVisible(index);

        updateVolumeButtons();
    }

    /**
     * Opens a chooser for a file or directory and, on OK, appends its absolute path and writes the
     * whole list back to the backup set; cancel leaves everything unchanged.
     */
    protected final void browseCustomPath() {
        final JFileChooser fc = new PathChooser(this);
        fc.setDialogTitle(UIRes.res.getMessage("SELECT_PATH"));
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

        if (fc.showDialog(this, UIRes.res.getMessage("OK")) == JFileChooser.APPROVE_OPTION) {
            addCustomPath(fc.getSelectedFile().getAbsolutePath());

            syncCustomPaths();
        }
    }

    /**
     * After removing, keeps a selection at the same position, or on the new last entry. Example:
     * with three paths and index 2 removed, the size is 2, so 2 > 1 moves the selection to 1. An
     * empty list only refreshes the buttons, which disables Remove and Properties.
     */
    protected final void removeCustomPath() {
        int index = sourceList.getSelectedIndex();

        if (index == -1) {
            return;
        }

        sourcePathModel.removeElementAt(index);
        syncCustomPaths();

        if (sourcePathModel.getSize() == 0) {
            updateSourceButtons();
            return;
        }

        if (index > sourcePathModel.getSize() - 1) {
            index--;
        }

        sourceList.setSelectedIndex(index);
        sourceList.ensureIndexIsVisible(index);
    }

    /**
     * Opens the chooser at the selected path and, on OK, replaces the entry at the same index so
     * the order of paths is kept, then writes the list back.
     */
    protected final void editCustomPath() {
        int index = sourceList.getSelectedIndex();

        if (index == -1) {
            return;
        }

        Object value = sourceList.getSelectedValue();

        if (value instanceof String) {
            final JFileChooser fc = new ExistingFileChooser(this, value.toString());
            fc.setDialogTitle(UIRes.res.getMessage("SELECT_PATH"));
            fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

            if (fc.showDialog(this, UIRes.res.getMessage("OK")) == JFileChooser.APPROVE_OPTION) {
                sourcePathModel.remove(index);
                sourcePathModel.add(index, fc.getSelectedFile().getAbsolutePath());

                syncCustomPaths();
                sourceList.setSelectedIndex(index);
            }

            return;
        }
    }

    /**
     * Opens the filter editor with no rule, for a new volume filter, passing the current source
     * type and the shared filterListener. The dialog needs a Dialog or Frame owner; if the
     * top-level ancestor is neither, nothing opens.
     */
    protected final void addSourceDialog() {
        String sourceType = getSourceType();
        Container c = getTopLevelAncestor();

        if (c instanceof Dialog) {
            new FilterEditorDialog((Dialog)c, null, filterListener, sourceType).setVisible(true);
        } else if (c instanceof Frame) {
            new FilterEditorDialog((Frame)c, null, filterListener, sourceType).setVisible(true);
        }
    }

    /**
     * Same selection rule as removeCustomPath, applied to the volume list; the backup set's
     * volumes are rewritten right after the removal.
     */
    protected final void removeVolume() {
        int index = volumeList.getSelectedIndex();

        if (index == -1) {
            return;
        }

        volumeModel.removeElementAt(index);
        syncVolumes();

        if (volumeModel.getSize() == 0) {
            updateVolumeButtons();
            return;
        }

        if (index > volumeModel.getSize() - 1) {
            index--;
        }

        volumeList.setSelectedIndex(index);
    }

    /**
     * Opens the filter editor on the selected rule object itself rather than a new one; an entry
     * that is not a FilterRule is ignored.
     */
    protected final void editVolume() {
        if (volumeList.getSelectedIndex() == -1) {
            return;
        }

        Object value = volumeList.getSelectedValue();

        if (value instanceof FilterRule) {
            FilterRule rule = (FilterRule)value;
            String sourceType = getSourceType();

            Container c = getTopLevelAncestor();

            if (c instanceof Dialog) {
                new FilterEditorDialog((Dialog)c, rule, filterListener, sourceType).setVisible(true);
            } else if (c instanceof Frame) {
                new FilterEditorDialog((Frame)c, rule, filterListener, sourceType).setVisible(true);
            }

            return;
        }
    }

    /**
     * Returns the first rule whose trimmed name equals the trimmed argument, or null for a null
     * name, an empty list or no match. Reads the shared static volume model, so it needs no
     * instance.
     */
    public static final FilterRule findVolumeByName(String name) {
        ArrayList list = getVolumes();

        if (list == null || list.size() <= 0 || name == null) {
            return null;
        }

        name = name.trim();
        Object obj;
        String target;

        for (int i = 0; i < list.size(); i++) {
            obj = list.get(i);

            if (obj instanceof FilterRule == false) {
                continue;
            }

            target = ((FilterRule)obj).getName();

            if (target == null) {
                continue;
            }

            if (name.equals(target.trim())) {
                return (FilterRule)obj;
            }
        }

        return null;
    }

    /**
     * The empty source type leaves the rules' default results untouched.
     */
    protected final static ArrayList getVolumes() {
        return getVolumes("");
    }

    /**
     * Collects the FilterRule entries of the model into a new list, skipping other objects; the
     * list holds the same rule objects as the model. For all-volume each rule's default result is
     * set to true on the rule itself, so the change is also seen through the model.
     */
    protected final static ArrayList getVolumes(String sourceType) {
        if (volumeModel == null) {
            return new ArrayList();
        }

        ArrayList volumes = new ArrayList();
        Object obj;

        for (int i = 0; i < volumeModel.getSize(); i++) {
            obj = volumeModel.get(i);

            if (obj instanceof FilterRule == false) {
                continue;
            }

            if ("all-volume".equals(sourceType)) {
                ((FilterRule)obj).setDefaultResult(true);
            }

            volumes.add((FilterRule)obj);
        }

        return volumes;
    }

    /**
     * Replaces the backup set's custom source list with the String entries of the list model, in
     * list order.
     */
    protected final void syncCustomPaths() {
        ArrayList list = new ArrayList();
        Object obj;

        for (int i = 0; i < sourcePathModel.getSize(); i++) {
            obj = sourcePathModel.get(i);

            if (obj instanceof String == false) {
                continue;
            }

            list.add(obj.toString());
        }

        backupSet.setCustomSources(list);
    }

    /**
     * Rewrites the backup set's volume list; with the all-volume radio selected, getVolumes also
     * sets each rule's default result to true.
     */
    protected final void syncVolumes() {
        ArrayList list = getVolumes(getSourceType());
        backupSet.setVolumes(list);
    }

    /**
     * True only when the custom radio is selected and no path is listed; the other modes never
     * count as empty.
     */
    public final boolean isCustomSourceEmpty() {
        if (customSourceRadio.isSelected() && sourcePathModel.getSize() < 1) {
            return true;
        }

        return false;
    }

    /**
     * Factory typed as the base panel class.
     */
    public final static BackupSetPanel create() {
        return new CdpSettingsPanel();
    }

    /**
     * All-volume is the fallback when neither of the other two radios is selected.
     */
    private final String getSourceType() {
        String sourceType;

        if (backupSourceRadio.isSelected()) {
            sourceType = "backup-source";
        } else if (customSourceRadio.isSelected()) {
            sourceType = "custom-source";
        } else {
            sourceType = "all-volume";
        }

        return sourceType;
    }

    /**
     * Checks before writing anything: with CDP on and custom mode, an empty path list throws and
     * leaves the backup set unchanged. Otherwise stores the checkbox, both intervals, source type
     * and skip flag, then the lists the mode uses: volumes for all-volume, paths and volumes for
     * custom, neither for backup-source.
     */
    public final void refreshContent() {
        try {
            if (backupSet == null) {
                return;
            }

            boolean cdpEnabled = cdpCheckBox.isSelected();
            String sourceType = getSourceType();

            if (cdpEnabled && "custom-source".equals(sourceType)) {
                if (isCustomSourceEmpty()) {
                    throw new Exception(UIRes.res.getMessage("NO_CUSTOM_BACKUP_SOURCE_SELECTED"));
                }
            }

            // CDP settings
            backupSet.setCdpEnabled(cdpEnabled);

            saveInterval();
            saveUpdateInterval();

            backupSet.setSourceType(sourceType);
            backupSet.setSkipSystemFiles(skipSystemFilesBox.isSelected());

            if ("all-volume".equals(sourceType)) {
                syncVolumes();
            } else if ("custom-source".equals(sourceType)) {
                syncCustomPaths();
                syncVolumes();
            }
        } catch (Throwable thrown) {
            // The message-bearing Exception reaches the caller as it is, though the method
            // declares no checked exception.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reloads every control from the newly assigned backup set.
     */
    protected final void onBackupSetChanged() {
        loadFromSettings();
    }

    /**
     * Static bridges to the private handlers, usable from other classes in the package with the
     * panel passed in.
     */
    static final void handleCdpToggled(CdpSettingsPanel panel, ItemEvent event) {
        panel.onCdpToggled(event);
    }

    static final void handleHideSourceShowFilter(CdpSettingsPanel panel, ItemEvent event) {
        panel.hideSourceShowFilter(event);
    }

    static final void handleHideSourceAndFilter(CdpSettingsPanel panel, ItemEvent event) {
        panel.hideSourceAndFilter(event);
    }

    static final void handleShowSourceAndFilter(CdpSettingsPanel panel, ItemEvent event) {
        panel.showSourceAndFilter(event);
    }

    // rethrows any throwable, checked ones included, without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked because of erasure; callers get T inferred as RuntimeException, so
        // no checked exception need be declared, and the original throwable propagates unwrapped.
        throw (T) thrown;
    }
}
