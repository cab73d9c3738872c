/*
 * Forwards cancel-button clicks to the dialog's cancel handler, passing the original ActionEvent
 * through unchanged.
 */
package com.ixdaria.backup;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import unnamed.JSelectBsetToBlockDialog;

class CancelButtonListener implements ActionListener
{
  private JSelectBsetToBlockDialog dialog;
  
  CancelButtonListener(JSelectBsetToBlockDialog jd)
  {
    dialog = jd; 
  }
  
  public final void actionPerformed(ActionEvent e)
  {
    dialog.jbtnCancel_actionPerformed(e);
  }
}
