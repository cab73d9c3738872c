/*
 * OK/Cancel dialog that edits a retention policy through a FormField. With no BackupSchedule it
 * adds a new policy; otherwise it edits the given one. On OK, the form's schedule is sent through
 * the EventMulticaster: as a server event for a new policy, or as a local event for an edited one.
 */
package com.ixdaria.obc;

import java.awt.Dialog;
import java.awt.Frame;
import java.util.ArrayList;

import javax.swing.border.EmptyBorder;

public class RetentionPolicyDialog extends OkCancelDialog
{
  BackupSchedule schedule = null;
  EventMulticaster multicaster = null;
  FormField form = null;

  public RetentionPolicyDialog(Dialog dialog, BackupSchedule backupSchedule, EventMulticaster eventMulticaster, String text, ArrayList list)
  {
    super(dialog);
    schedule = backupSchedule;
    multicaster = eventMulticaster;
    form = new FormField(backupSchedule, eventMulticaster, text, list);
    init();
  }

  public RetentionPolicyDialog(Frame frame, BackupSchedule backupSchedule, EventMulticaster eventMulticaster, String text, ArrayList list)
  {
    super(frame);
    schedule = backupSchedule;
    multicaster = eventMulticaster;
    form = new FormField(backupSchedule, eventMulticaster, text, list);
    init();
  }

  private final void init()
  {
    if (schedule != null) {
      setTitle(UIRes.res.getMessage("V0_PROPERTIES", schedule.getDescription()));
    } else {
      setTitle(UIRes.res.getMessage("ADD_NEW_RETENTION_POLICY"));
    }
    // multicaster must not be null here, since a PackOnEventAction is registered on it.
    multicaster.addListener(new PackOnEventAction(this));
    form.setBorder(new EmptyBorder(4, 4, 4, 4));
    getCenterPanel().add(form, "North");
  }

  protected final void doOK()
  {
    disableControls();
    BackupSchedule policy = form.getSchedule();
    // A null schedule from the form keeps the dialog open, with its controls re-enabled.
    if (policy == null) {
      enableControls();
      return;
    }
    if (schedule == null)
    {
      // Only a new policy is stamped with the current time before it is sent.
      policy.setTimestamp(System.currentTimeMillis());
      multicaster.fireServerEvent(policy);
    }
    else
    {
      multicaster.fireLocalEvent(policy);
    }
    enableControls();
    // super.doOK runs only after the event has been fired and the controls have been re-enabled.
    super.doOK();
  }
}
