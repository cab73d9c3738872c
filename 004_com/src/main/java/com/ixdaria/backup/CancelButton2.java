/*
 * A clickable icon-and-text panel whose handleMouse asks the owning dialog to cancel on whatever
 * mouse event it receives.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class CancelButton2 extends AbstractIconTextPanel
{
  private final BaseDialog owner;

  CancelButton2(BaseDialog owner1, String locale, Icon icon)
  {
    super(locale, icon);

    owner = owner1;
  }

  public final void handleMouse(MouseEvent me)
  {
    owner.doCancel();
  }
}
