/*
 * Button whose mouse handler calls doOK on the dialog it was created for.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class OkButton
  extends IconButton3
{
  private final BaseDialog dialog;
  
  OkButton(BaseDialog dialog, String label, Icon icon)
  {
    super(label, icon);
    this.dialog = dialog;
  }
  
  public final void handleMouse(MouseEvent e)
  {
    dialog.doOK();
  }
}
