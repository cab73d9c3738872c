/*
 * Shows a dialog for editing one BackupSet's options: continuous data protection, encryption,
 * temporary directory, recycle-bin retention, and advanced file and offline-backup options.
 * Construction builds the widget tree, then hides sections by feature flag and platform, then
 * wires two checkboxes that enable or disable their dependent controls. The public constructor
 * loads the first registered backup set into the shared settings field, and each section's load
 * method copies values into widgets. On commit, the save methods copy widget values back into that
 * same object. A validation or save failure is shown to the user and stops the commit.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;

/**
 * Each section is a titled panel, and each has a load/save method pair that reads and writes the
 * shared settings field.
 */
public class BackupSettingPanel extends OkCancelDialog {
	private static final Icon ICON_ENCRYPTION = new ImageIcon(BackupSettingPanel.class.getResource("/images/subtitle_encryption.png"));
	private static final Icon ICON_TEMP_FOLDER = new ImageIcon(BackupSettingPanel.class.getResource("/images/subtitle_tempfolder.png"));
	private static final Icon ICON_RECYCLE_BIN = new ImageIcon(BackupSettingPanel.class.getResource("/images/subtitle_recyclebin.png"));
	private static final Icon ICON_ADVANCED = new ImageIcon(BackupSettingPanel.class.getResource("/images/subtitle_advsetting.png"));
	private static final Icon ICON_CDP = new ImageIcon(BackupSettingPanel.class.getResource("/images/subtitle_cdp.png"));
	protected static final Icon ICON_CHANGE = new ImageIcon(BackupSettingPanel.class.getResource("/images/ico-b_change.png"));

