/*
 * Swing options panel for copying a backup set to local disk. It holds an enable check, a
 * destination path chooser, a retention policy (a remove-deleted check plus a value with a
 * days/jobs unit) and a skip-offsite check. The constructor is private, so createPanel is the
 * entry point, and it also sets the platform default path. loadSettings copies the backup set's
 * LocalBackupSettings into the controls. saveSettings builds a new LocalBackupSettings from the
 * controls and stores it on the backup set. The item listeners call back through the static
 * setControlsEnabledFor and setRetentionEnabledFor helpers.
 */
package com.ixdaria.backup;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import com.ixdaria.obc.LnfCheckBox;

public class RetentionSettingsPanel extends BaseOptionsPanel {

	private static final Icon offsiteIcon;
	private static final Icon retentionIcon;
	private static final Icon copyToIcon;

	/**
	 * Holds the days/jobs unit choices in the same index order as invalidUnitMessages.
	 */
	protected ScheduleTypeItem[] retentionUnits;
	protected String[] invalidUnitMessages;
	/**
	 * Static, so it is shared by every panel. Windows keeps this value, and applyDefaultPath
	 * overwrites it on other platforms.
	 */
	protected static String defaultPath = "C:\\LocalBackup\\";
	BorderLayout mainLayout;
	LnfCheckBox localCopyCheck;
	JPanel copyToPanel;
	BorderLayout copyToLayout;
	IconTabPanel copyToField;
	BorderLayout copyToFieldLayout;
	PathChooserPanel changeDestButton;
	IconTabPanel retentionPolicyPanel;
	BorderLayout retentionPolicyLayout;
	JPanel retentionOptionsPanel;
	GridLayout retentionOptionsLayout;
	LnfCheckBox removeDeletedCheck;
	RetentionPanel retentionValueField;
	IconTabPanel offsitePanel;
	BorderLayout offsiteLayout;
	JPanel offsiteOptionsPanel;
	BorderLayout offsiteOptionsLayout;
	LnfCheckBox skipOffsiteCheck;
	/**
	 * Anchor class for getResource, looked up once by the first icon load and then reused by the
	 * next two.
	 */
	static Class cachedClass;

	static {
		// A missing anchor class surfaces as NoClassDefFoundError from classForName, which fails
		// the class's static initialization.
		offsiteIcon = new ImageIcon((RetentionSettingsPanel.cachedClass == null ?
				(RetentionSettingsPanel.cachedClass = classForName("com.ixdaria.obc.sy")) :
				RetentionSettingsPanel.cachedClass)
		.getResource("/images/subtitle_offsitebk.png"));
		retentionIcon = new ImageIcon((RetentionSettingsPanel.cachedClass == null ?
				(RetentionSettingsPanel.cachedClass = classForName("com.ixdaria.obc.sy")) :
				RetentionSettingsPanel.cachedClass)
		.getResource("/images/subtitle_retention.png"));
		copyToIcon = new ImageIcon((RetentionSettingsPanel.cachedClass == null ?
				(RetentionSettingsPanel.cachedClass = classForName("com.ixdaria.obc.sy")) :
				RetentionSettingsPanel.cachedClass)
		.getResource("/images/subtitle_copyto.png"));
	}

