/*
 * Runs a multi-step dialog that builds a new backup set, seeds it with defaults for its data type
 * and saves its encryption settings to the current configuration store. Showing the dialog creates
 * a fresh BackupSet; goNext and goBack then move through up to four steps (name, source, schedule
 * or storage, encryption), each showing a cached panel through setContentPanel. Before leaving a
 * step, validateStep checks it. The step field is the shared state that validateStep, goNext,
 * goBack and onFinish switch on. Finishing, or closing in quiet mode, saves the configuration and
 * hands the set to registered StateListeners through listenerList.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.BaseDialog;
import com.ixdaria.obc.DailySchedule;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.util.WindowsUtil;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class BackupSetWizard extends BaseDialog {

	private static final Icon leftArrowIcon = new ImageIcon(
			BackupSetWizard.class.getResource("/images/ico-b_leftarrow.png"));
	private static final Icon rightArrowIcon = new ImageIcon(
			BackupSetWizard.class.getResource("/images/ico-b_rightarrow.png"));
	protected SettingsPanel namePanel = null;
	protected BackupSourcePanel sourcePanel = null;
	protected StorageSettingsPanel storagePanel = null;
	protected ScheduleListPanel schedulePanel = null;
	protected BaseSubtitlePanel configPanel = null;
	protected BackupSet backupSet = null;
	/**
	 * Data path for which type defaults and the source panel were last built; goNext compares it
	 * with the set's current data path to decide whether to rebuild them.
	 */
	protected String backupSetType = "";
	/**
	 * Current step: 1 name, 2 source, 3 schedule (OBM) or storage (otherwise), 4 encryption
	 * settings; every show method sets it.
	 */
	protected int step;
	protected EventDispatcher4 listenerList;
	/**
	 * Existing backup sets, used only to keep the generated or typed name unique; the protected
	 * constructor leaves it null.
	 */
	protected ArrayList backupSets;
	/**
	 * When true, closing the dialog still creates, saves and publishes a default backup set, the
	 * cancel button is hidden and no success dialog appears after finishing.
	 */
	protected boolean quietMode;
	protected AbstractIconTextPanel previousButton;
	protected AbstractIconTextPanel nextButton;
	JPanel contentPanel;
	JPanel footerPanel;
	JPanel headerPanel;
	BorderLayout headerLayout;
	JLabel messageLabel;
	BorderLayout contentLayout;
	BorderLayout footerLayout;

	protected BackupSetWizard() {
		super();
		step = 1;
		listenerList = new EventDispatcher4();
		backupSets = null;
		quietMode = false;
		previousButton = new PreviousButton(this, leftArrowIcon, UIResources.UI.getString("PREVIOUS"));
		nextButton = new NextButton(this, UIResources.UI.getString("NEXT"), rightArrowIcon);
		contentPanel = new JPanel();
		footerPanel = new JPanel();
		headerPanel = new JPanel();
		headerLayout = new BorderLayout();
		messageLabel = new JLabel(UIResources.UI.getString("BSET_CREATE_SUCCESS"));
		contentLayout = new BorderLayout();
		footerLayout = new BorderLayout();
		init();
	}

	public BackupSetWizard(Frame owner, ArrayList backupSetList) {
		super(owner);
		step = 1;
		listenerList = new EventDispatcher4();
		backupSets = null;
		quietMode = false;
		previousButton = new PreviousButton(this, leftArrowIcon, UIResources.UI.getString("PREVIOUS"));
		nextButton = new NextButton(this, UIResources.UI.getString("NEXT"), rightArrowIcon);
		contentPanel = new JPanel();
		footerPanel = new JPanel();
		headerPanel = new JPanel();
		headerLayout = new BorderLayout();
		messageLabel = new JLabel(UIResources.UI.getString("BSET_CREATE_SUCCESS"));
		contentLayout = new BorderLayout();
		footerLayout = new BorderLayout();
		backupSets = backupSetList;
		init();
	}

	/**
	 * Delegates to the Frame constructor first, because setQuietMode touches cancelButton and
	 * should act on the fully built dialog.
	 */
	public BackupSetWizard(Frame owner, ArrayList backupSetList, boolean quietMode) {
		this(owner, backupSetList);
		setQuietMode(quietMode);
	}

	public BackupSetWizard(Dialog owner, ArrayList backupSetList) {
		super(owner);
		step = 1;
		listenerList = new EventDispatcher4();
		backupSets = null;
		quietMode = false;
		previousButton = new PreviousButton(this, leftArrowIcon, UIResources.UI.getString("PREVIOUS"));
		nextButton = new NextButton(this, UIResources.UI.getString("NEXT"), rightArrowIcon);
		contentPanel = new JPanel();
		footerPanel = new JPanel();
		headerPanel = new JPanel();
		headerLayout = new BorderLayout();
		messageLabel = new JLabel(UIResources.UI.getString("BSET_CREATE_SUCCESS"));
		contentLayout = new BorderLayout();
		footerLayout = new BorderLayout();
		backupSets = backupSetList;
		init();
	}

	/**
	 * Exceptions from layout setup are only printed, so the dialog is still constructed even if a
	 * step fails.
	 */
	private final void init() {
		try {
			jbInit();
			setupSizeAndButtons();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private final void jbInit() {
		setTitle(UIResources.UI.getString("NEW_BSET_WIZARD"));
		headerPanel.setLayout(headerLayout);
		headerPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		headerPanel.setOpaque(false);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		contentPanel.setOpaque(false);
		contentPanel.setLayout(contentLayout);
		footerPanel.setLayout(footerLayout);
		footerPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		footerPanel.setOpaque(false);
		headerPanel.add(messageLabel, "North");
	}

	/**
	 * Inserting next at index 0 and then previous at index 0 leaves the order previous, next,
	 * followed by whatever buttons the panel already held.
	 */
	private final void setupSizeAndButtons() {
		int width = ClientContext.isObm() ? 500 : 400;
		int height = ClientContext.isObm() ? 360 : 300;
		dialogSize = new Dimension(width, height);
		JPanel buttonPanel = getButtonPanel();
		buttonPanel.add(nextButton, 0);
		buttonPanel.add(previousButton, 0);
	}

	public final void addWizardListener(StateListener l) {
		listenerList.addListener(l);
	}

	public final void removeWizardListener(StateListener l) {
		listenerList.removeListener(l);
	}

	/**
	 * At step 4, validateStep has already written and saved the config through saveConfig, so the
	 * encryption branch below runs only when finishing from step 3 (the streaming case, where
	 * Finish replaces Next). A validation or save failure re-enables the buttons and keeps the
	 * dialog open.
	 */
	protected final void onFinish() {
		try {
			validateStep();
		} catch (Exception ex) {
			ActionHandler.showInfoDialog(this, ex.getMessage());
			setButtonsEnabled(true);
			return;
		}
		if (step != 4) {
			ConfigurationFile cf = SessionAccessor.currentContext();
			if (cf != null) {
				EncryptKeyDialog.applyEncryptionSetting(cf, backupSet);
				try {
					cf.save();
				} catch (Exception ex) {
					ActionHandler.showInfoDialog(this, ex.getMessage());
					setButtonsEnabled(true);
					return;
				}
			}
		}
		setVisible(false);
		listenerList.fireEvent(backupSet);
		if (!quietMode)
			ActionHandler.showInfoDialog(this, UIResources.UI.getString("BSET_CREATE_SUCCESS"));
		super.onFinish();
	}

	/**
	 * In quiet mode, closing builds a brand-new set with default schedules instead of using
	 * anything entered in the wizard. If the save fails, the error is shown and the dialog closes
	 * without firing the event.
	 */
	protected final void onClose() {
		if (quietMode) {
			backupSet = createBackupSet(backupSets);
			initDefaultSchedules();
			ConfigurationFile cf = ClientContext.getCurrent().getConfigStore();
			if (cf != null) {
				if (BackupSources.isStreamingEnabled())
					EncryptKeyDialog.applyEncryptionSetting(cf, backupSet);
				else
					cf.setBackupSetConfig(backupSet.getSessionId(), new CryptoSettings(cf.getPassword(), "AES", "ECB", "PKCS7Padding", 256));
				try {
					cf.save();
				} catch (Exception ex) {
					ActionHandler.showErrorDialog(this, ex.getMessage());
					super.onClose();
					return;
				}
			}
			listenerList.fireEvent(backupSet);
		}
		super.onClose();
	}

	/**
	 * Outside OBM the name is formatted from the default name with no uniqueness check. In OBM the
	 * base name is returned if unused; otherwise suffixes count up until one is free. Example: if
	 * the base name and "base (2)" both exist, the loop returns "base (3)".
	 */
	protected static final String generateBackupSetName(ArrayList backupSets) {
		if (!ClientContext.isObm())
			return UIResources.UI.formatString("BACKUP_SET_WITH_NAME", FontDefaults.getDefaultName());
		String name = UIResources.UI.getString("NEW_BSET");
		String val = name;
		int suffix = 1;
		// The first numbered name tried is " (2)"
		do {
			if (!BackupSetUtil.containsBackupSet(backupSets, val))
				break;
			suffix++;
			val = (new StringBuffer()).append(name).append(" (").append(suffix).append(")").toString();
		} while (true);
		return val;
	}

	/**
	 * Returns null when there is no current config, which later steps tolerate through their null
	 * checks. The session id is the current time in milliseconds, so two sets created in the same
	 * millisecond would share it.
	 */
	protected static final BackupSet createBackupSet(ArrayList backupSets) {
		ObcConfig config = ClientContext.getCurrent();
		if (config == null)
			return null;
		BackupSet b = new BackupSet(config);
		long sessionID = System.currentTimeMillis();
		b.setSessionId(Long.toString(sessionID));
		b.setName(generateBackupSetName(backupSets));
		String type = "";
		// OBM sets start with an empty type, which the user chooses on the name step; other builds
		// are always file backups.
		if (!ClientContext.isObm())
			type = "FILE";
		b.setBackupType(type);
		b.setActive(true);
		b.setUseDefaultSettings(true);
		b.setBackupMode("I");
		b.setCustomized(false);
		b.setRetentionCount(1);
		b.setRetentionType(0);
		b.setDeleteEnabled(false);
		b.setListOwner(new ListOwner());
		File tempDir = FileIcons.getTempDir();
		// The destination is left unset when no temp directory is available.
		if (tempDir != null)
			b.setBackupDestination(tempDir.getPath());
		b.setNotifyEnabled(true);
		b.setBufferSize(0x20000L);
		b.setStatus("N");
		return b;
	}

	/**
	 * Non-OBM builds have no name step, so they apply file defaults directly and open at the
	 * source step.
	 */
	protected final void showInitialStep() {
		if (ClientContext.isObm()) {
			showNameStep();
		} else {
			initDefaultSchedules();
			showSourceStep();
		}
	}

	/**
	 * Step 4 validation is the save itself, so an I/O failure there surfaces as a validation
	 * error.
	 */
	protected final void validateStep() throws Exception {
		switch (step) {
		case 1:
			validateName();
			break;

		case 2:
			validateSourceStep();
			break;

		case 3:
			validateScheduleStep();
			break;

		case 4:
			saveConfig();
			break;
		}
	}

	/**
	 * Buttons stay disabled until the next show method re-enables them; a failed validation
	 * re-enables them here and stays on the same step.
	 */
	protected final synchronized void goNext() {
		setButtonsEnabled(false);
		try {
			validateStep();
		} catch (Exception ex) {
			ActionHandler.showInfoDialog(this, ex.getMessage());
			setButtonsEnabled(true);
			return;
		}
		switch (step) {
		case 1:
			// If the type chosen on the name step differs from the one last built for, the type
			// defaults are reapplied and the source and schedule panels are discarded, so they are
			// rebuilt for the new type on their next show.
			if (backupSet != null && (backupSetType == null || "".equals(backupSetType) || !backupSetType.equals(backupSet.getDataPath()))) {
				initTypeDefaults();
				if (sourcePanel != null)
					contentPanel.remove(sourcePanel);
				schedulePanel = null;
				sourcePanel = null;
				backupSetType = backupSet.getDataPath();
			}
			// System State sets skip the source step.
			if (backupSet != null && "System State".equals(backupSet.getDataPath()))
				showScheduleStep();
			else
				showSourceStep();
			break;

		case 2:
			showScheduleStep();
			break;

		case 3:
			showConfigStep();
			break;
		}
	}

	/**
	 * Mirrors goNext, including the System State skip from step 3 back to the name step.
	 */
	protected final synchronized void goBack() {
		setButtonsEnabled(false);
		switch (step) {
		case 2:
			showNameStep();
			break;

		case 3:
			if (backupSet != null && "System State".equals(backupSet.getDataPath()))
				showNameStep();
			else
				showSourceStep();
			break;

		case 4:
			showScheduleStep();
			break;
		}
	}

	/**
	 * Cancel is left alone while hidden, so quiet mode never enables it.
	 */
	protected final void setButtonsEnabled(boolean enabled) {
		previousButton.setEnabled(enabled);
		nextButton.setEnabled(enabled);
		if (cancelButton.isVisible())
			cancelButton.setEnabled(enabled);
	}

	protected final void setQuietMode(boolean quietMode) {
		this.quietMode = quietMode;
		cancelButton.setVisible(!quietMode);
	}

	/**
	 * Each time the dialog is shown, a new backup set replaces the previous one and the wizard
	 * restarts at its initial step.
	 */
	public final void setVisible(boolean visible) {
		if (visible) {
			backupSet = createBackupSet(backupSets);
			showInitialStep();
		}
		super.setVisible(visible);
	}

	/**
	 * The name panel must have been shown for any check to happen. commit() runs before the
	 * lookup, so the duplicate check reads the name as it stands after the panel writes to
	 * backupSet.
	 */
	protected final void validateName() throws Exception {
		if (namePanel == null)
			return;
		if (backupSet == null)
			throw new Exception("bSet == null");
		namePanel.commit();
		if (BackupSetUtil.containsBackupSet(backupSets, backupSet.getName()))
			throw new Exception(UIResources.UI.getString("BSET_NAME_INUSE"));
		else
			return;
	}

	protected final void showNameStep() {
		if (namePanel == null) {
			namePanel = new SettingsPanel(true);
			namePanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
			namePanel.setAdvancedVisible(false);
			namePanel.loadSettings(backupSet);
		}
		setContentPanel(namePanel, "North");
		previousButton.setVisible(false);
		nextButton.setVisible(true);
		finishButton.setVisible(false);
		step = 1;
		setButtonsEnabled(true);
	}

	protected final void validateScheduleStep() {
		if (ClientContext.isObm())
			validateSchedulePanel();
		else
			validateStoragePanel();
	}

	protected final void validateStoragePanel() {
		if (storagePanel == null)
			return;
		else
			storagePanel.applyStorage();
	}

	protected final void validateSchedulePanel() {
		if (schedulePanel == null)
			return;
		else
			schedulePanel.save();
	}

	/**
	 * When streaming is enabled, Finish replaces Next here, so the encryption step is never
	 * reached and onFinish applies encryption itself.
	 */
	protected final void showScheduleStep() {
		JPanel panel = null;
		if (ClientContext.isObm())
			panel = getSchedulePanel();
		else
			panel = getStoragePanel();
		showPanel(panel);
		boolean showQuietButton = BackupSources.isStreamingEnabled();
		previousButton.setVisible(true);
		nextButton.setVisible(!showQuietButton);
		finishButton.setVisible(showQuietButton);
		step = 3;
		setButtonsEnabled(true);
	}

	protected final JPanel getStoragePanel() {
		if (storagePanel == null) {
			storagePanel = new StorageSettingsPanel();
			storagePanel.loadStorage(backupSet);
			storagePanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		}
		return storagePanel;
	}

	protected final JPanel getSchedulePanel() {
		if (schedulePanel == null) {
			schedulePanel = new ScheduleListPanel();
			schedulePanel.loadSchedules(backupSet);
			schedulePanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		}
		return schedulePanel;
	}

	/**
	 * Passes when the panel was never shown or something is selected; otherwise always throws,
	 * picking a message by data path. Types without a special message, including FILE, keep the
	 * files-and-directories text.
	 */
	protected final void validateSourceStep() throws Exception {
		if (sourcePanel == null)
			return;
		if (!sourcePanel.isSelectionEmpty())
			return;
		String msg = UIResources.UI.getString("PLEASE_SELECT_FILES_DIRS_TO_BACKUP");
		if (backupSet != null) {
			String type = backupSet.getDataPath();
			if (!"FILE".equals(type)) {
				if ("Microsoft Exchange Server".equals(type) || "Microsoft SQL Server".equals(type) || "MySQL".equals(type))
					msg = UIResources.UI.getString("SELECT_DATABASE_MSG");
				else if ("Microsoft Exchange Mail (MAPI)".equals(type))
					msg = UIResources.UI.getString("SELECT_EMAIL_MSG");
				else if ("Oracle Database Server".equals(type))
					msg = UIResources.UI.getString("SELECT_TABLESPACE_MSG");
			}
		}
		throw new Exception(msg);
	}

	/**
	 * A null backup set is treated as FILE; unrecognised types also fall back to the file
	 * defaults.
	 */
	protected final void initTypeDefaults() {
		String selected = backupSet != null ? backupSet.getDataPath() : "FILE";
		if ("FILE".equals(selected))
			initDefaultSchedules();
		else if ("Lotus Domino".equals(selected))
			initDominoDefaults();
		else if ("Lotus Notes".equals(selected))
			initNotesDefaults();
		else if ("Microsoft Exchange Server".equals(selected))
			initExchangeDefaults();
		else if ("Microsoft Exchange Mail".equals(selected) || "Microsoft Exchange Mail (MAPI)".equals(selected))
			initExchangeMailDefaults();
		else if ("Microsoft SQL Server".equals(selected))
			initSqlDefaults();
		else if ("MySQL".equals(selected))
			initMySqlDefaults();
		else if ("Oracle Database Server".equals(selected))
			initOracleDefaults();
		else if ("System State".equals(selected))
			initSystemStateDefaults();
		else if ("ShadowProtect Bare Metal".equals(selected))
			initShadowProtectDefaults();
		else if ("Microsoft Windows System Backup".equals(selected))
			initSystemBackupDefaults();
		else
			initDefaultSchedules();
	}

	/**
	 * Excludes the user's documents folder (Windows Personal shell folder, or ~/Documents on Mac)
	 * from the selection, falling back to the home directory when neither is found. A home path
	 * that is empty or does not exist counts as absent.
	 */
	protected final void initDefaultSchedules() {
		if (backupSet == null)
			return;
		backupSet.resetSelection();
		backupSet.setSystemStateBackup(false);
		String userDir = null;
		String home = System.getProperty("user.home");
		if (home == null || "".equals(home) || !(new File(home)).exists())
			home = null;
		if (PlatformFlags.isWindows) {
			WindowsUtil util = FontDefaults.getWindowsUtil();
			if (util != null)
				userDir = util.getRegistryString("HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Personal");
			if (userDir != null && !"".equals(userDir))
				userDir = util.CovertEnvPathToFilePath(userDir);
		} else if (PlatformFlags.isMac && home != null) {
			File d = new File(home, "Documents");
			if (d.exists())
				userDir = d.getPath();
		}
		if (userDir != null && !"".equals(userDir))
			backupSet.excludeSelection(userDir);
		else if (home != null)
			backupSet.excludeSelection(home);
		// OBM gets one daily schedule; other builds get one weekly schedule with all seven day
		// flags set.
		if (ClientContext.isObm()) {
			ArrayList schedule = new ArrayList(1);
			schedule.add(new DailySchedule("Backup Schedule", "21", "0", "-1"));
			backupSet.setDailySchedules(schedule);
			backupSet.setWeeklySchedules(new ArrayList(0));
		} else {
			backupSet.setDailySchedules(new ArrayList(0));
			ArrayList schedule = new ArrayList(2);
			String scheduleName = UIResources.UI.formatString("BACKUP_SCHEDULE_WITH_NAME", FontDefaults.getDefaultName());
			schedule.add(new WeeklySchedule2(scheduleName, true, true, true, true, true, true, true, "21", "0", "-1"));
			backupSet.setWeeklySchedules(schedule);
		}
	}

	/**
	 * Any failure locating the Domino data directory is swallowed, leaving the selection
	 * untouched, but the schedules are still replaced.
	 */
	protected final void initDominoDefaults() {
		if (backupSet == null)
			return;
		try {
			LotusBackupManager m = LotusBackupManager.getDominoManager(backupSet.getAppPath(), ClientContext.getCurrent().getCanonicalDir().getCanonicalPath());
			backupSet.resetSelection();
			backupSet.backupPath(m.getDataDir());
		} catch (Throwable t) {
		}
		backupSet.setDailySchedules(new ArrayList(0));
		long t = System.currentTimeMillis();
		ArrayList schedule = new ArrayList(2);
		// Ids t and t+1 keep the two schedules distinct. The database schedule sets only the sixth
		// day flag; the log schedule sets the second to fifth.
		schedule.add(new WeeklySchedule2(Long.toString(t), "Database Backup Schedule", false, false, false, false, false, true, false, "21", "0", "-1", "DATABASE"));
		schedule
				.add(new WeeklySchedule2(Long.toString(t + 1L), "Transaction log Backup Schedule", false, true, true, true, true, false, false, "21", "0", "-1", "LOG"));
		backupSet.setWeeklySchedules(schedule);
	}

	/**
	 * As with Domino, a failure finding the Notes data directory is ignored and only the schedule
	 * is set.
	 */
	protected final void initNotesDefaults() {
		if (backupSet == null)
			return;
		try {
			LotusBackupManager m = LotusBackupManager.getNotesManager(backupSet.getAppPath(), ClientContext.getCurrent().getCanonicalDir().getCanonicalPath());
			backupSet.resetSelection();
			backupSet.backupPath(m.getDataDir());
		} catch (Throwable t) {
		}
		ArrayList schedule = new ArrayList(1);
		schedule.add(new DailySchedule("Database Backup Schedule", "21", "0", "-1", "DATABASE"));
		backupSet.setDailySchedules(schedule);
		backupSet.setWeeklySchedules(new ArrayList(0));
	}

	protected final void initExchangeDefaults() {
		if (backupSet == null)
			return;
		backupSet.resetSelection();
		backupSet.setSystemStateBackup(false);
		backupSet.setDailySchedules(new ArrayList(0));
		long t = System.currentTimeMillis();
		ArrayList schedule = new ArrayList(2);
		schedule.add(new WeeklySchedule2(Long.toString(t), "Database Backup Schedule", false, false, false, false, false, true, false, "21", "0", "-1", "DATABASE"));
		schedule.add(new WeeklySchedule2(Long.toString(t + 1L), "Log File Backup Schedule", false, true, true, true, true, false, false, "21", "0", "-1", "LOG"));
		backupSet.setWeeklySchedules(schedule);
	}

	protected final void initExchangeMailDefaults() {
		if (backupSet == null)
			return;
		backupSet.resetSelection();
		backupSet.setSystemStateBackup(false);
		ArrayList schedule = new ArrayList(1);
		schedule.add(new DailySchedule("Backup Schedule", "21", "0", "-1"));
		backupSet.setDailySchedules(schedule);
		backupSet.setWeeklySchedules(new ArrayList(0));
	}

	protected final void initSqlDefaults() {
		if (backupSet == null)
			return;
		backupSet.resetSelection();
		backupSet.setSystemStateBackup(false);
		backupSet.setDailySchedules(new ArrayList(0));
		long t = System.currentTimeMillis();
		ArrayList schedule = new ArrayList(2);
		// The log schedule takes id t+1 but is listed first.
		schedule.add(new WeeklySchedule2(Long.toString(t + 1L), "Transaction Log Backup Schedule", false, true, true, true, true, false, false, "21", "0", "-1", "LOG"));
		schedule.add(new WeeklySchedule2(Long.toString(t), "Database - Complete Backup Schedule", false, false, false, false, false, true, false, "21", "0", "-1",
				"DATABASE"));
		backupSet.setWeeklySchedules(schedule);
	}

	protected final void initMySqlDefaults() {
		if (backupSet == null)
			return;
		backupSet.resetSelection();
		backupSet.setSystemStateBackup(false);
		backupSet.setDailySchedules(new ArrayList(0));
		ArrayList schedule = new ArrayList(1);
		schedule.add(new WeeklySchedule2("Backup Schedule", false, false, false, false, false, true, false, "21", "0", "-1", "DATABASE"));
		backupSet.setWeeklySchedules(schedule);
	}

	protected final void initOracleDefaults() {
		if (backupSet == null)
			return;
		backupSet.resetSelection();
		backupSet.setSystemStateBackup(false);
		backupSet.setDailySchedules(new ArrayList(0));
		long t = System.currentTimeMillis();
		ArrayList schedule = new ArrayList(2);
		schedule
				.add(new WeeklySchedule2(Long.toString(t), "Archived Redo Log Backup Schedule", false, true, true, true, true, false, false, "21", "0", "-1", "LOG"));
		schedule.add(new WeeklySchedule2(Long.toString(t + 1L), "Tablespace Backup Schedule", false, false, false, false, false, true, false, "21", "0", "-1", "DATABASE"));
		backupSet.setWeeklySchedules(schedule);
	}

	/**
	 * Apart from the system-state flag, this also turns off filtering, which no other type default
	 * touches.
	 */
	protected final void initSystemStateDefaults() {
		if (backupSet == null)
			return;
		backupSet.resetSelection();
		backupSet.setSystemStateBackup(true);
		backupSet.setDailySchedules(new ArrayList(0));
		ArrayList schedule = new ArrayList(1);
		schedule.add(new WeeklySchedule2("Backup Schedule", false, false, false, false, false, true, false, "21", "0", "-1"));
		backupSet.setWeeklySchedules(schedule);
		backupSet.setFilterEnabled(false);
	}

	protected final void initShadowProtectDefaults() {
		if (backupSet == null)
			return;
		backupSet.resetSelection();
		backupSet.setSystemStateBackup(false);
		backupSet.setDailySchedules(new ArrayList(0));
		ArrayList schedule = new ArrayList(1);
		schedule.add(new DailySchedule("Backup Schedule", "21", "0", "-1", "DIFFERENTIAL"));
		backupSet.setDailySchedules(schedule);
		backupSet.setWeeklySchedules(new ArrayList(0));
	}

	protected final void initSystemBackupDefaults() {
		if (backupSet == null)
			return;
		backupSet.resetSelection();
		backupSet.setSystemStateBackup(false);
		// Only Windows Server installs preselect the C: drive as the source.
		if (PlatformFlags.isWindowsServer)
			backupSet.backupPath("C:\\");
		backupSet.setDailySchedules(new ArrayList(0));
		ArrayList schedule = new ArrayList(1);
		schedule.add(new DailySchedule("Backup Schedule", "21", "0", "-1"));
		backupSet.setDailySchedules(schedule);
		backupSet.setWeeklySchedules(new ArrayList(0));
		String home = "C:\\";
		File roots[] = DriveTree.getSystemRoots();
		// Use the first root other than C:\ whose drive type is 3, 4 or 6
		for (int i = 0; i < roots.length; i++) {
			String path = roots[i].getPath();
			if ("C:\\".equals(path))
				continue;
			int driveType = PathUtil.getDriveType(path);
			if (driveType == 3 || driveType == 6 || driveType == 4) {
				home = path;
				break;
			}
		}

		// Example: with roots C:\ and D:\, D:\ becomes the destination if its drive type is 3, 4
		// or 6; otherwise it stays C:\.
		backupSet.setBackupDestination(home);
	}

	/**
	 * A new panel is placed North for file sets so it keeps its natural height, and Center for
	 * other types so it fills the area. A reused panel is refreshed only when nothing is selected
	 * yet, which keeps an existing selection intact.
	 */
	protected final void showSourceStep() {
		if (sourcePanel == null) {
			sourcePanel = BackupSourcePanel.createSourcePanel(this, backupSet);
			sourcePanel.setBackupSet(backupSet);
			if (backupSet == null || "FILE".equals(backupSet.getDataPath()))
				contentPanel.add(sourcePanel, "North");
			else
				contentPanel.add(sourcePanel, "Center");
			if (backupSet != null && "FILE".equals(backupSet.getDataPath()))
				;
		} else if (backupSet != null) {
			ArrayList selection = backupSet.getSelectedPaths();
			if (selection == null || selection.size() <= 0)
				sourcePanel.refresh();
		}
		showPanel(contentPanel);
		// Previous shows only in OBM, since other builds have no earlier step to return to.
		previousButton.setVisible(ClientContext.isObm());
		nextButton.setVisible(true);
		finishButton.setVisible(false);
		step = 2;
		setButtonsEnabled(true);
	}

	/**
	 * Does nothing if the encryption step was never shown; otherwise it needs a config store and
	 * writes the panel's settings under the set's session id before saving.
	 */
	protected final void saveConfig() throws Exception {
		if (configPanel == null)
			return;
		ObcConfig config = ClientContext.getCurrent();
		ConfigurationFile cfg = config != null ? config.getConfigStore() : null;
		if (cfg == null)
			throw new Exception(UIResources.UI.getString("CONFIG_FILE_NOT_FOUND"));
		CryptoSettings conf = configPanel.createEditor();
		cfg.setBackupSetConfig(backupSet.getSessionId(), conf);
		cfg.save();
	}

	protected final void showConfigStep() {
		if (configPanel == null) {
			if (ClientContext.isObm())
				configPanel = new ObmEncryptionSettingsPanel();
			else
				configPanel = new EncryptionSettingsPanel();
			configPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		}
		setContentPanel(configPanel, "North");
		previousButton.setVisible(true);
		nextButton.setVisible(false);
		finishButton.setVisible(true);
		step = 4;
		setButtonsEnabled(true);
	}

	/**
	 * Clears everything in the main panel, so only one step panel is ever present; a null
	 * constraint means Center. updateUI forces the swapped content to redraw.
	 */
	protected final void setContentPanel(JPanel panel, Object constraints) {
		JPanel targetPanel = getMainPanel();
		if (targetPanel == null)
			return;
		if (constraints == null)
			constraints = "Center";
		targetPanel.removeAll();
		targetPanel.add(panel, constraints);
		targetPanel.updateUI();
	}

	protected final void showPanel(JPanel panel) {
		setContentPanel(panel, "Center");
	}
}
