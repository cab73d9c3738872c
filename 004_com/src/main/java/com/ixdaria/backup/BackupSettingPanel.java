/*
 * A settings dialog for the first backup set, with sections for continuous data protection (CDP),
 * encryption, the temporary directory, the recycle bin retention, CDP retention, file permissions
 * and offline backup. The owner constructor runs init, which builds the component tree, then
 * installs combo box models and hides sections for the enabled backup modules, then wires the two
 * check box listeners. It then runs reloadSettings, which fetches backup set 0 into backupConfig
 * and fills every section. apply runs saveAll, which validates first and then writes each section
 * back into backupConfig; any exception is shown in an info dialog and the apply step is skipped.
 * The backupConfig field is the state that all load and save methods share, and most of them check
 * it for null before using it.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BaseDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import com.ixdaria.obc.LnfCheckBox;
import com.ixdaria.obc.ThemedRadioButton;

/**
 * This class is to edit backup settings of a backup set.
 */
public class BackupSettingPanel extends BaseDialog {
    //
    // Subtitle icons
    //

    /**
     * Encryption icon.
     */
    private static final Icon encryptionIcon = new ImageIcon(BackupSettingPanel.class.getResource("/images/subtitle_encryption.png"));

    /**
     * Temp folder icon.
     */
    private static final Icon tempFolderIcon = new ImageIcon(BackupSettingPanel.class.getResource("/images/subtitle_tempfolder.png"));

    /**
     * Recycle bin icon.
     */
    private static final Icon recycleBinIcon = new ImageIcon(BackupSettingPanel.class.getResource("/images/subtitle_recyclebin.png"));

    /**
     * Advanced settings icon.
     */
    private static final Icon advancedIcon = new ImageIcon(BackupSettingPanel.class.getResource("/images/subtitle_advsetting.png"));

    /**
     * CDP icon.
     */
    private static final Icon cdpIcon = new ImageIcon(BackupSettingPanel.class.getResource("/images/subtitle_cdp.png"));

    /**
     * Change directory icon.
     */
    protected static final Icon changeDirIcon = new ImageIcon(BackupSettingPanel.class.getResource("/images/ico-b_change.png"));

