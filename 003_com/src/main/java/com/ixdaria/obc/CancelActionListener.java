/*
 * Forwards every action event it receives, such as a cancel button click, to the cancel handler of
 * the dialog it was built with.
 */
package com.ixdaria.obc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.JSelectBsetToBlockDialog;

/**
 * Forwards cancel button clicks to the dialog.
 */
class CancelActionListener
    implements ActionListener
{
  private JSelectBsetToBlockDialog dialog;

  CancelActionListener(JSelectBsetToBlockDialog dialog)
  {
    this.dialog = dialog;
  }

  public final void actionPerformed(ActionEvent evt)
  {
    dialog.jbtnCancel_actionPerformed(evt);
  }
}
