/*
 * Multi-step dialog that builds a new backup set, fills in defaults and schedules for its type,
 * and stores it in the current configuration. Showing the dialog creates a fresh BackupSet. In
 * advanced mode it then opens on the name step; otherwise it goes straight to the source step. The
 * step field (1 name, 2 source, 3 schedule options, 4 encryption) drives goNext, goBack and
 * validateStep. Each page's panel is built lazily and cached, and goNext discards the source and
 * selection panels when the chosen type changes so they are rebuilt for the new type. Finishing
 * validates the current page, writes the set to the config file, hides the dialog and notifies the
 * FileEventListener2 listeners; in create mode, prepare builds and records a default set up front
 * instead.
 */
package com.ixdaria.obc;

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

public class BackupSetWizard extends OkCancelDialog {
  /**
   * Both icons are resolved through classCache, which loadClass fills on first use; the paths
   * start with a slash, so they are looked up from the classpath root rather than relative to this
   * package.
   */
  private static final Icon previousIcon =
      new ImageIcon(
          (BackupSetWizard.classCache == null
                  ? (classCache = loadClass("com.ixdaria.obc.BackupSetWizard"))
                  : BackupSetWizard.classCache)
              .getResource("/images/ico-b_leftarrow.png"));

  private static final Icon nextIcon =
      new ImageIcon(
          (BackupSetWizard.classCache == null
                  ? (classCache = loadClass("com.ixdaria.obc.BackupSetWizard"))
                  : BackupSetWizard.classCache)
              .getResource("/images/ico-b_rightarrow.png"));

  /**
   * Page panels are each built on first display and then reused; goNext resets sourcePanel and
   * selectionPanel to null when the backup set type changes.
   */
  protected DatabaseSettingsPanel bsetPanel = null;
  protected BackupSourcePanel sourcePanel = null;
  protected SchedulePanel optionsPanel = null;
  protected ScheduleOwner selectionPanel = null;
  protected BaseIconPanel configPanel = null;
  /**
   * The set being built. It is replaced by a new instance each time the dialog is shown. It is
   * null when ServerMode has no context, and then most steps skip their work.
   */
  protected BackupSet backupSet = null;
  /**
   * Holds the backup set type last applied in goNext, not a name; an empty or different value
   * triggers applyTypeSchedule and a panel reset.
   */
  protected String lastBsetName = "";

  /**
   * Current page: 1 name, 2 source, 3 schedule options, 4 encryption. After initialization it is
   * changed only by the show methods, so it tracks the page last displayed.
   */
  protected int step = 1;
  protected BackupSetListeners listeners = new BackupSetListeners();
  /**
   * Names already in use, checked by generateBsetName and validateName; the no-argument
   * constructor leaves it null.
   */
  protected ArrayList existingNames = null;
  /**
   * When true the cancel button is hidden, prepare creates and stores a set up front, and finish
   * skips the success message.
   */
  protected boolean createMode = false;

  protected IconButton3 prevButton = null;
  protected IconButton3 nextButton = null;

  JPanel contentPanel4 = new JPanel();
  JPanel buttonPanel2 = new JPanel();
  JPanel topPanel = new JPanel();
  BorderLayout topLayout = new BorderLayout();
  JLabel successLabel = new JLabel(UIRes.res.getMessage("BSET_CREATE_SUCCESS"));
  BorderLayout contentLayout4 = new BorderLayout();
  BorderLayout buttonLayout2 = new BorderLayout();

  /**
   * setNewButtons has to run before init, because setupSize inserts prevButton and nextButton into
   * the button panel and needs them already built.
   */
  protected BackupSetWizard() {
    setNewButtons();
    init();
  }

  public BackupSetWizard(Frame parentFrame, ArrayList existingNames) {
    super(parentFrame);
    setNewButtons();

    this.existingNames = existingNames;
    init();
  }

  public BackupSetWizard(Frame parentFrame, ArrayList existingNames, boolean createMode) {
    this(parentFrame, existingNames);
    setCreateMode(createMode);
  }

  public BackupSetWizard(Dialog parentDialog, ArrayList existingNames) {
    super(parentDialog);
    setNewButtons();

    this.existingNames = existingNames;
    init();
  }

