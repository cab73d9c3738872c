/*
 * Lays out a backup-set status page in three parts: an offline-backup schedule section at the top,
 * a logout-reminder section in the middle, and a BackupTypePanel at the bottom. onBackupSetChanged
 * pushes the shared backupSet field into these parts, and refreshContent pulls the user's edits
 * back out into it, so the two form a load-and-save pair. Instances are built only through create.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;

public class BackupStatusPanel
    extends BackupSetPanel {

  private static final Icon backupTypeIcon = new ImageIcon(BackupStatusPanel.class.
      getResource("/images/subtitle_bktype.png"));
  private static final Icon offlineIcon = new ImageIcon(BackupStatusPanel.class.
      getResource("/images/subtitle_offline.png"));
  private static final Icon reminderIcon = new ImageIcon(BackupStatusPanel.class.
      getResource("/images/subtitle_reminder.png"));

  BorderLayout borderLayout1 = new BorderLayout(0, 2);
  JDefaultTitledLineBorderPanel offlinePanel = new JDefaultTitledLineBorderPanel(
      UIRes.res.getMessage("OFFLINE_BACKUP"), offlineIcon);
  BorderLayout offlineLayout = new BorderLayout();
  OfflineBackupSchedulePanel offlineOptions = new OfflineBackupSchedulePanel();
  JPanel centerPanel = new JPanel();
  BorderLayout centerLayout = new BorderLayout();
  JDefaultTitledLineBorderPanel reminderPanel = new JDefaultTitledLineBorderPanel(
      UIRes.res.getMessage("LOGOUT_BACKUP_REMINDER"), reminderIcon);
  BorderLayout reminderLayout = new BorderLayout();
  LogoutReminderPanel reminderOptions = new LogoutReminderPanel();
  BackupTypePanel backupTypePanel = new BackupTypePanel();

  /**
   * Any exception thrown while building the layout is printed and swallowed, so create still
   * returns a panel.
   */
  private BackupStatusPanel() {
    try {
      buildLayout();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Both option panels sit in the NORTH slot of their titled panels, so they keep their preferred
   * height. The 20-pixel side insets indent them under each title.
   */
  private final void buildLayout() {
    setLayout(borderLayout1);
    centerPanel.setLayout(centerLayout);
    offlinePanel.setLayout(offlineLayout);
    reminderPanel.setLayout(reminderLayout);

    setOpaque(false);
    centerPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
    centerPanel.setOpaque(false);
    reminderOptions.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
    offlineOptions.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));

    add(offlinePanel, BorderLayout.NORTH);
    offlinePanel.add(offlineOptions, BorderLayout.NORTH);

    centerPanel.add(reminderPanel, BorderLayout.NORTH);
    reminderPanel.add(reminderOptions, BorderLayout.NORTH);

    add(backupTypePanel, BorderLayout.SOUTH);
    add(centerPanel, BorderLayout.CENTER);
  }

  public static final BackupSetPanel create() {
    return new BackupStatusPanel();
  }

  /**
   * Offline options are always saved, reminder settings only while centerPanel is shown, and the
   * backup action only when a backup set is loaded. With no set, the type panel's selection is not
   * read at all.
   */
  public final void refreshContent() {
    offlineOptions.saveToBackupSet();
    if (centerPanel.isVisible()) {
      reminderOptions.saveSettings();
    }

    if (backupSet != null) {
      String bktype = backupTypePanel.getSelectedAction();
      backupSet.setBackupAction(bktype);
    }
  }

  protected final void onBackupSetChanged() {
    offlineOptions.loadFromBackupSet(backupSet);
    if (centerPanel.isVisible()) {
      reminderOptions.setSetting(backupSet);
    }

    // With no backup set, the type panel falls back to the plain file view with an empty version
    // and action.
    String bktype = "FILE";
    String version = "";
    String action = "";
    if (backupSet != null) {
      bktype = backupSet.getBackupType();
      version = backupSet.getApplicationVersion();
      action = backupSet.getBackupAction();
    }
    backupTypePanel.showBackupType(bktype, version, action);
  }
}