    /**
     * Array of options for retention day.
     */
    private static final int retentionDayValues[] = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14 };

    /**
     * Array of options for retention day combo box.
     */
    private static final IntegerChoice retentionDayItems[] = IntegerChoice.fromArray(retentionDayValues);

    /**
     * Array of options for the backup interval in days.
     */
    private static final int intervalValues[] = { 0, 1, 2, 3, 4, 5, 6, 7 };

    /**
     * Array of options for the backup interval days combo box.
     */
    private static final IntegerChoice intervalItems[] = IntegerChoice.fromArray(intervalValues);

    /**
     * Array of options for the backup interval in hours.
     */
    private static final int hourValues[] = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
            21, 22, 23 };

    /**
     * Array of options for the backup interval hours combo box.
     */
    private static final IntegerChoice hourItems[] = IntegerChoice.fromArray(hourValues);

    /**
     * Array of options for the e-mail notification days.
     */
    private static final int dayValues[] = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
            22, 23, 24, 25, 26, 27, 28, 29, 30 };

    /**
     * Array of options for the e-mail notification days combo box.
     */
    private static final IntegerChoice dayItems[] = IntegerChoice.fromArray(dayValues);

    //
    // Runtime variables
    //

    /**
     * Backup settings.
     */
    protected BackupSet backupConfig = null;

    //
    // Layout components
    //

    /**
     * Main panel of this dialog.
     */
    JPanel mainPanel = new JPanel();

    /**
     * Top panel for CDP settings.
     */
    IconTabPanel cdpPanel = new IconTabPanel(Messages.UI.getMessage("CONTINUOUS_DATA_PROTECTION"), cdpIcon);

    BorderLayout cdpLayout = new BorderLayout();

    JPanel cdpContentPanel = new JPanel();

    BorderLayout cdpContentLayout = new BorderLayout(0, 2);

    /**
     * Its item listener enables or disables the two CDP scope radio buttons and
     * skipSystemFilesCheck, so their enabled state follows this box.
     */
    LnfCheckBox enableCdpCheck = new LnfCheckBox(Messages.UI.getMessage("ENABLE_CONTINUOUS_DATA_PROTECTION"));

    JPanel cdpOptionsPanel = new JPanel();

    GridLayout cdpOptionsLayout = new GridLayout(0, 1, 0, 2);

    LnfCheckBox skipSystemFilesCheck = new LnfCheckBox(Messages.UI.getMessage("SKIP_BACKUP_SYSTEM_FILES"));

    /**
     * Encryption key panel.
     */
    IconTabPanel encryptionPanel = new IconTabPanel(Messages.UI.getMessage("ENCRYPTION"), encryptionIcon);

    BorderLayout encryptionLayout = new BorderLayout();

    /**
     * Encryption setting panel.
     */
    EncryptionKeyPanel encryptionSettingPanel = new EncryptionKeyPanel();

    /**
     * Temp folder panel.
     */
    IconTabPanel tempDirPanel = new IconTabPanel(Messages.UI.getMessage("TEMPORARY_DIRECTORY"), tempFolderIcon);

    //
    // Temp directory panel components
    //

    BorderLayout tempDirLayout = new BorderLayout();

    /**
     * Change temp folder text field.
     */
    PathChooserPanel tempDirField = new PathChooserPanel(Messages.UI.getMessage("CHANGE_TEMPORARY_DIRECTORY"));

    /**
     * Recycle bin settings panel.
     */
    IconTabPanel recycleBinPanel = new IconTabPanel(Messages.UI.getMessage("RECYCLE_BIN"), recycleBinIcon);

    //
    // Recycle bin panel components
    //

    BorderLayout recycleBinLayout = new BorderLayout();

    /**
     * Sub panel for recycle bin fields.
     */
    JPanel recycleBinContentPanel = new JPanel();

    FlowLayout recycleBinFlowLayout = new FlowLayout(FlowLayout.LEFT, 4, 0);

    HeightLabel keepDeletedLabel = new HeightLabel(Messages.UI.getMessage("KEEP_DELETED_FILES_FOR"));

    /**
     * It is made editable in jbInit so a value outside the 1 to 14 list can be typed in;
     * readRetentionDays parses that typed text.
     */
    DayComboBox retentionDayCombo = new DayComboBox();

    HeightLabel retentionDayLabel = new HeightLabel(Messages.UI.getMessage("DAY_S"));

    /**
     * Advanced settings panel.
     */
    IconTabPanel advancedPanel = new IconTabPanel(Messages.UI.getMessage("ADVANCED_SETTINGS"), advancedIcon, 2);

    //
    // Advanced settings panel components
    //

    BorderLayout advancedLayout = new BorderLayout();

    /**
     * Sub panel for advanced settings fields.
     */
    JPanel advancedContentPanel = new JPanel();

    BorderLayout advancedContentLayout = new BorderLayout();

    //
    // Permission panel
    //

    JPanel permissionPanel = new JPanel();

    /**
     * It is hidden when ClientConfig.hidePermissions is set, but savePermissionSettings still
     * writes its state.
     */
    LnfCheckBox permissionCheck = new LnfCheckBox(Messages.UI.getMessage("BACKUP_FILE_PERMISSIONS"));

    /**
     * Shown only when Exchange is not enabled, and loaded and saved together with permissionCheck.
     */
    VolumeShadowBasePanel permissionOptions = new VolumeShadowBasePanel();

    //
    // Offline backup panel
    //

    VolumeShadowCopyPanel offlineOptions = new VolumeShadowCopyPanel();

    /**
     * Its item listener enables or disables the interval, hour and notification day fields and
     * their labels.
     */
    LnfCheckBox offlineCheck = new LnfCheckBox(Messages.UI.getMessage("ENABLE_OFFLINE_BACKUP"));

    /**
     * Holds the labels column at WEST and the two combo rows at CENTER; both columns are
     * one-column grids with a 2-pixel gap, so each label lines up with its row.
     */
    JPanel intervalPanel = new JPanel();

    BorderLayout intervalLayout = new BorderLayout(8, 0);

    JPanel labelPanel = new JPanel();

    GridLayout labelLayout = new GridLayout(0, 1, 0, 2);

    HeightLabel backupIntervalLabel = new HeightLabel(Messages.UI.getMessage("BACKUP_INTERVAL") + " :");

    HeightLabel emailNotifyLabel = new HeightLabel(Messages.UI.getMessage("EMAIL_NOTIFICATION") + " :");

    JPanel scheduleFieldsPanel = new JPanel();

    GridLayout scheduleFieldsLayout = new GridLayout(0, 1, 0, 2);

    JPanel intervalRowPanel = new JPanel();

    FlowLayout intervalRowLayout = new FlowLayout(FlowLayout.LEFT, 4, 0);

    /**
     * Offers 0 to 7 days, followed by hourCombo with 0 to 23 hours; together they set the offline
     * backup interval.
     */
    GradientComboBox intervalCombo = new GradientComboBox();

    HeightLabel hourLabel = new HeightLabel(Messages.UI.getMessage("HOUR_S"));

    GradientComboBox hourCombo = new GradientComboBox();

    HeightLabel intervalDayLabel = new HeightLabel(Messages.UI.getMessage("DAY_S"));

    JPanel dayRowPanel = new JPanel();

    FlowLayout dayRowLayout = new FlowLayout(FlowLayout.LEFT, 4, 0);

    /**
     * Offers 1 to 30 days for the e-mail notification setting.
     */
    GradientComboBox dayCombo = new GradientComboBox();

    HeightLabel dayRowLabel = new HeightLabel(Messages.UI.getMessage("DAY_S"));

    //
    // Main layout panel components
    //

    BorderLayout mainLayout = new BorderLayout();

    JPanel bottomPanel = new JPanel();

    BorderLayout bottomLayout = new BorderLayout();

    JPanel centerPanel = new JPanel();

    BorderLayout centerLayout = new BorderLayout();

    /**
     * Saved as "backup-source" when selected; any other state is saved as "all-volume".
     */
    ThemedRadioButton selectedSourcesRadio = new ThemedRadioButton(Messages.UI.getMessage("BACKUP_FILES_SELECTED_IN_BACKUP_SOURCE"));

    ThemedRadioButton allVolumesRadio = new ThemedRadioButton(Messages.UI.getMessage("BACKUP_ALL_VOLUMES"));

    /**
     * Makes the two CDP scope radio buttons mutually exclusive.
     */
    ButtonGroup volumeGroup = new ButtonGroup();

    BorderLayout permissionLayout = new BorderLayout();

    JPanel topPanel = new JPanel();

    BorderLayout topLayout = new BorderLayout();

    /**
     * These struts are spacers whose visibility applyVisibility sets together with the sections
     * beside them.
     */
    Component topStrut = Box.createVerticalStrut(4);

    Component encryptionStrut = Box.createVerticalStrut(4);

    Component centerStrut = Box.createVerticalStrut(4);

    JPanel advancedListPanel = new JPanel();

    Component listBottomStrut = Box.createVerticalStrut(2);

    BorderLayout advancedListLayout = new BorderLayout();

    Component listTopStrut = Box.createVerticalStrut(2);

    Component permissionStrut = Box.createVerticalStrut(2);

    JPanel offlinePanel = new JPanel();

    BorderLayout offlineLayout = new BorderLayout();

    Component offlineStrut = Box.createVerticalStrut(2);

    /**
     * Shown only when ClientConfig.cdpSupported is set, and its visibility decides whether it is
     * loaded, validated and saved.
     */
    CdpRetentionPanel cdpRetentionPanel = new CdpRetentionPanel(2);

    /**
     * Creates the dialog without loading any backup set.
     */
    protected BackupSettingPanel() {
        // Loads nothing, so backupConfig stays null until reloadSettings is called.
        init();
    }

    /**
     * Creates the dialog and loads the settings of the first backup set.
     *
     * @param owner Frame which uses this dialog as transient window.
     */
    public BackupSettingPanel(Frame owner) {
        super(owner);
        // init must run before reloadSettings: loading selects combo indices in the models that
        // applyVisibility installs, and it checks the visibility of cdpRetentionPanel that
        // applyVisibility sets.
        init();
        reloadSettings();
    }

    /**
     * Initializes components in this panel.
     */
    private final void init() {
        // Any exception during setup is only printed, so the dialog can open partly built.
        try {
            jbInit();
            applyVisibility();
            addListeners();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sets the layouts and borders and nests the panels; the default selections made here happen
     * before addListeners runs, so they fire no handler.
     */
    private final void jbInit() {
        mainPanel.setLayout(mainLayout);
        mainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        mainPanel.setOpaque(false);

        // Temp folder panel.
        tempDirPanel.setLayout(tempDirLayout);
        // Recycle bin panel.
        recycleBinPanel.setLayout(recycleBinLayout);

        // Advanced settings panel.
        advancedPanel.setLayout(advancedLayout);

        encryptionPanel.setLayout(encryptionLayout);

        cdpPanel.setLayout(cdpLayout);

        // The 20-pixel left and right insets indent each section's content within its section
        // panel.
        encryptionSettingPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));

        recycleBinContentPanel.setBorder(BorderFactory.createEmptyBorder(2, 16, 10, 16));
        recycleBinContentPanel.setOpaque(false);
        recycleBinContentPanel.setLayout(recycleBinFlowLayout);

        advancedContentPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
        advancedContentPanel.setOpaque(false);
        advancedContentPanel.setLayout(advancedContentLayout);

        // Permission

        permissionPanel.setLayout(permissionLayout);

        intervalPanel.setLayout(intervalLayout);

        labelPanel.setLayout(labelLayout);

        scheduleFieldsPanel.setLayout(scheduleFieldsLayout);

        intervalRowPanel.setLayout(intervalRowLayout);

        dayRowPanel.setLayout(dayRowLayout);

        permissionPanel.setOpaque(false);

        intervalPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
        intervalPanel.setOpaque(false);

        labelPanel.setOpaque(false);

        scheduleFieldsPanel.setOpaque(false);

        // The -4 horizontal insets cancel the 4-pixel gap that this FlowLayout also puts at its
        // outer edges, so the combo rows line up with the label column.
        intervalRowPanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
        intervalRowPanel.setOpaque(false);

        dayRowPanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
        dayRowPanel.setOpaque(false);

        intervalDayLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));

        // Being editable lets the user type a retention value that is not in the list.
        retentionDayCombo.setEditable(true);

        setTitle(Messages.UI.getMessage("BACKUP_SETTING"));

        cdpContentPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
        cdpContentPanel.setOpaque(false);
        cdpContentPanel.setLayout(cdpContentLayout);

        cdpOptionsPanel.setLayout(cdpOptionsLayout);
        cdpOptionsPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
        cdpOptionsPanel.setOpaque(false);
        cdpOptionsLayout.setColumns(1);
        cdpOptionsLayout.setRows(0);

        // This default matters: loadVolumeSelection fires the handler only when it changes the
        // state, so a set with CDP off turns true into false and disables the options, while a set
        // with CDP on leaves them enabled.
        enableCdpCheck.setSelected(true);

        // The value 4 is SwingConstants.RIGHT.
        skipSystemFilesCheck.setHorizontalAlignment(4);
        skipSystemFilesCheck.setSelected(true);

        tempDirField.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));

        // As with the CDP box, loading a set with offline backup off changes this to false and
        // disables the schedule fields through the listener.
        offlineCheck.setSelected(true);

        bottomPanel.setLayout(bottomLayout);
        bottomPanel.setOpaque(false);

        centerPanel.setLayout(centerLayout);
        centerPanel.setOpaque(false);

        topPanel.setLayout(topLayout);
        topPanel.setOpaque(false);

        advancedListPanel.setOpaque(false);
        advancedListPanel.setLayout(advancedListLayout);

        offlinePanel.setOpaque(false);
        offlinePanel.setLayout(offlineLayout);

        selectedSourcesRadio.setSelected(true);

        recycleBinContentPanel.add(keepDeletedLabel, null);
        recycleBinContentPanel.add(retentionDayCombo, null);
        recycleBinContentPanel.add(retentionDayLabel, null);
        advancedPanel.add(advancedContentPanel, BorderLayout.NORTH);

        intervalRowPanel.add(intervalCombo, null);
        intervalRowPanel.add(intervalDayLabel, null);
        intervalRowPanel.add(hourCombo, null);
        intervalRowPanel.add(hourLabel, null);

        scheduleFieldsPanel.add(intervalRowPanel, null);
        dayRowPanel.add(dayCombo, null);
        dayRowPanel.add(dayRowLabel, null);
        scheduleFieldsPanel.add(dayRowPanel, null);

        labelPanel.add(backupIntervalLabel, null);
        labelPanel.add(emailNotifyLabel, null);

        intervalPanel.add(scheduleFieldsPanel, BorderLayout.CENTER);
        intervalPanel.add(labelPanel, BorderLayout.WEST);

        ////////// Construct into panels //////////

        cdpOptionsPanel.add(selectedSourcesRadio, null);
        cdpOptionsPanel.add(allVolumesRadio, null);
        cdpOptionsPanel.add(skipSystemFilesCheck, null);

        // mainPanel holds CDP and encryption at NORTH, the temporary directory at CENTER, and the
        // recycle bin, CDP retention and advanced sections at SOUTH.
        mainPanel.add(topPanel, BorderLayout.NORTH);
        cdpPanel.add(cdpContentPanel, BorderLayout.NORTH);
        cdpContentPanel.add(enableCdpCheck, BorderLayout.NORTH);
        cdpContentPanel.add(cdpOptionsPanel, BorderLayout.CENTER);

        mainPanel.add(bottomPanel, BorderLayout.SOUTH);
        recycleBinPanel.add(recycleBinContentPanel, BorderLayout.NORTH);
        bottomPanel.add(advancedPanel, BorderLayout.SOUTH);

        mainPanel.add(centerPanel, BorderLayout.CENTER);

        // Grouping happens after both buttons are built, and selectedSourcesRadio was preselected,
        // so the group starts with one selection.
        volumeGroup.add(allVolumesRadio);
        volumeGroup.add(selectedSourcesRadio);
        encryptionPanel.add(encryptionSettingPanel, BorderLayout.NORTH);

        topPanel.add(cdpPanel, BorderLayout.NORTH);
        topPanel.add(encryptionPanel, BorderLayout.SOUTH);
        topPanel.add(topStrut, BorderLayout.CENTER);
        tempDirPanel.add(tempDirField, BorderLayout.NORTH);
        centerPanel.add(encryptionStrut, BorderLayout.NORTH);
        centerPanel.add(tempDirPanel, BorderLayout.CENTER);
        centerPanel.add(centerStrut, BorderLayout.SOUTH);

        advancedListPanel.add(listTopStrut, BorderLayout.NORTH);
        permissionPanel.add(permissionCheck, BorderLayout.NORTH);

        // offlineOptions sits below permissionCheck and is shown only when CDP is supported.
        permissionPanel.add(offlineOptions, BorderLayout.SOUTH);
        permissionPanel.add(permissionStrut, BorderLayout.CENTER);
        advancedContentPanel.add(advancedListPanel, BorderLayout.CENTER);

        offlinePanel.add(offlineStrut, BorderLayout.CENTER);

        offlinePanel.add(intervalPanel, BorderLayout.SOUTH);
        offlinePanel.add(offlineCheck, BorderLayout.NORTH);
        advancedContentPanel.add(offlinePanel, BorderLayout.SOUTH);
        // The advanced content stacks the permission panel at NORTH, the list holding
        // permissionOptions at CENTER and the offline schedule at SOUTH.
        advancedContentPanel.add(permissionPanel, BorderLayout.NORTH);

        advancedListPanel.add(listBottomStrut, BorderLayout.SOUTH);
        advancedListPanel.add(permissionOptions, BorderLayout.CENTER);

        bottomPanel.add(cdpRetentionPanel, BorderLayout.CENTER);

        bottomPanel.add(recycleBinPanel, BorderLayout.NORTH);
    }

    /**
     * Installs the combo box models and shows or hides each section from the module flags reported
     * by BackupSources and from ClientConfig.
     */
    private final void applyVisibility() {
        dialogWidth = 400;
        // Placing mainPanel at NORTH keeps its sections at their preferred height when the content
        // panel is taller.
        getContentPanel().add(mainPanel, BorderLayout.NORTH);

        permissionCheck.setVisible(!ClientConfig.hidePermissions);

        encryptionSettingPanel.showBackupSet(true);

        // The load methods select by index in these models, so they must be installed before any
        // load.
        retentionDayCombo.setModel(new DefaultComboBoxModel(retentionDayItems));

        intervalCombo.setModel(new DefaultComboBoxModel(intervalItems));
        hourCombo.setModel(new DefaultComboBoxModel(hourItems));
        dayCombo.setModel(new DefaultComboBoxModel(dayItems));

        //
        // Check special modules
        //

        //
        // Check for system state mode
        //
        boolean systemState = BackupSources.isSystemStateEnabled();

        //
        // Check for granular restore
        //
        boolean granularRestore = BackupSources.isGranularEnabled();

        //
        // Check for SQL and Exchange
        //
        boolean sql = BackupSources.isDatabaseEnabled();
        boolean sharepoint = BackupSources.isSharePointEnabled();
        boolean exchange = BackupSources.isExchangeEnabled();

        cdpPanel.setVisible(!systemState);
        // The top strut is shown only when the CDP panel is shown and at least one of granular
        // restore, database, Exchange and SharePoint is off; for example, with all four on it is
        // hidden.
        topStrut.setVisible(!systemState && (!granularRestore || !sql || !exchange || !sharepoint));

        encryptionPanel.setVisible(!granularRestore);
        encryptionStrut.setVisible(!granularRestore);

        tempDirPanel.setVisible(!sharepoint);
        centerStrut.setVisible(!sharepoint);

        recycleBinPanel.setVisible(!sql);

        cdpRetentionPanel.setVisible(ClientConfig.cdpSupported);

        // The advanced panel is hidden only when both Exchange and SharePoint are on.
        advancedPanel.setVisible(!exchange || !sharepoint);

        // In that case the whole advanced panel is hidden, so its inner parts keep their default
        // visibility.
        if (exchange && sharepoint) {
            return;
        }

        // Inside the permission panel, the strut and offlineOptions follow CDP support.
        permissionPanel.setVisible(!sharepoint);

        if (!sharepoint) {
            permissionStrut.setVisible(ClientConfig.cdpSupported);
            offlineOptions.setVisible(ClientConfig.cdpSupported);
        }

        // For example, with Exchange on and SharePoint off, the list strut, permissionOptions, the
        // bottom strut and the offline panel are hidden, which leaves permissionCheck and
        // offlineOptions.
        listTopStrut.setVisible(!exchange && !sharepoint);

        permissionOptions.setVisible(!exchange);

        listBottomStrut.setVisible(!exchange);

        offlinePanel.setVisible(!exchange);
    }

    /**
     * This runs after jbInit, so the default selections made there fire no handler.
     */
    private final void addListeners() {
        enableCdpCheck.addItemListener(new CdpToggleListener(this));

        offlineCheck.addItemListener(new OfflineToggleListener(this));
    }

    /**
     * A SELECTED event enables the scope radio buttons and the skip check box, and a DESELECTED
     * event disables them.
     */
    private final void onCdpToggled(ItemEvent e) {
        boolean state = (e.getStateChange() == ItemEvent.SELECTED);

        skipSystemFilesCheck.setEnabled(state);

        allVolumesRadio.setEnabled(state);

        selectedSourcesRadio.setEnabled(state);
    }

    /**
     * All eight schedule components follow the offline check box in the same way.
     */
    private final void onOfflineToggled(ItemEvent e) {
        boolean state = (e.getStateChange() == ItemEvent.SELECTED);

        backupIntervalLabel.setEnabled(state);

        intervalCombo.setEnabled(state);

        intervalDayLabel.setEnabled(state);

        hourCombo.setEnabled(state);

        hourLabel.setEnabled(state);

        emailNotifyLabel.setEnabled(state);

        dayCombo.setEnabled(state);

        dayRowLabel.setEnabled(state);
    }

    //
    // CDP settings panel logic
    //

    /**
     * Loads all settings in this panel.
     */
    protected final void loadSettings() {
        // The order has no data dependency, but loadAdvancedSettings depends on the visibility
        // that applyVisibility set.
        loadVolumeSelection();
        loadCdpSettings();
        loadTempDirectory();
        loadRetentionDays();

        if (cdpRetentionPanel.isVisible())
            loadAdvancedSettings();

        loadPermissionSettings();
    }

    /**
     * Uses these defaults when there is no set or when CDP is off: CDP unchecked, selected
     * sources, and skip system files checked. When CDP is off, a stored "all-volume" type is
     * ignored.
     */
    protected final void loadVolumeSelection() {
        boolean cdpEnabled = false;
        boolean allVolume = false;
        boolean skipSystemFiles = true;

        if (backupConfig != null) {
            cdpEnabled = backupConfig.isCdpEnabled();
            if (cdpEnabled) {
                allVolume = "all-volume".equals(backupConfig.getCdpTypeName());
                skipSystemFiles = backupConfig.isCdpFlag();
            }
        }

        // Runs after listeners exist, so a real change here updates the enabled state of the
        // options.
        enableCdpCheck.setSelected(cdpEnabled);
        if (allVolume) {
            allVolumesRadio.setSelected(true);
        } else {
            selectedSourcesRadio.setSelected(true);
        }
        skipSystemFilesCheck.setSelected(skipSystemFiles);
    }

    protected final void saveVolumeSelection() {
        if (backupConfig == null)
            return;

        backupConfig.setCdpEnabled(enableCdpCheck.isSelected());

        // "backup-source" wins only when selectedSourcesRadio is selected; otherwise the type
        // saved is "all-volume".
        String cdpTypeName = "all-volume";
        if (selectedSourcesRadio.isSelected()) {
            cdpTypeName = "backup-source";
        }
        backupConfig.setCdpTypeName(cdpTypeName);

        // Every save replaces the selected and deselected path lists with new empty lists,
        // whatever they held before.
        backupConfig.setSelectedPaths(new ArrayList());
        backupConfig.setDeselectedPaths(new ArrayList());

        backupConfig.setCdpFlag(skipSystemFilesCheck.isSelected());
    }

    /**
     * Loads encryption settings into the panel.
     */
    protected final void loadCdpSettings() {
        // Fills only the encryption sub-panel, passing backupConfig as it is, and saveAll has no
        // matching save step for it.
        encryptionSettingPanel.loadFrom(backupConfig);
    }

    //
    // Temp directory panel logic
    //

    /**
     * Loads temp directory into the panel.
     */
    protected final void loadTempDirectory() {
        // The field shows the set's backup destination, or an empty string when there is no set.
        String path = "";

        if (backupConfig != null) {
            path = backupConfig.getBackupDestination();
        }

        tempDirField.setPath(path);
    }

    /**
     * Saves temp directory from this panel to the settings.
     */
    protected final void saveTempDirectory() {
        if (backupConfig == null)
            return;

        backupConfig.setBackupDestination(tempDirField.getPath());
    }

    //
    // Recycle bin panel logic
    //

    /**
     * Loads recycle bin retention days into the panel.
     */
    protected final void loadRetentionDays() {
        // Seven days is shown when there is no set or the set has no filter set.
        int days = 7;

        ListOwner listOwner = backupConfig != null ? backupConfig.getFilterSet() : null;

        if (listOwner != null) {
            days = listOwner.getRetentionDays();
        }

        int index;

        // A value in the 1 to 14 list is selected by index; any other value, for example 30, is
        // placed as the text "30" in the editable combo.
        if (retentionDayItems != null && (index = IntegerChoice.indexOfValue(retentionDayItems, days)) != -1) {
            retentionDayCombo.setSelectedIndex(index);
        } else {
            retentionDayCombo.setSelectedItem(Integer.toString(days));
        }
    }

    /**
     * Reads retention day from this panel.
     *
     * @return The retention day on this panel.
     * @throws Exception When the value is not a non-negative integer.
     */
    protected final int readRetentionDays() throws Exception {
        // Reads the editor item rather than the selected item, so text that was typed but not yet
        // committed is still picked up.
        Object obj = retentionDayCombo.getEditor().getItem();

        if (obj instanceof IntegerChoice) {
            return ((IntegerChoice)obj).getValue();
        }

        String str = obj.toString().trim();

        int result;
        try {
            // For example, " 20 " gives 20, while "abc" fails here and "-3" fails the check below;
            // 0 is accepted.
            result = Integer.parseInt(str);
        } catch (Exception ex) {
            throw new Exception(
                    Messages.UI.getMessage("INVALID_RETENTION_DAY_NUM") + " (" + Messages.UI.getMessage("RECYCLE_BIN") + ")" + " - " +
                            str);
        }

        if (result < 0) {
            throw new Exception(
                    Messages.UI.getMessage("INVALID_RETENTION_DAY_NUM") + " (" + Messages.UI.getMessage("RECYCLE_BIN") + ")" + " - " +
                            str);
        }

        return result;
    }

    /**
     * Saves recycle bin retention days from this panel to the settings.
     *
     * @throws Exception When the value is not a non-negative integer.
     */
    protected final void saveRetentionDays() throws Exception {
        if (backupConfig == null)
            return;

        // Without a set or a filter set this returns without parsing, so invalid text then raises
        // no error.
        ListOwner listOwner = backupConfig.getFilterSet();

        if (listOwner == null)
            return;

        listOwner.setRetentionDays(readRetentionDays());
    }

    //
    // Advanced settings panel logic
    //

    /**
     * Loads advanced settings into the panel.
     */
    protected final void loadAdvancedSettings() {
        cdpRetentionPanel.loadFrom(backupConfig);
    }

    /**
     * Validates input fields on the advanced settings panel.
     *
     * @throws Exception When any data validation fails.
     */
    protected final void validateAdvancedSettings() throws Exception {
        // A validation failure is thrown only when the set's retention is strict; otherwise it is
        // ignored and saving goes on.
        try {
            cdpRetentionPanel.validateSettings();
        } catch (Exception e) {
            if (backupConfig.isRetentionStrict())
                throw e;
        }

    }

    //
    // Permission panel logic
    //

    /**
     * Loads permission and offline backup settings into the panel.
     */
    protected final void loadPermissionSettings() {
        // Defaults when there is no set: permissions off, offline off, a 1-day interval, hour 0
        // and a notification day of 7.
        boolean flag = false;
        boolean flag2 = false;
        int interval = 1;
        int hour = 0;
        int day = 7;

        if (backupConfig != null) {
            flag = backupConfig.isEnabledFlag();

            flag2 = backupConfig.isOfflineEnabled();

            interval = backupConfig.getBackupInterval();
            hour = backupConfig.getBackupHour();
            day = backupConfig.getBackupDay();
        }

        permissionCheck.setSelected(flag);
        permissionOptions.loadFrom(backupConfig);

        //
        // Load offline backup settings
        //

        offlineOptions.loadFrom(backupConfig);

        offlineCheck.setSelected(flag2);

        // A stored value that is not in the list gives index -1, which clears the selection; for
        // example, an interval of 9 leaves intervalCombo empty.
        intervalCombo.setSelectedIndex(IntegerChoice.indexOfValue(intervalItems, interval));

        hourCombo.setSelectedIndex(IntegerChoice.indexOfValue(hourItems, hour));

        dayCombo.setSelectedIndex(IntegerChoice.indexOfValue(dayItems, day));
    }

    /**
     * Saves permission and offline backup settings from this panel to the settings.
     */
    protected final void savePermissionSettings() {
        if (backupConfig == null)
            return;

        // The check box state is written first, then the sub-panels save their own fields.
        backupConfig.setEnabledFlag(permissionCheck.isSelected());
        permissionOptions.saveTo();

        //
        // Save offline backup settings
        //

        offlineOptions.saveTo();

        backupConfig.setOfflineEnabled(offlineCheck.isSelected());

        // Only an IntegerChoice selection is written, so a combo cleared by an unlisted value
        // leaves the stored value unchanged.
        Object obj = intervalCombo.getSelectedItem();

        if (obj instanceof IntegerChoice) {
            int interval = ((IntegerChoice)obj).getValue();
            backupConfig.setBackupInterval(interval);
        }

        obj = hourCombo.getSelectedItem();

        if (obj instanceof IntegerChoice) {
            int hour = ((IntegerChoice)obj).getValue();
            backupConfig.setBackupHour(hour);
        }

        obj = dayCombo.getSelectedItem();

        if (obj instanceof IntegerChoice) {
            int day = ((IntegerChoice)obj).getValue();
            backupConfig.setBackupDay(day);
        }
    }

    /**
     * Saves whole dialog to the settings.
     *
     * @throws Exception When any data in dialog is invalid.
     */
    protected final void saveAll() throws Exception {
        // Validation runs before any write, and saveRetentionDays is the first writer and parses
        // before it sets anything, so these two failures leave backupConfig unchanged.
        if (cdpRetentionPanel.isVisible())
            validateAdvancedSettings();

        saveRetentionDays();
        saveVolumeSelection();
        saveTempDirectory();
        savePermissionSettings();

        // CDP retention is written last, and only when its panel is shown.
        if (cdpRetentionPanel.isVisible())
            cdpRetentionPanel.saveTo();
    }

    /**
     * Reloads settings into the panel.
     */
    protected final void reloadSettings() {
        // Always takes the backup set at index 0 and replaces the current reference, so edits that
        // were not saved are overwritten in the fields.
        backupConfig = BackupSetManager.getBackupSet(0);

        loadSettings();
    }

    /**
     * Saves the settings, then applies.
     */
    protected final void apply() {
        try {
            saveAll();
        } catch (Exception e) {
            // On failure the message is shown and super.apply is skipped, so the dialog stays open
            // with the user's input.
            ActionHandler.showInfoDialog(this, e.getMessage());
            return;
        }

        super.apply();
    }

    // Called by the item listeners of the CDP and offline backup check boxes.
    static final void forwardCdpEvent(BackupSettingPanel panel, ItemEvent event) {
        // These static forwarders let code outside this class reach the private toggle handlers.
        panel.onCdpToggled(event);
    }

    static final void forwardOfflineEvent(BackupSettingPanel panel, ItemEvent event) {
        panel.onOfflineToggled(event);
    }
}