  /**
   * Layout errors are printed and swallowed, so the constructor still returns a dialog even if
   * jbInit or setupSize fails part way.
   */
  private final void init() {
    try {
      jbInit();
      setupSize();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private final void jbInit() {
    setTitle(UIRes.res.getMessage("NEW_BSET_WIZARD"));

    topPanel.setLayout(topLayout);
    topPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    topPanel.setOpaque(false);
    contentPanel4.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    contentPanel4.setOpaque(false);
    contentPanel4.setLayout(contentLayout4);
    buttonPanel2.setLayout(buttonLayout2);
    buttonPanel2.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    buttonPanel2.setOpaque(false);
    topPanel.add(successLabel, BorderLayout.NORTH);
  }

  private final void setupSize() {
    int width = ContextHolder.isAdvancedMode() ? 500 : 400;
    int height = ContextHolder.isAdvancedMode() ? 360 : 300;

    dialogSize = new Dimension(width, height);

    JPanel buttonPanel = getButtonPanel();

    // Both buttons are inserted at index 0, so the previous button ends up first and next second,
    // ahead of existing buttons; for example, a panel holding [A, B] becomes [prev, next, A, B].
    buttonPanel.add(nextButton, 0);
    buttonPanel.add(prevButton, 0);
  }

  public final void addListener(FileEventListener2 l) {
    listeners.add(l);
  }

  public final void removeListener(FileEventListener2 l) {
    listeners.remove(l);
  }

  /**
   * Completes the wizard. validateStep first saves the current page's data; on any error the
   * message is shown, navigation is re-enabled and the dialog stays open.
   */
  protected final void finish() {
    try {
      validateStep();
    } catch (Exception e) {
      MessageBoxes.showError(this, e.getMessage());
      setNavEnabled(true);
      return;
    }

    // At step 4, saveConfigFile has already saved the encryption settings during validateStep.
    // Only finishing from an earlier page, which happens when the encryption step is skipped, adds
    // the set to the current config here.
    if (step != 4) {
      RemoteFileEntry configFile = ConfigFiles.getCurrentConfig();

      // With no current config file the set is not persisted, but the dialog still closes and
      // listeners are still told it was created.
      if (configFile != null) {
        ConfigUpdater.addBackupSet(configFile, backupSet);

        try {
          configFile.save();
        } catch (Exception e) {
          MessageBoxes.showError(this, e.getMessage());
          setNavEnabled(true);
          return;
        }
      }
    }

    // Hiding does not replace backupSet, because only setVisible(true) creates a new set, so
    // listeners receive the set that was just built.
    setVisible(false);
    listeners.fireBackupSetCreated(backupSet);

    if (!createMode) {
      MessageBoxes.showInfo(this, UIRes.res.getMessage("BSET_CREATE_SUCCESS"));
    }

    super.finish();
  }

  /**
   * In create mode, a default set is built and recorded before any page is used. With the
   * encryption step skipped, the set is added to the config. Otherwise only an encryption entry
   * keyed by the set's id is written, using the config's default key. A save failure shows an
   * error and returns without notifying listeners.
   */
  protected final void prepare() {
    if (createMode) {
      backupSet = createBackupSet(existingNames);
      setDefaults();

      RemoteFileEntry configFile = ServerMode.getContext().getConfigFile();

      if (configFile != null) {
        if (FeatureFlags.skipEncryptionStep()) {
          ConfigUpdater.addBackupSet(configFile, backupSet);
        } else {
          configFile.setEncryptionSettings(
              backupSet.getId(),
              new EncryptionSettings(
                  configFile.getDefaultEncryptionKey(), "AES", "ECB", "PKCS7Padding", 256));
        }

        try {
          configFile.save();
        } catch (Exception e) {
          MessageBoxes.showError(this, e.getMessage());
          super.prepare();
          return;
        }
      }

      listeners.fireBackupSetCreated(backupSet);
    }

    super.prepare();
  }

  /**
   * Outside advanced mode the name is built from the computer name and is not checked against
   * existingNames. In advanced mode the first free name wins; because the suffix is
   * pre-incremented, if base B is taken the next tries are "B (2)" and then "B (3)", never "B
   * (1)".
   */
  protected static final String generateBsetName(ArrayList existingNames) {
    if (!ContextHolder.isAdvancedMode()) {
      return UIRes.res.getMessage("BACKUP_SET_WITH_NAME", Platform.getComputerName());
    }

    String bsetName = UIRes.res.getMessage("NEW_BSET"), newName = bsetName;
    int suffix = 1;

    while (BackupSetUtils.containsBackupSetName(existingNames, newName)) {
      newName = bsetName + " (" + (++suffix) + ")";
    }

    return newName;
  }

  /**
   * Returns null when ServerMode has no context. The id is the current time in milliseconds as a
   * decimal string. Advanced mode leaves the type empty so it is chosen on the name step, while
   * the simple mode fixes it to FILE.
   */
  protected static final BackupSet createBackupSet(ArrayList existingNames) {
    BackupContext context = ServerMode.getContext();

    if (context == null) {
      return null;
    }

    BackupSet bset = new BackupSet(context);
    bset.setId(Long.toString(System.currentTimeMillis()));
    bset.setName(generateBsetName(existingNames));

    String bsType = "";

    if (!ContextHolder.isAdvancedMode()) {
      bsType = "FILE";
    }

    bset.setType(bsType);
    bset.setActive(true);
    bset.setInFileDelta(true);
    bset.setDeltaType("I");
    bset.setFollowLinks(false);
    bset.setRetentionType(1);
    bset.setRetentionDays(0);
    bset.setSkipOpenFiles(false);
    bset.setFilter(new BackupFilter());

    File tempDir = TempDirs.getDefaultTempDir();

    if (tempDir != null) {
      bset.setTempDir(tempDir.getPath());
    }

    bset.setUseTempDir(true);
    // 131072 bytes is 128 KiB; useTempDir is set to true even when no default temp dir was found
    // and tempDir stays unset.
    bset.setDeltaBlockSize(131072L);
    bset.setCompressionType("N");

    return bset;
  }

  /**
   * Advanced mode starts on the name page. The simple mode has no name page, so defaults are
   * applied and the source page comes first.
   */
  protected final void prepareStep() {
    if (ContextHolder.isAdvancedMode()) {
      showNameStep();
    } else {
      setDefaults();
      showSourcePanel();
    }
  }

  /**
   * Validates or commits the page being left, chosen by step: name uniqueness, a non-empty source
   * selection, schedule settings saved to the set, or encryption settings written to the config
   * file. A thrown exception keeps the user on the current page.
   */
  protected final void validateStep() throws Exception {
    switch (step) {
      case 1:
        validateName();
        break;

      case 2:
        validateSelection();
        break;

      case 3:
        showLocationStep();
        break;

      case 4:
        saveConfigFile();
        break;
    }
  }

  protected final synchronized void goNext() {
    // Navigation is disabled first so repeated clicks cannot start a second transition; the show
    // method each case calls re-enables it, and the error path does so directly.
    setNavEnabled(false);

    try {
      validateStep();
    } catch (Exception e) {
      MessageBoxes.showError(this, e.getMessage());
      setNavEnabled(true);
      return;
    }

    switch (step) {
      case 1:
        // On the first pass (lastBsetName empty) or after the type changed, type defaults are
        // applied and the source and selection panels are dropped so they are rebuilt. Coming back
        // with the same type keeps the user's edits.
        if ((backupSet != null)
            && (lastBsetName == null
                || "".equals(lastBsetName)
                || !lastBsetName.equals(backupSet.getType()))) {
          applyTypeSchedule();

          if (sourcePanel != null) {
            contentPanel4.remove(sourcePanel);
          }

          selectionPanel = null;
          sourcePanel = null;
          lastBsetName = backupSet.getType();
        }

        // System State has no source page, so it goes straight to step 3; goBack mirrors this by
        // returning from step 3 to the name page.
        if (backupSet != null && "System State".equals(backupSet.getType())) {
          showSelection();
        } else {
          showSourcePanel();
        }

        break;

      case 2:
        showSelection();
        break;

      case 3:
        showConfigStep();
        break;
    }
  }

  /**
   * Going back neither validates nor saves the page being left.
   */
  protected final synchronized void goBack() {
    setNavEnabled(false);

    switch (step) {
      case 2:
        showNameStep();
        break;

      case 3:
        if (backupSet != null && "System State".equals(backupSet.getType())) {
          showNameStep();
        } else {
          showSourcePanel();
        }
        break;

      case 4:
        showSelection();
        break;
    }
  }

  protected final void setNavEnabled(boolean b) {
    prevButton.setEnabled(b);
    nextButton.setEnabled(b);

    // Cancel is only touched while visible, so the hidden cancel button in create mode is never
    // re-enabled.
    if (cancelButton.isVisible()) {
      cancelButton.setEnabled(b);
    }
  }

  protected final void setCreateMode(boolean b) {
    createMode = b;
    cancelButton.setVisible(!b);
  }

  /**
   * Every show builds a new BackupSet and resets to the first page.
   */
  public final void setVisible(boolean b) {
    if (b) {
      backupSet = createBackupSet(existingNames);
      prepareStep();
    }

    super.setVisible(b);
  }

  /**
   * Returns quietly when the name panel was never built, as in the simple mode. The panel's
   * settings are saved before the set's name is compared with existingNames, and a name already in
   * use fails with BSET_NAME_INUSE.
   */
  protected final void validateName() throws Exception {
    if (bsetPanel == null) {
      return;
    }

    if (backupSet == null) {
      throw new Exception("bSet == null");
    }

    bsetPanel.saveSettings();

    if (BackupSetUtils.containsBackupSetName(existingNames, backupSet.getName())) {
      throw new Exception(UIRes.res.getMessage("BSET_NAME_INUSE"));
    }
  }

  protected final void showNameStep() {
    // The name panel is created once and loaded from the backupSet present at that moment; later
    // calls only redisplay it.
    if (bsetPanel == null) {
      bsetPanel = new DatabaseSettingsPanel(true);
      bsetPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
      bsetPanel.setAdvancedVisible(false);
      bsetPanel.loadBackupSet(backupSet);
    }

    showPanel(bsetPanel, BorderLayout.NORTH);
    prevButton.setVisible(false);
    nextButton.setVisible(true);
    okButton.setVisible(false);

    step = 1;
    setNavEnabled(true);
  }

  /**
   * Serves as step 3's validation. Advanced mode saves the ScheduleOwner panel and the simple mode
   * applies the SchedulePanel; either does nothing if its panel was never shown.
   */
  protected final void showLocationStep() {
    if (ContextHolder.isAdvancedMode()) {
      showFileOptions();
    } else {
      showAltOptions();
    }
  }

  protected final void showAltOptions() {
    if (optionsPanel == null) {
      return;
    }

    optionsPanel.applySettings();
  }

  protected final void showFileOptions() {
    if (selectionPanel == null) {
      return;
    }

    selectionPanel.saveSettings();
  }

  protected final void showSelection() {
    JPanel inner;

    if (ContextHolder.isAdvancedMode()) {
      inner = getSelectionPanel();
    } else {
      inner = getOptionsPanel();
    }

    showCenterPanel(inner);

    // When the encryption step is skipped by feature flag, OK replaces Next so the wizard ends at
    // step 3, and finish then adds the set to the config itself.
    boolean isAltMode = FeatureFlags.skipEncryptionStep();
    prevButton.setVisible(true);
    nextButton.setVisible(!isAltMode);
    okButton.setVisible(isAltMode);

    step = 3;
    setNavEnabled(true);
  }

  protected final JPanel getOptionsPanel() {
    if (optionsPanel == null) {
      optionsPanel = new SchedulePanel();
      optionsPanel.setBackupSet(backupSet);
      optionsPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    }

    return optionsPanel;
  }

  protected final JPanel getSelectionPanel() {
    if (selectionPanel == null) {
      selectionPanel = new ScheduleOwner();
      selectionPanel.loadBackupSet(backupSet);
      selectionPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    }

    return selectionPanel;
  }

  /**
   * Only an empty selection fails. The message key depends on the type: Exchange Server, SQL
   * Server and MySQL share one, MAPI mail and Oracle each have their own, and FILE or any other
   * type keeps the generic files-and-folders text.
   */
  protected final void validateSelection() throws Exception {
    if (sourcePanel == null) {
      return;
    }

    if (sourcePanel.isEmptySelection()) {
      String message = UIRes.res.getMessage("PLEASE_SELECT_FILES_DIRS_TO_BACKUP");

      if (backupSet != null) {
        String bsType = backupSet.getType();

        if (!"FILE".equals(bsType)) {
          if ("Microsoft Exchange Server".equals(bsType)
              || "Microsoft SQL Server".equals(bsType)
              || "MySQL".equals(bsType)) {
            message = UIRes.res.getMessage("SELECT_DATABASE_MSG");
          } else if ("Microsoft Exchange Mail (MAPI)".equals(bsType)) {
            message = UIRes.res.getMessage("SELECT_EMAIL_MSG");
          } else if ("Oracle Database Server".equals(bsType)) {
            message = UIRes.res.getMessage("SELECT_TABLESPACE_MSG");
          }
        }
      }

      throw new Exception(message);
    }
  }

  /**
   * A null set counts as FILE, and unknown types fall back to setDefaults. Given a set, each
   * branch replaces both the daily and the weekly schedule lists.
   */
  protected final void applyTypeSchedule() {
    String bsType = backupSet != null ? backupSet.getType() : "FILE";

    if ("FILE".equals(bsType)) {
      setDefaults();
    } else {
      if ("Lotus Domino".equals(bsType)) {
        applyDominoSchedule();
      } else if ("Lotus Notes".equals(bsType)) {
        applyNotesSchedule();
      } else if ("Microsoft Exchange Server".equals(bsType)) {
        applyExchangeSchedule();
      } else if ("Microsoft Exchange Mail".equals(bsType)
          || "Microsoft Exchange Mail (MAPI)".equals(bsType)) {
        applyMailSchedule();
      } else if ("Microsoft SQL Server".equals(bsType)) {
        applySqlSchedule();
      } else if ("MySQL".equals(bsType)) {
        applyMySqlSchedule();
      } else if ("Oracle Database Server".equals(bsType)) {
        applyOracleSchedule();
      } else if ("System State".equals(bsType)) {
        applySystemStateSchedule();
      } else if ("ShadowProtect Bare Metal".equals(bsType)) {
        applyShadowProtectSchedule();
      } else if ("Microsoft Windows System Backup".equals(bsType)) {
        applyWindowsBackupSchedule();
      } else {
        setDefaults();
      }
    }
  }

  /**
   * Clears the selection and picks one starting folder. That is the Documents folder if found: on
   * Windows, the Shell Folders Personal registry value passed through CovertEnvPathToFilePath; on
   * macOS, Documents under the home directory. Failing that it uses the user home, and otherwise
   * adds nothing.
   */
  protected final void setDefaults() {
    if (backupSet == null) {
      return;
    }

    backupSet.clearSelectedPaths();
    backupSet.setSystemState(false);

    String docs = null;
    String userDir = System.getProperty("user.home");

    // A blank home path, or one that does not exist on disk, is treated as no home at all.
    if (userDir == null || "".equals(userDir) || !(new File(userDir)).exists()) {
      userDir = null;
    }

    if (LicenseFlags.isWindows) {
      WindowsUtil winUtil = Platform.getWindowsUtil();

      if (winUtil != null) {
        docs =
            winUtil.getRegistryString(
                "HKEY_CURRENT_USER\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\\Personal");
      }

      // winUtil is non-null whenever docs is non-empty here, because docs is only assigned inside
      // the winUtil null check.
      if (docs != null && !"".equals(docs)) {
        docs = winUtil.CovertEnvPathToFilePath(docs);
      }
    } else if (LicenseFlags.isMac && userDir != null) {
      File docsDir = new File(userDir, "Documents");

      if (docsDir.exists()) {
        docs = docsDir.getPath();
      }
    }

    if (docs != null && !"".equals(docs)) {
      backupSet.addSelectedPath(docs);
    } else if (userDir != null) {
      backupSet.addSelectedPath(userDir);
    }

    // Advanced mode gets one daily plan and no weekly plans. The simple mode gets no daily plans
    // and one weekly plan named after the computer, with all seven day flags set.
    if (ContextHolder.isAdvancedMode()) {
      ArrayList defaultPlans = new ArrayList(1);
      DailySchedule plan = new DailySchedule("Backup Schedule", "21", "0", "-1");

      defaultPlans.add(plan);
      backupSet.setDailySchedules(defaultPlans);
      backupSet.setWeeklySchedules(new ArrayList(0));
    } else {
      backupSet.setDailySchedules(new ArrayList(0));

      ArrayList altPlans = new ArrayList(2);
      String defaultSchedule =
          UIRes.res.getMessage("BACKUP_SCHEDULE_WITH_NAME", Platform.getComputerName());

      altPlans.add(
          new WeeklySchedule2(
              defaultSchedule,
              true,
              true,
              true,
              true,
              true,
              true,
              true,
              "21",
              "0",
              "-1"));

      backupSet.setWeeklySchedules(altPlans);
    }
  }

  protected final void applyDominoSchedule() {
    if (backupSet == null) {
      return;
    }

    // Lotus lookup errors are ignored and the schedules below are still set. The selection is left
    // as it was if the failure comes before clearSelectedPaths, or left empty if addDataDir fails.
    try {
      String backend = backupSet.getAppHome();
      LotusBackupManager lbmgr =
          LotusBackupManager.getDominoManager(
              backend, ServerMode.getContext().getHomeDir().getCanonicalPath());

      backupSet.clearSelectedPaths();
      backupSet.addDataDir(lbmgr.getDataDir());
    } catch (Throwable e) {
    }

    backupSet.setDailySchedules(new ArrayList(0));

    ArrayList altPlans = new ArrayList(2);
    // The two plans take timestamp and timestamp + 1 as ids, so plans created in the same call do
    // not collide. The DATABASE plan sets only the sixth day flag, and the LOG plan sets the
    // second through fifth.
    long timestamp = System.currentTimeMillis();

    altPlans.add(
        new WeeklySchedule2(
            Long.toString(timestamp),
            "Database Backup Schedule",
            false,
            false,
            false,
            false,
            false,
            true,
            false,
            "21",
            "0",
            "-1",
            "DATABASE"));

    altPlans.add(
        new WeeklySchedule2(
            Long.toString(timestamp + 1),
            "Transaction log Backup Schedule",
            false,
            true,
            true,
            true,
            true,
            false,
            false,
            "21",
            "0",
            "-1",
            "LOG"));

    backupSet.setWeeklySchedules(altPlans);
  }

  protected final void applyNotesSchedule() {
    if (backupSet == null) {
      return;
    }

    // Follows the same ignored-failure rule as Domino, but a single daily DATABASE plan replaces
    // all weekly plans.
    try {
      LotusBackupManager lbmgr =
          LotusBackupManager.getNotesManager(
              backupSet.getAppHome(), ServerMode.getContext().getHomeDir().getCanonicalPath());
      backupSet.clearSelectedPaths();
      backupSet.addDataDir(lbmgr.getDataDir());
    } catch (Throwable e) {
    }

    ArrayList defaultPlans = new ArrayList(1);
    DailySchedule plan = new DailySchedule("Database Backup Schedule", "21", "0", "-1", "DATABASE");

    defaultPlans.add(plan);
    backupSet.setDailySchedules(defaultPlans);
    backupSet.setWeeklySchedules(new ArrayList(0));
  }

  protected final void applyExchangeSchedule() {
    if (backupSet == null) {
      return;
    }

    backupSet.clearSelectedPaths();
    backupSet.setSystemState(false);
    backupSet.setDailySchedules(new ArrayList(0));

    long timestamp = System.currentTimeMillis();
    ArrayList altPlans = new ArrayList(2);

    altPlans.add(
        new WeeklySchedule2(
            Long.toString(timestamp),
            "Database Backup Schedule",
            false,
            false,
            false,
            false,
            false,
            true,
            false,
            "21",
            "0",
            "-1",
            "DATABASE"));

    String backupMode = "14".equals(backupSet.getAppVersion()) ? "LOG" : "LOG";

    // no log schedule for version "14"
    if (!"14".equals(backupSet.getAppVersion())) {
      altPlans.add(
          new WeeklySchedule2(
              Long.toString(timestamp + 1),
              "Log File Backup Schedule",
              false,
              true,
              true,
              true,
              true,
              false,
              false,
              "21",
              "0",
              "-1",
              backupMode));
    }

    backupSet.setWeeklySchedules(altPlans);
  }

  protected final void applyMailSchedule() {
    if (backupSet == null) {
      return;
    }

    backupSet.clearSelectedPaths();
    backupSet.setSystemState(false);

    ArrayList defaultPlans = new ArrayList(1);
    DailySchedule plan = new DailySchedule("Backup Schedule", "21", "0", "-1");

    defaultPlans.add(plan);
    backupSet.setDailySchedules(defaultPlans);
    backupSet.setWeeklySchedules(new ArrayList(0));
  }

  protected final void applySqlSchedule() {
    if (backupSet == null) {
      return;
    }

    backupSet.clearSelectedPaths();
    backupSet.setSystemState(false);
    backupSet.setDailySchedules(new ArrayList(0));

    long timestamp = System.currentTimeMillis();
    ArrayList altPlans = new ArrayList(2);

    // The log plan is listed first but takes the later id, timestamp + 1; Oracle below gives its
    // log plan the earlier id instead.
    altPlans.add(
        new WeeklySchedule2(
            Long.toString(timestamp + 1),
            "Transaction Log Backup Schedule",
            false,
            true,
            true,
            true,
            true,
            false,
            false,
            "21",
            "0",
            "-1",
            "LOG"));

    altPlans.add(
        new WeeklySchedule2(
            Long.toString(timestamp),
            "Database - Complete Backup Schedule",
            false,
            false,
            false,
            false,
            false,
            true,
            false,
            "21",
            "0",
            "-1",
            "DATABASE"));
    backupSet.setWeeklySchedules(altPlans);
  }

  protected final void applyMySqlSchedule() {
    if (backupSet == null) {
      return;
    }

    backupSet.clearSelectedPaths();
    backupSet.setSystemState(false);
    backupSet.setDailySchedules(new ArrayList(0));

    ArrayList altPlans = new ArrayList(1);
    // A single weekly DATABASE plan on the sixth day flag only, built with the constructor that
    // takes no id.
    WeeklySchedule2 plan =
        new WeeklySchedule2(
            "Backup Schedule",
            false,
            false,
            false,
            false,
            false,
            true,
            false,
            "21",
            "0",
            "-1",
            "DATABASE");

    altPlans.add(plan);
    backupSet.setWeeklySchedules(altPlans);
  }

  protected final void applyOracleSchedule() {
    if (backupSet == null) {
      return;
    }

    backupSet.clearSelectedPaths();
    backupSet.setSystemState(false);
    backupSet.setDailySchedules(new ArrayList(0));

    long timestamp = System.currentTimeMillis();
    ArrayList altPlans = new ArrayList(2);

    altPlans.add(
        new WeeklySchedule2(
            Long.toString(timestamp),
            "Archived Redo Log Backup Schedule",
            false,
            true,
            true,
            true,
            true,
            false,
            false,
            "21",
            "0",
            "-1",
            "LOG"));

    altPlans.add(
        new WeeklySchedule2(
            Long.toString(timestamp + 1),
            "Tablespace Backup Schedule",
            false,
            false,
            false,
            false,
            false,
            true,
            false,
            "21",
            "0",
            "-1",
            "DATABASE"));
    backupSet.setWeeklySchedules(altPlans);
  }

  protected final void applySystemStateSchedule() {
    if (backupSet == null) {
      return;
    }

    backupSet.clearSelectedPaths();
    // Marks the set as system state and turns shadow copy off. On a Windows server, desktop or
    // home server license, the temp dir is pointed at findBackupDrive.
    backupSet.setSystemState(true);
    backupSet.setDailySchedules(new ArrayList(0));

    ArrayList altPlans = new ArrayList(1);

    altPlans.add(
        new WeeklySchedule2(
            "Backup Schedule",
            false,
            false,
            false,
            false,
            false,
            true,
            false,
            "21",
            "0",
            "-1"));

    backupSet.setWeeklySchedules(altPlans);
    backupSet.setUseShadowCopy(false);

    if (LicenseFlags.isWindowsServer
        || LicenseFlags.isWindowsDesktop
        || LicenseFlags.isWindowsHomeServer) {
      backupSet.setTempDir(findBackupDrive());
    }
  }

  protected final void applyShadowProtectSchedule() {
    if (backupSet == null) {
      return;
    }

    backupSet.clearSelectedPaths();
    backupSet.setSystemState(false);
    backupSet.setDailySchedules(new ArrayList(0));

    ArrayList defaultPlans = new ArrayList(1);
    DailySchedule plan =
        new DailySchedule("Backup Schedule", "21", "0", "-1", "DIFFERENTIAL");

    defaultPlans.add(plan);
    backupSet.setDailySchedules(defaultPlans);
    backupSet.setWeeklySchedules(new ArrayList(0));
  }

  protected final void applyWindowsBackupSchedule() {
    if (backupSet == null) {
      return;
    } else {
      backupSet.clearSelectedPaths();
      backupSet.setSystemState(false);
    }

    // On Windows Server the C:\ root is added as data. The empty daily list set next is replaced
    // straight away by one daily plan, and the temp dir is always moved to findBackupDrive.
    if (LicenseFlags.isWindowsServer) {
      backupSet.addDataDir("C:\\");
    }

    backupSet.setDailySchedules(new ArrayList(0));

    ArrayList defaultPlans = new ArrayList(1);

    defaultPlans.add(new DailySchedule("Backup Schedule", "21", "0", "-1"));
    backupSet.setDailySchedules(defaultPlans);
    backupSet.setWeeklySchedules(new ArrayList(0));
    backupSet.setTempDir(findBackupDrive());
  }

  // first drive other than C:\ whose type is 3, 6 or 4; C:\ if none
  protected static final String findBackupDrive() {
    String destRoot = "C:\\";
    File[] flist = FileTreeExplorer.getDriveRoots();

    // Roots are checked in the order getDriveRoots returns them and the first match wins; an empty
    // array leaves the C:\ default.
    for (int i = 0; i < flist.length; i++) {
      String path = flist[i].getPath();

      if ("C:\\".equals(path)) {
        continue;
      }

      int type = DriveUtil.getDriveType(path);

      if (type == 3 || type == 6 || type == 4) {

        destRoot = path;
        break;
      }
    }

    return destRoot;
  }

  protected final void showSourcePanel() {
    // The source panel is created once per type, since goNext nulls it on a type change. FILE sets
    // place it in NORTH so it keeps its preferred height; other types use CENTER so it fills the
    // space.
    if (sourcePanel == null) {
      sourcePanel = BackupSourcePanel.createSourcePanel(this, backupSet);
      sourcePanel.setBackupSet(backupSet);

      if (backupSet == null || "FILE".equals(backupSet.getType())) {
        contentPanel4.add(sourcePanel, BorderLayout.NORTH);
      } else {
        contentPanel4.add(sourcePanel, BorderLayout.CENTER);
      }

      if (backupSet != null && "FILE".equals(backupSet.getType())) {
      }
    } else if (backupSet != null) {
      // A cached panel is refreshed only when the set has no selected paths, so an existing
      // selection is not reset.
      ArrayList incl = backupSet.getSelectedPaths();

      if (incl == null || incl.size() <= 0) {
        sourcePanel.refreshSelection();
      }
    }

    showCenterPanel(contentPanel4);
    // Previous shows only in advanced mode, because the simple mode starts on this page.
    prevButton.setVisible(ContextHolder.isAdvancedMode());
    nextButton.setVisible(true);
    okButton.setVisible(false);

    step = 2;
    setNavEnabled(true);
  }

  /**
   * Step 4 validation: the encryption panel's content is stored under the set's id and the config
   * is saved. A missing context or config file throws CONFIG_FILE_NOT_FOUND, which keeps the user
   * on the page; nothing happens if the panel was never built.
   */
  protected final void saveConfigFile() throws Exception {
    if (configPanel == null) {
      return;
    }

    BackupContext context = ServerMode.getContext();
    RemoteFileEntry configFile = context != null ? context.getConfigFile() : null;

    if (configFile == null) {
      throw new Exception(UIRes.res.getMessage("CONFIG_FILE_NOT_FOUND"));
    }

    EncryptionSettings setup = configPanel.buildContent();

    configFile.setEncryptionSettings(backupSet.getId(), setup);
    configFile.save();
  }

  protected final void showConfigStep() {
    // Advanced mode uses EncryptionPanel and the simple mode EncryptionPanel2. The panel is built
    // once and reused on later visits, and OK replaces Next since this is the last page.
    if (configPanel == null) {
      if (ContextHolder.isAdvancedMode()) {
        configPanel = new EncryptionPanel();
      } else {
        configPanel = new EncryptionPanel2();
      }

      configPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
    }

    showPanel(configPanel, BorderLayout.NORTH);
    prevButton.setVisible(true);
    nextButton.setVisible(false);
    okButton.setVisible(true);

    step = 4;
    setNavEnabled(true);
  }

  /**
   * Replaces everything in the dialog's center panel with the given panel. Null constraints
   * default to CENTER, and nothing happens if the dialog has no center panel.
   */
  protected final void showPanel(JPanel panel, Object constraints) {
    JPanel centerPanel = getCenterPanel();

    if (centerPanel == null) {
      return;
    }

    if (constraints == null) {
      constraints = BorderLayout.CENTER;
    }

    centerPanel.removeAll();
    centerPanel.add(panel, constraints);
    centerPanel.updateUI();
  }

  protected final void showCenterPanel(JPanel panel) {
    showPanel(panel, BorderLayout.CENTER);
  }

  static Class classCache;

  /**
   * Converts a missing class into NoClassDefFoundError so the static icon initializers can call it
   * without handling a checked exception.
   */
  static final Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private final void setNewButtons() {
    prevButton = new MouseActionButton(this, previousIcon, UIRes.res.getMessage("PREVIOUS"));
    nextButton = new ToolbarAction(this, UIRes.res.getMessage("NEXT"), nextIcon);
  }
}
