/*
 * Wraps a SchedulePanel in a titled dialog: construction builds and lays it out, and OK saves the
 * schedule before the dialog closes.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;

public class BackupScheduleDialog extends BaseDialog {
  SchedulePanel schedulePanel = new SchedulePanel();

  protected BackupScheduleDialog() {
    init();
  }

  public BackupScheduleDialog(Frame owner) {
    super(owner);
    
    init();
  }

  /**
   * Setup errors are printed rather than thrown, so the dialog is still created even if building
   * the panel fails.
   */
  private final void init() {
    try {
      jbInit();
      layoutPanels();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private final void jbInit() {
    setTitle(UIRes.res.getMessage("BACKUP_SCHEDULE"));

    schedulePanel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
  }

  private final void layoutPanels() {
    getCenterPanel().add(schedulePanel, BorderLayout.NORTH);
    schedulePanel.resetBackupSet();
  }

  /**
   * If saving throws, the message is shown and the dialog stays open, because super.doOK() is then
   * skipped.
   */
  protected final void doOK() {
    try {
      schedulePanel.saveSchedule();
    } catch (Exception e) {
      ActionHandler4.showInfoDialog(this, e.getMessage());
      return;
    }

    super.doOK();
  }
}
