/*
 * A button tied to one ConfirmDialog that calls the dialog's doOK on each click reported to
 * onMouseClick.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class OkButton
    extends
    ActionButton {

  private final ConfirmDialog dialog;

  OkButton(ConfirmDialog dialog, String text, Icon icon) {
    super(text, icon);
    this.dialog = dialog;
  }

  public final void onMouseClick(MouseEvent ev) {
    this.dialog.doOK();
  }
}