	/**
	 * Offered retention choices of 1 to 14 days; the combo is editable, so other non-negative
	 * whole numbers can still be typed.
	 */
	private static final int[] RETENTION_DAY_VALUES = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, };
	private static final NumberItem[] RETENTION_DAY_ITEMS = NumberItem.fromIntArray(RETENTION_DAY_VALUES);

	/**
	 * Offline backup interval choices in days; 0 is allowed, so the interval can be hours only.
	 */
	private static final int[] INTERVAL_VALUES = { 0, 1, 2, 3, 4, 5, 6, 7, };
	private static final NumberItem[] INTERVAL_ITEMS = NumberItem.fromIntArray(INTERVAL_VALUES);

	/**
	 * Hour part of the offline backup interval, 0 to 23.
	 */
	private static final int[] HOUR_VALUES = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
		21, 22, 23, };
	private static final NumberItem[] HOUR_ITEMS = NumberItem.fromIntArray(HOUR_VALUES);

	/**
	 * Day counts offered for the email notification row, 1 to 30; saved through
	 * setOfflineNotifyDay.
	 */
	private static final int[] DAY_VALUES = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
		21, 22, 23, 24, 25, 26, 27, 28, 29, 30, };
	private static final NumberItem[] DAY_ITEMS = NumberItem.fromIntArray(DAY_VALUES);

	/**
	 * Backup set being edited. When it is null, the load methods fill defaults and most save
	 * methods return without writing.
	 */
	protected BackupSet settings = null;

	JPanel mainPanel = new JPanel();

	JDefaultTitledLineBorderPanel cdpPanel = new JDefaultTitledLineBorderPanel(UIRes.getMessage("CONTINUOUS_DATA_PROTECTION"), ICON_CDP);
	BorderLayout cdpLayout = new BorderLayout();
	JPanel cdpContentPanel = new JPanel();
	BorderLayout cdpContentLayout = new BorderLayout(0, 2);
	LnfCheckBox cdpEnableCheckBox = new LnfCheckBox(UIRes.getMessage("ENABLE_CONTINUOUS_DATA_PROTECTION"));
	JPanel cdpOptionsPanel = new JPanel();
	GridLayout cdpOptionsLayout = new GridLayout(0, 1, 0, 2);
	LnfCheckBox skipSystemFilesCheckBox = new LnfCheckBox(UIRes.getMessage("SKIP_BACKUP_SYSTEM_FILES"));

	JDefaultTitledLineBorderPanel encryptionPanel = new JDefaultTitledLineBorderPanel(UIRes.getMessage("ENCRYPTION"), ICON_ENCRYPTION);
	BorderLayout encryptionLayout = new BorderLayout();
	EncryptionOptionsPanel encryptionOptions = new EncryptionOptionsPanel();

	JDefaultTitledLineBorderPanel tempDirPanel = new JDefaultTitledLineBorderPanel(UIRes.getMessage("TEMPORARY_DIRECTORY"), ICON_TEMP_FOLDER);
	BorderLayout tempDirLayout = new BorderLayout();
	DirectoryChooserPanel tempDirField = new DirectoryChooserPanel(UIRes.getMessage("CHANGE_TEMPORARY_DIRECTORY"));

	JDefaultTitledLineBorderPanel recycleBinPanel = new JDefaultTitledLineBorderPanel(UIRes.getMessage("RECYCLE_BIN"), ICON_RECYCLE_BIN);
	BorderLayout recycleBinLayout = new BorderLayout();
	JPanel recycleBinInnerPanel = new JPanel();
	JPanel recycleBinOuterPanel = new JPanel();
	GridBagLayout recycleBinGridLayout = new GridBagLayout();
	JPanel retentionPanel = new JPanel();
	BorderLayout retentionInnerLayout = new BorderLayout();
	BorderLayout retentionLayout = new BorderLayout();
	JIxdariaLabel keepDeletedFilesLabel = new JIxdariaLabel(UIRes.getMessage("KEEP_DELETED_FILES_FOR"));
	DaysComboBox retentionDaysCombo = new DaysComboBox();
	JIxdariaLabel daysLabel = new JIxdariaLabel(UIRes.getMessage("DAY_S"));

	JDefaultTitledLineBorderPanel advancedPanel = new JDefaultTitledLineBorderPanel(UIRes.getMessage("ADVANCED_SETTINGS"), ICON_ADVANCED, 2);
	BorderLayout advancedLayout = new BorderLayout();
	JPanel advancedContentPanel = new JPanel();
	BorderLayout advancedContentLayout = new BorderLayout();
	JPanel fileOptionsPanel = new JPanel();
	LnfCheckBox filePermissionsCheckBox = new LnfCheckBox(UIRes.getMessage("BACKUP_FILE_PERMISSIONS"));
	LogoutReminderPanel fileAttributesPanel = new LogoutReminderPanel();
	AclPanel aclPanel = new AclPanel();
	LnfCheckBox offlineBackupCheckBox = new LnfCheckBox(UIRes.getMessage("ENABLE_OFFLINE_BACKUP"));
	JPanel offlineBackupPanel = new JPanel();
	BorderLayout offlineBackupLayout = new BorderLayout(8, 0);
	JPanel intervalLabelsPanel = new JPanel();
	GridLayout intervalLabelsLayout = new GridLayout(0, 1, 0, 2);
	JIxdariaLabel backupIntervalLabel = new JIxdariaLabel(UIRes.getMessage("BACKUP_INTERVAL") + " :");
	JIxdariaLabel emailNotificationLabel = new JIxdariaLabel(UIRes.getMessage("EMAIL_NOTIFICATION") + " :");
	JPanel intervalFieldsPanel = new JPanel();
	GridLayout intervalFieldsLayout = new GridLayout(0, 1, 0, 2);
	JPanel intervalRowPanel = new JPanel();
	FlowLayout intervalRowLayout = new FlowLayout(FlowLayout.LEFT, 4, 0);
	JIxdariaComboBox intervalCombo = new JIxdariaComboBox();
	JIxdariaLabel hourLabel = new JIxdariaLabel(UIRes.getMessage("HOUR_S"));
	JIxdariaComboBox hourCombo = new JIxdariaComboBox();
	JIxdariaLabel dayLabel = new JIxdariaLabel(UIRes.getMessage("DAY_S"));
	JPanel dayRowPanel = new JPanel();
	FlowLayout dayRowLayout = new FlowLayout(FlowLayout.LEFT, 4, 0);
	JIxdariaComboBox dayCombo = new JIxdariaComboBox();
	JIxdariaLabel dayOfMonthLabel = new JIxdariaLabel(UIRes.getMessage("DAY_S"));

	BorderLayout mainLayout = new BorderLayout();
	JPanel backupSourcePanel = new JPanel();
	BorderLayout backupSourceLayout = new BorderLayout();
	JPanel volumesPanel = new JPanel();
	BorderLayout volumesLayout = new BorderLayout();
	ThemedRadioButton selectedSourceRadio = new ThemedRadioButton(UIRes.getMessage("BACKUP_FILES_SELECTED_IN_BACKUP_SOURCE"));
	ThemedRadioButton allVolumesRadio = new ThemedRadioButton(UIRes.getMessage("BACKUP_ALL_VOLUMES"));
	ButtonGroup sourceGroup = new ButtonGroup();
	BorderLayout fileOptionsLayout = new BorderLayout();
	JPanel protectionPanel = new JPanel();
	BorderLayout protectionLayout = new BorderLayout();
	Component topStrut = Box.createVerticalStrut(4);
	Component volumesTopStrut = Box.createVerticalStrut(4);
	Component volumesBottomStrut = Box.createVerticalStrut(4);
	JPanel permissionsSectionPanel = new JPanel();
	Component fileAttributesStrut = Box.createVerticalStrut(2);
	BorderLayout permissionsSectionLayout = new BorderLayout();
	Component permissionsStrut = Box.createVerticalStrut(2);
	Component fileOptionsStrut = Box.createVerticalStrut(2);
	JPanel offlineSectionPanel = new JPanel();
	BorderLayout offlineSectionLayout = new BorderLayout();
	Component offlineStrut = Box.createVerticalStrut(2);

	/**
	 * Shown only on Windows; its visibility decides whether loadSettings and saveSettings include
	 * the advanced settings it handles.
	 */
	WindowsAuthPanel fileSelectionTree = new WindowsAuthPanel(2);

	/**
	 * Builds the widgets only: settings stays null and no values are loaded until initData or
	 * loadSettings runs.
	 */
	protected BackupSettingPanel() {
		this.init();
	}

	public BackupSettingPanel(Frame frame) {
		super(frame);
		this.init();
		this.initData();
	}

	/**
	 * The order is required: jbInit assembles the panel tree, configureVisibility then adds it to
	 * the dialog and sets models, and listeners are attached last. Because of this, the
	 * setSelected(true) calls in jbInit fire no handlers. Any exception is printed and swallowed,
	 * so the dialog may appear partly built.
	 */
	private final void init() {
		try {
			this.jbInit();
			this.configureVisibility();
			this.registerListeners();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills the combo models and hides sections according to FeatureFlags and the host platform.
	 */
	private final void configureVisibility() {
		this.dialogWidth = 400;
		this.getCenterPanel().add(this.mainPanel, BorderLayout.NORTH);

		this.filePermissionsCheckBox.setVisible(!SystemEnvironment.IS_NETWARE);
		this.encryptionOptions.setKeyOptionsVisible(true);
		// Retention combo gets NumberItem entries; typed text that is not in the list is handled
		// by getRetentionDays.
		this.retentionDaysCombo.setModel(new DefaultComboBoxModel<NumberItem>(RETENTION_DAY_ITEMS));
		this.intervalCombo.setModel(new DefaultComboBoxModel<NumberItem>(INTERVAL_ITEMS));
		this.hourCombo.setModel(new DefaultComboBoxModel<NumberItem>(HOUR_ITEMS));
		this.dayCombo.setModel(new DefaultComboBoxModel<NumberItem>(DAY_ITEMS));

		boolean hideCdpPanel = FeatureFlags.isCdpHidden();
		boolean hideEncryption = FeatureFlags.isEncryptionHidden();
		boolean hideRecycleBin = FeatureFlags.isRecycleBinHidden();
		boolean hideTempDir = FeatureFlags.isTempDirHidden();
		boolean hideAdvanced = FeatureFlags.isAdvancedHidden();

		this.cdpPanel.setVisible(!hideCdpPanel);
		// The strut separates the CDP panel from whatever is below it. It shows only when CDP is
		// visible and at least one other section is too. For example, if CDP is shown and every
		// other flag hides its section, the strut is hidden, so no gap is left at the bottom.
		this.topStrut.setVisible(!hideCdpPanel && (!hideEncryption || !hideRecycleBin || !hideAdvanced || !hideTempDir));
		this.encryptionPanel.setVisible(!hideEncryption);
		this.volumesTopStrut.setVisible(!hideEncryption);
		this.tempDirPanel.setVisible(!hideTempDir);
		this.volumesBottomStrut.setVisible(!hideTempDir);
		this.recycleBinPanel.setVisible(!hideRecycleBin);

		this.fileSelectionTree.setVisible(SystemEnvironment.IS_WINDOWS);
		// The advanced panel also holds the permission options, which follow the temp-dir flag, so
		// it stays visible if either flag allows it.
		this.advancedPanel.setVisible(!hideAdvanced || !hideTempDir);
		// When both flags hide their sections, the whole advanced panel is hidden, so the inner
		// visibility settings are left as they are.
		if (!hideAdvanced || !hideTempDir) {
			// The file permission checkbox and ACL panel follow the temporary-directory flag, not
			// the advanced flag.
			this.fileOptionsPanel.setVisible(!hideTempDir);
			if (!hideTempDir) {
				this.fileOptionsStrut.setVisible(SystemEnvironment.IS_WINDOWS);
				this.aclPanel.setVisible(SystemEnvironment.IS_WINDOWS);
			}
			// This gap separates the permission options from the file-attributes panel, so it is
			// needed only when both are visible.
			this.permissionsStrut.setVisible(!hideAdvanced && !hideTempDir);

			this.fileAttributesPanel.setVisible(!hideAdvanced);
			this.fileAttributesStrut.setVisible(!hideAdvanced);

			this.offlineSectionPanel.setVisible(!hideAdvanced);
		}

	}

	/**
	 * Builds the fixed layout tree. mainPanel has protection (CDP, strut, encryption) in NORTH,
	 * temp dir in CENTER, and recycle bin, Windows panel and advanced in SOUTH. Advanced stacks
	 * file options, permissions and attributes, then the offline section. Visibility is decided
	 * later, in configureVisibility.
	 */
	private final void jbInit() {
		this.mainPanel.setLayout(this.mainLayout);
		this.mainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		this.mainPanel.setOpaque(false);

		this.tempDirPanel.setLayout(this.tempDirLayout);
		this.recycleBinPanel.setLayout(this.recycleBinLayout);
		this.advancedPanel.setLayout(this.advancedLayout);
		this.encryptionPanel.setLayout(this.encryptionLayout);
		this.cdpPanel.setLayout(this.cdpLayout);
		this.encryptionOptions.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		this.recycleBinOuterPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		this.recycleBinOuterPanel.setOpaque(false);
		this.recycleBinOuterPanel.setLayout(this.recycleBinGridLayout);
		this.recycleBinInnerPanel.setOpaque(false);
		this.recycleBinInnerPanel.setLayout(this.retentionInnerLayout);
		this.advancedContentPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		this.advancedContentPanel.setOpaque(false);
		this.advancedContentPanel.setLayout(this.advancedContentLayout);
		this.fileOptionsPanel.setLayout(this.fileOptionsLayout);
		this.offlineBackupPanel.setLayout(this.offlineBackupLayout);
		this.intervalLabelsPanel.setLayout(this.intervalLabelsLayout);
		this.intervalFieldsPanel.setLayout(this.intervalFieldsLayout);
		this.intervalRowPanel.setLayout(this.intervalRowLayout);
		this.dayRowPanel.setLayout(this.dayRowLayout);
		this.fileOptionsPanel.setOpaque(false);
		this.offlineBackupPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
		this.offlineBackupPanel.setOpaque(false);
		this.intervalLabelsPanel.setOpaque(false);
		this.intervalFieldsPanel.setOpaque(false);
		// FlowLayout puts its 4-pixel hgap before the first component too; the -4 side insets
		// cancel it so the combos line up with the label column.
		this.intervalRowPanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
		this.intervalRowPanel.setOpaque(false);
		this.dayRowPanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
		this.dayRowPanel.setOpaque(false);
		this.dayLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
		// Editable, so a retention count outside 1 to 14 can be shown and typed.
		this.retentionDaysCombo.setEditable(true);
		this.setTitle(UIRes.getMessage("BACKUP_SETTING"));

		this.cdpContentPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		this.cdpContentPanel.setOpaque(false);
		this.cdpContentPanel.setLayout(this.cdpContentLayout);
		this.cdpOptionsPanel.setLayout(this.cdpOptionsLayout);
		this.cdpOptionsPanel.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
		this.cdpOptionsPanel.setOpaque(false);
		// Zero rows with one column stacks any number of options vertically.
		this.cdpOptionsLayout.setColumns(1);
		this.cdpOptionsLayout.setRows(0);
		// Initial states match the enabled dependent controls; later loads change state and the
		// listeners then sync enabling.
		this.cdpEnableCheckBox.setSelected(true);
		this.skipSystemFilesCheckBox.setHorizontalAlignment(SwingConstants.RIGHT);
		this.skipSystemFilesCheckBox.setSelected(true);

		this.tempDirField.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		this.offlineBackupCheckBox.setSelected(true);
		this.backupSourcePanel.setLayout(this.backupSourceLayout);
		this.backupSourcePanel.setOpaque(false);
		this.volumesPanel.setLayout(this.volumesLayout);
		this.volumesPanel.setOpaque(false);
		this.protectionPanel.setLayout(this.protectionLayout);
		this.protectionPanel.setOpaque(false);
		this.permissionsSectionPanel.setOpaque(false);
		this.permissionsSectionPanel.setLayout(this.permissionsSectionLayout);
		this.offlineSectionPanel.setOpaque(false);
		this.offlineSectionPanel.setLayout(this.offlineSectionLayout);
		this.selectedSourceRadio.setSelected(true);
		this.retentionPanel.setLayout(this.retentionLayout);
		this.retentionPanel.setOpaque(false);
		this.retentionLayout.setHgap(2);
		this.retentionInnerLayout.setHgap(4);

		this.advancedPanel.add(this.advancedContentPanel, BorderLayout.NORTH);
		// Order gives one row reading interval combo, day label, hour combo, hour label, so days
		// and hours are chosen side by side.
		this.intervalRowPanel.add(this.intervalCombo);
		this.intervalRowPanel.add(this.dayLabel);
		this.intervalRowPanel.add(this.hourCombo);
		this.intervalRowPanel.add(this.hourLabel);
		this.intervalFieldsPanel.add(this.intervalRowPanel);
		this.dayRowPanel.add(this.dayCombo);
		this.dayRowPanel.add(this.dayOfMonthLabel);
		this.intervalFieldsPanel.add(this.dayRowPanel);
		// Labels sit in WEST and fields in CENTER; both use one-column grids with a 2-pixel gap,
		// so each label lines up with its row of fields.
		this.intervalLabelsPanel.add(this.backupIntervalLabel);
		this.intervalLabelsPanel.add(this.emailNotificationLabel);
		this.offlineBackupPanel.add(this.intervalFieldsPanel, BorderLayout.CENTER);
		this.offlineBackupPanel.add(this.intervalLabelsPanel, BorderLayout.WEST);

		this.cdpOptionsPanel.add(this.selectedSourceRadio);
		this.cdpOptionsPanel.add(this.allVolumesRadio);
		this.cdpOptionsPanel.add(this.skipSystemFilesCheckBox);
		this.mainPanel.add(this.protectionPanel, BorderLayout.NORTH);
		this.cdpPanel.add(this.cdpContentPanel, BorderLayout.NORTH);
		this.cdpContentPanel.add(this.cdpEnableCheckBox, BorderLayout.NORTH);
		this.cdpContentPanel.add(this.cdpOptionsPanel, BorderLayout.CENTER);
		this.mainPanel.add(this.backupSourcePanel, BorderLayout.SOUTH);
		this.recycleBinPanel.add(this.recycleBinOuterPanel, BorderLayout.NORTH);
		this.backupSourcePanel.add(this.advancedPanel, BorderLayout.SOUTH);
		this.mainPanel.add(this.volumesPanel, BorderLayout.CENTER);
		// Makes the two CDP source choices mutually exclusive.
		this.sourceGroup.add(this.allVolumesRadio);
		this.sourceGroup.add(this.selectedSourceRadio);
		this.encryptionPanel.add(this.encryptionOptions, BorderLayout.NORTH);
		this.protectionPanel.add(this.cdpPanel, BorderLayout.NORTH);
		this.protectionPanel.add(this.encryptionPanel, BorderLayout.SOUTH);
		this.protectionPanel.add(this.topStrut, BorderLayout.CENTER);
		this.tempDirPanel.add(this.tempDirField, BorderLayout.NORTH);
		this.volumesPanel.add(this.volumesTopStrut, BorderLayout.NORTH);
		this.volumesPanel.add(this.tempDirPanel, BorderLayout.CENTER);
		this.volumesPanel.add(this.volumesBottomStrut, BorderLayout.SOUTH);

		this.permissionsSectionPanel.add(this.permissionsStrut, BorderLayout.NORTH);
		this.fileOptionsPanel.add(this.filePermissionsCheckBox, BorderLayout.NORTH);
		this.fileOptionsPanel.add(this.aclPanel, BorderLayout.SOUTH);
		this.fileOptionsPanel.add(this.fileOptionsStrut, BorderLayout.CENTER);
		this.advancedContentPanel.add(this.permissionsSectionPanel, BorderLayout.CENTER);
		this.offlineSectionPanel.add(this.offlineStrut, BorderLayout.CENTER);
		this.offlineSectionPanel.add(this.offlineBackupPanel, BorderLayout.SOUTH);
		this.offlineSectionPanel.add(this.offlineBackupCheckBox, BorderLayout.NORTH);
		this.advancedContentPanel.add(this.offlineSectionPanel, BorderLayout.SOUTH);
		this.advancedContentPanel.add(this.fileOptionsPanel, BorderLayout.NORTH);
		this.permissionsSectionPanel.add(this.fileAttributesStrut, BorderLayout.SOUTH);
		this.permissionsSectionPanel.add(this.fileAttributesPanel, BorderLayout.CENTER);

		this.backupSourcePanel.add(this.fileSelectionTree, BorderLayout.CENTER);
		this.backupSourcePanel.add(this.recycleBinPanel, BorderLayout.NORTH);

		this.retentionPanel.add(this.daysLabel, BorderLayout.EAST);
		this.retentionPanel.add(this.retentionDaysCombo, BorderLayout.WEST);
		// Weight 1.0 with anchor WEST and fill NONE keeps the inner panel at its preferred size,
		// pinned to the left of the spare space.
		this.recycleBinOuterPanel.add(this.recycleBinInnerPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0,
			GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		this.recycleBinInnerPanel.add(this.keepDeletedFilesLabel, BorderLayout.CENTER);
		this.recycleBinInnerPanel.add(this.retentionPanel, BorderLayout.EAST);
	}

	/**
	 * Item listeners fire only when a checkbox's state actually changes. Loading a value equal to
	 * the current state therefore leaves the enabled state of dependent controls unchanged.
	 */
	private final void registerListeners() {
		this.cdpEnableCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				BackupSettingPanel.this.updateCdpControls(e);
			}
		});

		this.offlineBackupCheckBox.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				BackupSettingPanel.this.updateOfflineControls(e);
			}
		});
	}

	/**
	 * CDP source radios and the skip-system-files option are usable only while CDP is checked.
	 */
	private final void updateCdpControls(ItemEvent e) {
		boolean enabled = (e.getStateChange() == ItemEvent.SELECTED);

		this.skipSystemFilesCheckBox.setEnabled(enabled);
		this.allVolumesRadio.setEnabled(enabled);
		this.selectedSourceRadio.setEnabled(enabled);
	}

	/**
	 * Disables the interval and notification rows while offline backup is unchecked; the selected
	 * values are kept and still saved.
	 */
	private final void updateOfflineControls(ItemEvent e) {
		boolean enabled = (e.getStateChange() == ItemEvent.SELECTED);

		this.backupIntervalLabel.setEnabled(enabled);
		this.intervalCombo.setEnabled(enabled);
		this.dayLabel.setEnabled(enabled);
		this.hourCombo.setEnabled(enabled);
		this.hourLabel.setEnabled(enabled);
		this.emailNotificationLabel.setEnabled(enabled);
		this.dayCombo.setEnabled(enabled);
		this.dayOfMonthLabel.setEnabled(enabled);
	}

	/**
	 * Advanced settings are loaded only where the Windows panel is visible, mirroring the
	 * condition in saveSettings.
	 */
	protected final void loadSettings() {
		this.loadCdpSettings();
		this.loadEncryptionSettings();
		this.loadTempDirSettings();
		this.loadRecycleBinSettings();

		if (this.fileSelectionTree.isVisible()) {
			this.loadAdvancedSettings();
		}

		this.loadFileOptions();
	}

	/**
	 * The source and skip flags are read only when CDP is enabled. Otherwise the defaults apply:
	 * selected-source radio and skip system files checked.
	 */
	protected final void loadCdpSettings() {
		boolean cdpEnabled = false;
		boolean cdpBackupAllVolumes = false;
		boolean cdpSkipSystemFiles = true;

		if (this.settings != null) {
			cdpEnabled = this.settings.isCdpEnabled();
			if (cdpEnabled) {
				// Any source value other than "all-volume" selects the backup-source radio.
				cdpBackupAllVolumes = "all-volume".equals(this.settings.getCdpBackupSource());
				cdpSkipSystemFiles = this.settings.isCdpSkipSystemFiles();
			}
		}

		this.cdpEnableCheckBox.setSelected(cdpEnabled);
		if (cdpBackupAllVolumes) {
			this.allVolumesRadio.setSelected(true);
		} else {
			this.selectedSourceRadio.setSelected(true);
		}

		this.skipSystemFilesCheckBox.setSelected(cdpSkipSystemFiles);
	}

	/**
	 * Stores "backup-source" when that radio is selected and "all-volume" otherwise. The CDP
	 * volume lists are set to new empty lists on each save.
	 */
	protected final void saveCdpSettings() {
		if (this.settings == null) {
			return;
		}

		this.settings.setCdpEnabled(this.cdpEnableCheckBox.isSelected());
		String cdpBackupSource = "all-volume";
		if (this.selectedSourceRadio.isSelected()) {
			cdpBackupSource = "backup-source";
		}
		this.settings.setCdpBackupSource(cdpBackupSource);
		ArrayList selectedVolumes = new ArrayList();
		this.settings.setCdpSelectedVolumes(selectedVolumes);
		ArrayList selectedIncVolumes = new ArrayList();
		this.settings.setCdpSelectedIncVolumes(selectedIncVolumes);
		this.settings.setCdpSkipSystemFiles(this.skipSystemFilesCheckBox.isSelected());
	}

	/**
	 * settings is passed as is, including null, to EncryptionOptionsPanel.
	 */
	protected final void loadEncryptionSettings() {
		this.encryptionOptions.setAlgorithmInfo(this.settings);
	}

	/**
	 * A null settings shows an empty path.
	 */
	protected final void loadTempDirSettings() {
		String tempDir = "";

		if (this.settings != null) {
			tempDir = this.settings.getTempDir();
		}

		this.tempDirField.setPath(tempDir);
	}

	protected final void saveTempDirSettings() {
		if (this.settings == null) {
			return;
		}

		this.settings.setTempDir(this.tempDirField.getPath());
	}

	/**
	 * Uses 7 days when there is no settings object or no retention policy. A count in the list is
	 * selected by index. Any other count, for example 30, makes indexOfValue return -1, so the
	 * text "30" is put into the editable combo instead.
	 */
	protected final void loadRecycleBinSettings() {
		int retentionDay = 7; // default is 7 days
		RetentionPolicy rPolicy = this.settings != null ? this.settings.getRetentionPolicy() : null;
		if (rPolicy != null) {
			retentionDay = rPolicy.getCount();
		}

		if (RETENTION_DAY_ITEMS != null) {
			int index = NumberItem.indexOfValue(RETENTION_DAY_ITEMS, retentionDay);
			if (index != -1) {
				this.retentionDaysCombo.setSelectedIndex(index);
				return;
			}
		}
		this.retentionDaysCombo.setSelectedItem(Integer.toString(retentionDay));
	}

	/**
	 * Reads the editor's item rather than the selected item, so typed text is seen before the
	 * combo commits it. A NumberItem gives its value. Text is trimmed and parsed: " 20 " gives 20
	 * and "0" is accepted, while "abc" or "-1" throws an Exception whose message ends with the
	 * typed text.
	 */
	protected final int getRetentionDays() throws Exception {
		Object selectedObj = this.retentionDaysCombo.getEditor().getItem();
		if (selectedObj instanceof NumberItem) {
			return ((NumberItem) selectedObj).getValue();
		}
		String sDay = selectedObj.toString().trim();
		int nDay;
		try {
			nDay = Integer.parseInt(sDay);
		} catch (Exception e) {
			throw new Exception(UIRes.getMessage("INVALID_RETENTION_DAY_NUM") +
				" (" + UIRes.getMessage("RECYCLE_BIN") + ")" +
				" - " +
				sDay);
		}

		if (nDay < 0) {
			throw new Exception(UIRes.getMessage("INVALID_RETENTION_DAY_NUM") +
				" (" + UIRes.getMessage("RECYCLE_BIN") + ")" +
				" - " +
				sDay);
		}

		return nDay;
	}

	/**
	 * Only an existing retention policy is updated. Without one, nothing is stored and the typed
	 * value is not validated.
	 */
	protected final void saveRecycleBinSettings() throws Exception {
		if (this.settings == null) {
			return;
		}

		RetentionPolicy retentionPolicy = this.settings.getRetentionPolicy();
		if (null != retentionPolicy) {
			retentionPolicy.setCount(getRetentionDays());
		}
	}

	protected final void loadAdvancedSettings() {
		this.fileSelectionTree.setBackupSet(this.settings);
	}

	/**
	 * A failure in the Windows panel stops the save only when the backup set requires Windows
	 * authentication; otherwise it is ignored.
	 */
	protected final void saveAdvancedSettings() throws Exception {
		try {
			this.fileSelectionTree.saveValues();
		} catch (Exception e) {
			if (this.settings.isWindowsAuthRequired()) {
				throw e;
			}
		}
	}

	/**
	 * Defaults are interval 1 day, hour 0, notify 7 days, and all options off. The sub-panels
	 * receive settings even when it is null. If a stored value is missing from its list,
	 * indexOfValue gives -1 and setSelectedIndex(-1) clears the combo.
	 */
	protected final void loadFileOptions() {
		boolean backupFilePermission = false;
		boolean backupOfflineFiles = false;
		int offlineBackupInterval = 1;
		int offlineBackupHour = 0;
		int offlineBackupDay = 7;
		if (this.settings != null) {
			backupFilePermission = this.settings.isBackupFilePermission();
			backupOfflineFiles = this.settings.isOfflineBackup();
			offlineBackupInterval = this.settings.getOfflineBackupIntervalDay();
			offlineBackupHour = this.settings.getOfflineBackupIntervalHour();
			offlineBackupDay = this.settings.getOfflineNotifyDay();
		}

		this.filePermissionsCheckBox.setSelected(backupFilePermission);
		this.fileAttributesPanel.setSetting(this.settings);
		this.aclPanel.setSetting(this.settings);

		this.offlineBackupCheckBox.setSelected(backupOfflineFiles);
		this.intervalCombo.setSelectedIndex(NumberItem.indexOfValue(INTERVAL_ITEMS, offlineBackupInterval));
		this.hourCombo.setSelectedIndex(NumberItem.indexOfValue(HOUR_ITEMS, offlineBackupHour));
		this.dayCombo.setSelectedIndex(NumberItem.indexOfValue(DAY_ITEMS, offlineBackupDay));
	}

	/**
	 * A combo whose selection is not a NumberItem, such as a cleared one, leaves the stored value
	 * unchanged. For example, a stored interval of 8 loads as no selection and is saved back
	 * untouched.
	 */
	protected final void saveFileOptions() {
		if (this.settings == null) {
			return;
		}

		this.settings.setBackupFilePermission(this.filePermissionsCheckBox.isSelected());
		this.fileAttributesPanel.saveSettings();
		this.aclPanel.saveSettings();

		this.settings.setOfflineBackup(this.offlineBackupCheckBox.isSelected());

		Object selectedObj = this.intervalCombo.getSelectedItem();
		if (selectedObj instanceof NumberItem) {
			this.settings.setOfflineBackupIntervalDay(((NumberItem) selectedObj).getValue());
		}

		selectedObj = this.hourCombo.getSelectedItem();
		if (selectedObj instanceof NumberItem) {
			this.settings.setOfflineBackupIntervalHour(((NumberItem) selectedObj).getValue());
		}

		selectedObj = this.dayCombo.getSelectedItem();
		if (selectedObj instanceof NumberItem) {
			this.settings.setOfflineNotifyDay(((NumberItem) selectedObj).getValue());
		}
	}

	/**
	 * The order decides partial writes. A rethrown advanced-settings error stops everything. A
	 * recycle-bin validation error stops the save after the advanced values are already written,
	 * so CDP, temp dir and file options stay unchanged.
	 */
	protected final void saveSettings() throws Exception {
		if (this.fileSelectionTree.isVisible()) {
			this.saveAdvancedSettings();
		}

		this.saveRecycleBinSettings();
		this.saveCdpSettings();
		this.saveTempDirSettings();
		this.saveFileOptions();
	}

	/**
	 * Edits the backup set at index 0 of the registry; the load methods fill defaults if that
	 * lookup yields null.
	 */
	protected final void initData() {
		this.settings = JobRegistry.getBackupSetByIndex(0);
		this.loadSettings();
	}

	/**
	 * On any save exception its message is shown and super.commit is skipped. Values written
	 * before the failing step remain in settings.
	 */
	protected final void commit() {
		try {
			this.saveSettings();
		} catch (Exception e) {
			ActionHandler4.showInfoDialog(this, e.getMessage());
			return;
		}
		super.commit();
	}
}
