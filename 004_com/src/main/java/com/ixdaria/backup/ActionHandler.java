/*
 * Static entry points behind UI actions: saving settings, showing message dialogs, checking a
 * Windows account, and launching backup, restore and decrypt jobs. runBackup, runBackupWithSpool
 * and startRestore each fetch the current ObcConfig from ClientContext and save settings before
 * building any task; startDecrypt skips the save. Each launcher takes a timestamp from
 * BackupTask.currentTimestamp, hands it to the job, starts the job on a new thread and returns
 * that timestamp at once without waiting. In the spooled path, a spool task and an upload task are
 * wrapped together in a ChainedTask, with a CompletionCondition that is also registered as a
 * listener on the backup set event.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.MessageDialog;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SystemStateExpt;
import com.ixdaria.afc.util.UtilException;
import com.ixdaria.afc.util.WindowsUtil;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.io.IOException;
import java.sql.SQLException;

import javax.swing.JFrame;

import lombok.SneakyThrows;

public class ActionHandler {

  /**
   * Saves the user profile first, then copies the current language into the configuration store
   * and saves it. Because the profile is saved before the null checks, a missing config or store
   * throws NullPointerException only after the profile has already been written.
   */
  public final static void saveSettings() throws IOException {
    // Save profile options

    UserProfileHandler.saveCurrentProfile();

    ObcConfig info = ClientContext.getCurrent();
    if (info == null) {
      throw new NullPointerException(
          "[UI][ActionHandler][saveSettings] ProjectInfo = null");
    }

    ConfigurationFile configStore = info.getConfigStore();
    if (configStore == null) {
      throw new NullPointerException(
          "[UI][ActionHandler][saveSettings] ConfigurationFile = null");
    }

    // The language is set on the store just before save(), so the written file holds the language
    // current at this call.
    configStore.setLanguage(Preferences.getLanguage());
    configStore.save();

  }

  /**
   * Chooses the MessageDialog constructor by the runtime type of parent. A null parent, or any
   * Container that is neither a Dialog nor a Frame, goes to the last branch.
   */
  public final static void showDialog(Container parent, String message, int type) {
    if (parent instanceof Dialog) {
      new MessageDialog((Dialog) parent, message, type).setVisible(true);
    }
    else if (parent instanceof Frame) {
      new MessageDialog((Frame) parent, message, type).setVisible(true);
    }
    else {
      // In this case of the "parent-container" is not a subclass of Dialog or Frame, it will
      // generate an "parentless" JFrame.

      JFrame parentless = new JFrame();
      // A temporary JFrame stands in as owner when no usable Dialog or Frame parent exists.
      new MessageDialog(parentless, message, type).setVisible(true);
      // The temporary frame is disposed as soon as setVisible returns.
      parentless.dispose();
    }
  }

  /**
   * Passes dialog type 0 to showDialog; showErrorDialog below differs only in passing 1.
   */
  public final static void showInfoDialog(Container parent, String message) {
    ActionHandler.showDialog(parent, message, 0);
  }

  public final static void showErrorDialog(Container parent, String message) {
    ActionHandler.showDialog(parent, message, 1);
  }

  @SneakyThrows
  public final static void validateWindowsUser(String domain, String username, String password) {

    if (!PlatformFlags.windowsPlatform) return;
    if (PlatformFlags.skipUserValidation) return;

    WindowsUtil windowsUtil = FontDefaults.getWindowsUtil();
    // A missing WindowsUtil is reported as a failure rather than treated as a pass.
    if (windowsUtil == null) {
      throw new Exception("windowsUtil == null");
    }
    try {
      // Only AccountRestrictionException is translated below. Any other exception from
      // validateUser propagates unchanged.
      windowsUtil.validateUser(domain, username, password);
    }
    catch (UtilException.AccountRestrictionException are) {
      // The restriction exception is replaced by a plain Exception carrying the localized message;
      // the original exception is not attached as its cause.
      throw new Exception(
          Messages.bundle.getMessage("ERROR_ACCOUNT_RESTRICTION_MSG"));
    }

  }

  /**
   * Picks a task class by matching the backup set type string, runs the task on a new thread and
   * returns the timestamp shared with that task. A null backupSet fails at getSessionId, which
   * runs after the settings have already been saved.
   */
  public final static String runBackup(BackupSet backupSet, BackupSetEvent event,
      String encryptingKey, String loginPassword) throws LotusExpt, MSExMessageExpt,
  MSExchangeExpt, SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary,
  SystemStateExpt.SystemStateNotAvailable, ShadowProtectException, Win2008OnlyException,
  IOException, SQLException {

    ObcConfig info = ClientContext.getCurrent();
    if (info == null) {
      throw new NullPointerException(
          "[UI][ActionHandler][startBackup(BackupSet, BackupSetEvent, String, String)] ProjectInfo = null");
    }
    // Settings are written before any task is created, so a failure later in this method still
    // leaves them saved.
    saveSettings();

    // The session id is passed to every task constructor as its data source argument.
    String backupDataSource = backupSet.getSessionId();
    // The same timestamp string is passed to the task and returned to the caller.
    String timestamp = BackupTask.currentTimestamp();
    String backupSetName = backupSet.getType();

    BackupTask backupTask = null;

    // Matching uses exact, case-sensitive equals on literal strings, so a null or unrecognised
    // type is not an error. It falls through to the final else.
    if ("Lotus Domino".equals(backupSetName)) {
      backupTask = new DominoBackupCommand(info, backupDataSource, timestamp,
          encryptingKey, loginPassword, event);
    }
    else if ("Lotus Notes".equals(backupSetName)) {
      backupTask = new NotesBackupCommand(info, backupDataSource, timestamp,
          encryptingKey, loginPassword, event);
    }
    else if ("Microsoft Exchange Mail (MAPI)".equals(backupSetName)) {
      backupTask = new MapiBackupCommand(info, backupDataSource, timestamp, encryptingKey,
          loginPassword, event);
    }
    else if ("Microsoft Exchange Server".equals(backupSetName)) {
      backupTask = new ExchangeBackupCommand(info, backupDataSource, timestamp, encryptingKey,
          loginPassword, event);
    }
    else if ("Microsoft SQL Server".equals(backupSetName)) {
      backupTask = new SqlServerBackupCommand(info, backupDataSource, timestamp, encryptingKey,
          loginPassword, event);
    }
    else if ("MySQL".equals(backupSetName)) {
      backupTask = new BackupSession(info, backupDataSource, timestamp,
          encryptingKey, loginPassword, event);
    }
    else if ("Oracle Database Server".equals(backupSetName)) {
      backupTask = new OracleBackupCommand(info, backupDataSource, timestamp, encryptingKey,
          loginPassword, event);
    }
    else if ("System State".equals(backupSetName)) {
      backupTask = new SystemStateBackupCommand(info, backupDataSource, timestamp,
          encryptingKey, loginPassword, event);
    }
    else if ("ShadowProtect Bare Metal".equals(backupSetName)) {
      // The ShadowProtect type builds a LocalBackupTask in this method.
      backupTask = new LocalBackupTask(info, backupDataSource, timestamp, encryptingKey,
          loginPassword, event);
    }
    else if ("Microsoft Windows System Backup".equals(backupSetName)) {
      backupTask = new WindowsSystemBackupCommand(info, backupDataSource, timestamp, encryptingKey,
          loginPassword, event);
    }
    else {
      // Unmatched types get FileBackupCommand, the only constructor here that does not receive
      // encryptingKey.
      backupTask = new FileBackupCommand(info, backupDataSource, timestamp, loginPassword,
          event);
    }
    // The method returns right after start without joining the thread. Exceptions raised while the
    // task runs stay on that thread and do not reach this caller.
    Thread t = new Thread(backupTask);
    t.start();

    return timestamp;
  }

  /**
   * Spooled variant: most types get a spool task and an upload task, both given destName, chained
   * on one thread. Unlike runBackup, a null backupSet or event is rejected before the settings are
   * saved.
   */
  public final static String runBackupWithSpool(BackupSet backupSet, BackupSetEvent event,
      String destName, String loginPassword) throws LotusExpt, MSExMessageExpt,
  MSExchangeExpt, SQLServerExpt.SQLServerNotInstalled, SQLServerExpt.UnableToLoadLibrary,
  SystemStateExpt.SystemStateNotAvailable, ShadowProtectException, Win2008OnlyException,
  IOException, SQLException {

    if (backupSet == null) {
      throw new NullPointerException(
          "[UI][ActionHandler][startBackup(BackupSet, BackupSetEvent, String, String)] BackupSet = null");
    }
    if (event == null) {
      throw new NullPointerException(
          "[UI][ActionHandler][startBackup(BackupSet, BackupSetEvent, String, String)] BackupSetEvent = null");
    }
    ObcConfig info = ClientContext.getCurrent();
    if (info == null) {
      throw new NullPointerException(
          "[UI][ActionHandler][startBackup(BackupSet, BackupSetEvent, String, String)] ProjectInfo = null");
    }
    saveSettings();

    String backupDataSource = backupSet.getSessionId();
    String timestamp = BackupTask.currentTimestamp();
    String backupSetName = backupSet.getType();
    // A fresh CompletionCondition is created for each call, so each run has its own.
    CompletionCondition condition = new CompletionCondition();

    // The ShadowProtect path is validated before the condition is registered and before any thread
    // starts. An invalid path throws ShadowProtectException with the offending path in its
    // message.
    if ("ShadowProtect Bare Metal".equals(backupSetName)) {
      String sourcePath = backupSet.getDataPath();
      if (!ShadowProtectImage.isValidPath(sourcePath)) {
        throw new ShadowProtectException(
            Messages.bundle.formatMessage("INVALID_SHADOW_PROTECT_PATH", sourcePath));
      }
    }

    // Attach the condition to the event object to indicate when the backup completes.
    event.addListener(condition);

    // The condition has already been added to the event for every type. The MAPI branch and the
    // final else, however, start a single upload task and never pass the condition to a
    // ChainedTask.
    if ("Lotus Domino".equals(backupSetName)) {
      BackupTask backupTask = new DominoSpoolCommand(info, backupDataSource, timestamp, destName, event);
      BackupTask uploadCommand = new DominoUploadCommand(info, backupDataSource, timestamp,
          destName, event, loginPassword);
      startSpoolUploadCommand(backupTask, uploadCommand, condition);
    }
    else if ("Lotus Notes".equals(backupSetName)) {
      BackupTask backupTask = new LotusBackupTask(info, backupDataSource, timestamp, destName,
          event);
      BackupTask uploadCommand = new LotusNotesBackupTask(info, backupDataSource, timestamp,
          destName, event, loginPassword);
      startSpoolUploadCommand(backupTask, uploadCommand, condition);
    }
    else if ("Microsoft Exchange Mail (MAPI)".equals(backupSetName)) {
      // The MAPI upload task takes neither destName nor loginPassword.
      BackupTask uploadCommand = new MapiUploadCommand(info, backupDataSource, timestamp,
          event);
      startUploadCommand(uploadCommand);
    }
    else if ("Microsoft Exchange Server".equals(backupSetName)) {
      BackupTask backupTask = new ExchangeSpoolCommand(info, backupDataSource, timestamp,
          destName, event);
      BackupTask uploadCommand = new BackupJobController(info, backupDataSource,
          timestamp, destName, event, loginPassword);
      startSpoolUploadCommand(backupTask, uploadCommand, condition);
    }
    else if ("Microsoft SQL Server".equals(backupSetName)) {
      BackupTask backupTask = new SqlServerSpoolCommand(info, backupDataSource, timestamp, destName,
          event);
      BackupTask uploadCommand = new MssqlUploadCmd(info, backupDataSource, timestamp,
          destName, event, loginPassword);
      startSpoolUploadCommand(backupTask, uploadCommand, condition);
    }
    else if ("MySQL".equals(backupSetName)) {
      BackupTask backupTask = new BackupJobRunner(info, backupDataSource, timestamp, destName,
          event);
      BackupTask uploadCommand = new MySqlUploadCommand(info, backupDataSource, timestamp, destName,
          event, loginPassword);
      startSpoolUploadCommand(backupTask, uploadCommand, condition);
    }
    else if ("Oracle Database Server".equals(backupSetName)) {
      BackupTask backupTask = new BackupSetJob(info, backupDataSource, timestamp,
          destName, event);
      BackupTask uploadCommand = new OracleBackupTask(info, backupDataSource, timestamp,
          destName, event, loginPassword);
      startSpoolUploadCommand(backupTask, uploadCommand, condition);
    }
    else if ("System State".equals(backupSetName)) {
      BackupTask backupTask = new BackupJob(info, backupDataSource, timestamp, destName,
          event);
      BackupTask uploadCommand = new SystemStateUploadCommand(info, backupDataSource, timestamp,
          destName, event, loginPassword);
      startSpoolUploadCommand(backupTask, uploadCommand, condition);
    }
    else if ("ShadowProtect Bare Metal".equals(backupSetName)) {
      BackupTask backupTask = new ShadowProtectSpoolCommand(info, backupDataSource,
          timestamp, destName, event);
      BackupTask uploadTask = new ShadowProtectBackupJob(info, backupDataSource,
          timestamp, destName, event, loginPassword);
      startSpoolUploadCommand(backupTask, uploadTask, condition);
    }
    else if ("Microsoft Windows System Backup".equals(backupSetName)) {
      BackupTask backupTask = new BackupTaskRunner(info, backupDataSource, timestamp, destName,
          event);
      BackupTask uploadCommand = new WindowsSystemUploadCommand(info,
          backupDataSource, timestamp, destName, event, loginPassword);
      startSpoolUploadCommand(backupTask, uploadCommand, condition);
    }
    else {
      /* Other backup set types upload directly without spooling */
      BackupTask uploadCommand = new GenericUploadCommand(info, backupDataSource,
          timestamp, event, loginPassword);
      // The generic upload task receives loginPassword but no destName, and runs on its own
      // thread.
      startUploadCommand(uploadCommand);
    }
    return timestamp;
  }

  /**
   * Rejects a null task before creating the thread.
   */
  private final static void startUploadCommand(BackupTask uploadCommand) {
    if (uploadCommand == null) {
      throw new NullPointerException(
          "[UI][ActionHandler][startBackup(Command)] uploadCommand = null");
    }

    Thread t = new Thread(uploadCommand);
    t.start();
  }

  /**
   * Both tasks must be non-null, or NullPointerException is thrown before any thread is created.
   * The spool task, the condition and the upload task are passed to ChainedTask in that order, and
   * the chain runs on one new thread.
   */
  private final static void startSpoolUploadCommand(BackupTask spoolCommand,
      BackupTask uploadCommand, CompletionCondition condition) {
    if (spoolCommand == null) {
      throw new NullPointerException(
          "[UI][ActionHandler][startBackup(Command, Command)] spoolCommand = null");
    }
    if (uploadCommand == null) {
      throw new NullPointerException(
          "[UI][ActionHandler][startBackup(Command, Command)] uploadCommand = null");
    }

    Thread t = new Thread(new ChainedTask(spoolCommand, condition, uploadCommand));
    t.start();
  }

  /**
   * Starts a restore operation.
   *
   * @return The timestamp for the restore.
   * @throws IOException
   *     Thrown when the settings cannot be saved.
   */
  public final static String startRestore(RestoreSet restoreSet, String decryptKey,
      RestoreEvent event, JEncryptingKeyRequestDialog keyRequestDialog,
      JFileReplaceConfirmDialog fileReplaceDialog, boolean apply, RestoreOptions restoreOptions)
      throws IOException {

    // The restore set and event are checked before the config. All three checks happen before
    // saveSettings, so a rejected call writes nothing.
    if (restoreSet == null) {
      throw new NullPointerException(
          "[UI][ActionHandler][startRestore(RestoreSet, String, RestoreEvent, JEncryptingKeyRequestDialog, JFileReplaceConfirmDialog)] RestoreSet = null");
    }
    if (event == null) {
      throw new NullPointerException(
          "[UI][ActionHandler][startRestore(RestoreSet, String, RestoreEvent, JEncryptingKeyRequestDialog, JFileReplaceConfirmDialog)] RestoreEvent = null");
    }
    ObcConfig projectInfo = ClientContext.getCurrent();
    if (projectInfo == null) {
      throw new NullPointerException(
          "[UI][ActionHandler][startRestore(RestoreSet, String, RestoreEvent, JEncryptingKeyRequestDialog, JFileReplaceConfirmDialog)] ProjectInfo = null");
    }
    // The settings are saved before the RestoreCommand is built, so they are written even if
    // building or starting it fails.
    saveSettings();

    String timestamp = BackupTask.currentTimestamp();

    RestoreCommand runRestore = new RestoreCommand(projectInfo, restoreSet, timestamp, decryptKey,
        event, keyRequestDialog, fileReplaceDialog, apply, restoreOptions);

    Thread t = new Thread(runRestore);
    t.start();
    return timestamp;
  }

  /**
   * Unlike the other launchers, this does not save settings and declares no IOException.
   * backupConfig and dispatcher are not null-checked here and go straight to DecryptCommand.
   */
  public final static String startDecrypt(BackupConfig backupConfig,
      String decryptKey, String decryptDest, DecryptEventDispatcher dispatcher,
      JEncryptingKeyRequestDialog keyRequestDialog, JFileReplaceConfirmDialog fileReplaceDialog,
      boolean apply, RestoreOptions restoreOptions) {

    DecryptCommand decryptCmd = null;

    ObcConfig projectInfo = ClientContext.getCurrent();
    if (projectInfo == null) {
      throw new NullPointerException(
          "[UI][ActionHandler][startDecrypt(DecryptSet, String, String, DecryptEvent, JEncryptingKeyRequestDialog, JFileReplaceConfirmDialog)] ProjectInfo = null");
    }

    String timestamp = BackupTask.currentTimestamp();

    decryptCmd = new DecryptCommand(projectInfo, backupConfig, timestamp, decryptKey,
        decryptDest, dispatcher, keyRequestDialog, fileReplaceDialog, apply, restoreOptions);

    Thread t = new Thread(decryptCmd);
    t.start();
    return timestamp;
  }

  /**
   * Does nothing when there is no current config; otherwise it passes the config to
   * ProfileFetchTask.addHomeEntry.
   */
  public final static void reportProjectStatus() {
    ObcConfig projectInfo = ClientContext.getCurrent();
    if (projectInfo != null) {
      ProfileFetchTask.addHomeEntry(projectInfo);
    }
  }
}