	private RetentionSettingsPanel() {
		this.retentionUnits = new ScheduleTypeItem[] { new ScheduleTypeItem("DAYS", UIResources.UI.getMessage("DAY_S")),
				new ScheduleTypeItem("JOBS", UIResources.UI.getMessage("JOB_S")) };
		this.invalidUnitMessages = new String[] { UIResources.UI.getMessage("INVALID_DAY_NUMBER_RETENTION_POLICY"),
				UIResources.UI.getMessage("INVALID_JOB_NUMBER_RETENTION_POLICY") };
		this.mainLayout = new BorderLayout(0, 2);
		this.localCopyCheck = new LnfCheckBox(UIResources.UI.getMessage("COPY_TO_LOCAL_HARD_DISK"));
		this.copyToPanel = new JPanel();
		this.copyToLayout = new BorderLayout(0, 4);
		this.copyToField = new IconTabPanel(UIResources.UI.getMessage("COPY_TO"), RetentionSettingsPanel.copyToIcon);
		this.copyToFieldLayout = new BorderLayout();
		this.changeDestButton = new PathChooserPanel(UIResources.UI.getMessage("CHANGE_DESTINATION"));
		this.retentionPolicyPanel = new IconTabPanel(UIResources.UI.getMessage("RETENTION_POLICY"), RetentionSettingsPanel.retentionIcon);
		this.retentionPolicyLayout = new BorderLayout();
		this.retentionOptionsPanel = new JPanel();
		this.retentionOptionsLayout = new GridLayout(0, 1, 0, 2);
		this.removeDeletedCheck = new LnfCheckBox(UIResources.UI.getMessage("REMOVE_DELETED_FILES_IN_RETENTION_AREA"));
		this.retentionValueField = new RetentionPanel();
		this.offsitePanel = new IconTabPanel(UIResources.UI.getMessage("OFFSITE_BACKUP"), RetentionSettingsPanel.offsiteIcon);
		this.offsiteLayout = new BorderLayout();
		this.offsiteOptionsPanel = new JPanel();
		this.offsiteOptionsLayout = new BorderLayout();
		this.skipOffsiteCheck = new LnfCheckBox(UIResources.UI.getMessage("SKIP_BACKUP_TO_OFFSITE_BACKUP_SERVER"));

		// If building the layout or attaching listeners throws, the error is printed and the panel
		// is returned partly built.
		try {
			this.buildLayout();
			this.populateRetentionUnits();
			this.addListeners();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The local-copy check sits on top. Below it, the copy-to area holds the destination chooser
	 * at the top, the retention policy in the middle and the offsite option at the bottom.
	 */
	private final void buildLayout() {
		this.setLayout(this.mainLayout);
		this.copyToPanel.setLayout(this.copyToLayout);
		this.offsitePanel.setLayout(this.offsiteLayout);
		this.copyToField.setLayout(this.copyToFieldLayout);
		this.retentionPolicyPanel.setLayout(this.retentionPolicyLayout);
		this.setOpaque(false);
		this.copyToPanel.setOpaque(false);
		this.retentionOptionsPanel.setLayout(this.retentionOptionsLayout);
		this.retentionOptionsPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		this.retentionOptionsPanel.setOpaque(false);
		this.offsiteOptionsPanel.setLayout(this.offsiteOptionsLayout);
		this.offsiteOptionsPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		this.offsiteOptionsPanel.setOpaque(false);
		this.retentionValueField.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, -4));
		this.changeDestButton.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		// Both checks start selected until loadSettings sets them from the backup set.
		this.localCopyCheck.setSelected(true);
		this.removeDeletedCheck.setSelected(true);
		this.add(this.localCopyCheck, "North");
		this.add(this.copyToPanel, "Center");
		this.offsitePanel.add(this.offsiteOptionsPanel, "North");
		this.retentionPolicyPanel.add(this.retentionOptionsPanel, "North");
		this.retentionOptionsPanel.add(this.removeDeletedCheck);
		this.retentionOptionsPanel.add(this.retentionValueField);
		this.copyToPanel.add(this.copyToField, "North");
		this.copyToField.add(this.changeDestButton, "North");
		this.offsiteOptionsPanel.add(this.skipOffsiteCheck, "North");
		this.copyToPanel.add(this.offsitePanel, "South");
		this.copyToPanel.add(this.retentionPolicyPanel, "Center");
	}

	private final void populateRetentionUnits() {
		this.retentionValueField.setInvalidMessages(this.invalidUnitMessages);
	}

	private final void addListeners() {
		this.localCopyCheck.addItemListener(new LocalCopyListener(this));
		this.removeDeletedCheck.addItemListener(new ToggleItemListener(this));
	}

	/**
	 * The retention value field is enabled only when the panel is enabled and remove-deleted is
	 * checked. Turning the panel on therefore restores the field only if that check is still set.
	 */
	private final void setControlsEnabled(boolean enabled) {
		this.changeDestButton.setEnabled(enabled);
		this.removeDeletedCheck.setEnabled(enabled);
		if (enabled && this.removeDeletedCheck.isSelected()) {
			this.setRetentionEnabled(true);
		} else {
			this.setRetentionEnabled(false);
		}

		this.skipOffsiteCheck.setEnabled(enabled);
	}

	private final void setRetentionEnabled(boolean enabled) {
		this.retentionValueField.setEnabled(enabled);
	}

	/**
	 * NetWare gets "SYS:\LocalBackup\", any other non-Windows platform gets "/LocalBackup/", and
	 * Windows keeps the initial value.
	 */
	private final void applyDefaultPath() {
		if (!PlatformFlags.isWindows) {
			if (PlatformFlags.isNetWare) {
				defaultPath = "SYS:\\LocalBackup\\";
			} else {
				defaultPath = "/LocalBackup/";
			}
		}

	}

	protected final void saveDestination(LocalBackupSettings settings) {
		if (settings != null) {
			String path = this.changeDestButton.getPath();
			settings.setPath(path);
		}

		return;
	}

	/**
	 * A null settings object or an empty stored path falls back to defaultPath.
	 */
	protected final void loadDestination(LocalBackupSettings settings) {
		String path = "";
		if (settings != null) {
			path = settings.getPath();
		}

		if (path == null || "".equals(path)) {
			path = defaultPath;
		}

		this.changeDestButton.setPath(path);
	}

	/**
	 * The skip-offsite check is stored in, and read back from, the settings' compressed flag.
	 */
	protected final void saveSkipOffsite(LocalBackupSettings settings) {
		if (settings != null) {
			settings.setCompressed(this.skipOffsiteCheck.isSelected());
		}

		return;
	}

	protected final void loadSkipOffsite(LocalBackupSettings settings) {
		boolean skipOffsite = false;
		if (settings != null) {
			skipOffsite = settings.isCompressed();
		}

		this.skipOffsiteCheck.setSelected(skipOffsite);
	}

	/**
	 * The remove-deleted check is stored through setKeepLocalCopy. The value and unit savers check
	 * for null themselves, so calling them without settings is harmless.
	 */
	protected final void saveRetentionSettings(LocalBackupSettings settings, int retentionValue) {
		if (settings != null) {
			boolean removeDeleted = this.removeDeletedCheck.isSelected();
			settings.setKeepLocalCopy(removeDeleted);
		}

		this.saveRetentionValue(settings, retentionValue);
		this.saveRetentionUnit(settings);
	}

	protected final void loadRetentionSettings(LocalBackupSettings settings) {
		boolean removeDeleted = false;
		if (settings != null) {
			removeDeleted = settings.isKeepLocalCopy();
		}

		this.removeDeletedCheck.setSelected(removeDeleted);
		this.loadRetentionValue(settings);
		this.loadRetentionUnit(settings);
	}

	protected final int getRetentionValue() {
		return this.retentionValueField.getDays();
	}

	protected final void saveRetentionValue(LocalBackupSettings settings, int retentionValue) {
		if (settings != null) {
			settings.setRetentionCount(retentionValue);
		}

		return;
	}

	protected final void loadRetentionValue(LocalBackupSettings settings) {
		// Without settings, the retention value defaults to 7.
		int retentionValue = 7;
		if (settings != null) {
			retentionValue = settings.getRetentionCount();
		}

		this.retentionValueField.setDays(retentionValue);
	}

	protected final void saveRetentionUnit(LocalBackupSettings settings) {
		if (settings != null) {
			String unit = this.retentionValueField.getUnit();
			settings.setRetentionUnit(unit);
		}

		return;
	}

	protected final void loadRetentionUnit(LocalBackupSettings settings) {
		// Without settings, the unit defaults to "DAYS".
		String unit = "DAYS";
		if (settings != null) {
			unit = settings.getRetentionUnit();
		}

		this.retentionValueField.setUnit(unit);
	}

	public static final BaseOptionsPanel createPanel() {
		RetentionSettingsPanel panel = new RetentionSettingsPanel();
		panel.applyDefaultPath();
		return panel;
	}

	/**
	 * Does nothing until a backup set is attached.
	 */
	public final void saveSettings() {
		if (this.backupSet == null) {
			return;
		} else {
			int retentionValue = 7;

			// If getRetentionValue throws, the error propagates only when local copy and
			// remove-deleted are both on. Otherwise 7 is saved in its place.
			try {
				retentionValue = this.getRetentionValue();
			} catch (Exception e) {
				// an invalid value only matters while retention is in use
				if (this.localCopyCheck.isSelected() && this.removeDeletedCheck.isSelected()) {
					throw e;
				}
			}

			// A fresh settings object is built on each save, so any field not set below keeps that
			// object's initial value instead of the backup set's previous one.
			LocalBackupSettings settings = new LocalBackupSettings(ClientContext.getCurrent());
			settings.setEnabled(this.localCopyCheck.isSelected());
			this.saveDestination(settings);
			this.saveRetentionSettings(settings, retentionValue);
			this.saveSkipOffsite(settings);
			this.backupSet.setLocalBackupSettings(settings);
		}
	}

	/**
	 * With no backup set, the controls are reset: local copy off, default path, 7 days, and the
	 * remove-deleted and skip-offsite checks cleared.
	 */
	protected final void loadSettings() {
		LocalBackupSettings settings = null;
		boolean enabled = false;
		if (this.backupSet != null) {
			settings = this.backupSet.getLocalBackupSettings();
			enabled = settings.isEnabled();
		}

		this.localCopyCheck.setSelected(enabled);
		this.loadDestination(settings);
		this.loadRetentionSettings(settings);
		this.loadSkipOffsite(settings);
	}

	static final Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Package-level static entry points that let the listener classes reach the private enable
	 * methods.
	 */
	static final void setControlsEnabledFor(RetentionSettingsPanel panel, boolean enabled) {
		panel.setControlsEnabled(enabled);
	}

	static final void setRetentionEnabledFor(RetentionSettingsPanel panel, boolean enabled) {
		panel.setRetentionEnabled(enabled);
	}
}
