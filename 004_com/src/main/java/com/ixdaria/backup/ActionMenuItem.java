/*
 * Menu entry with a label and icon; each call to handleMouse runs the owner's action, whatever the
 * mouse event.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ActionMenuItem
  extends AbstractIconTextPanel
{
  ActionMenuItem(CheckOwner owner, String menuLabel, Icon icon)
  {
    super(menuLabel, icon);
    owner_ = owner;
  }

  public final void handleMouse(MouseEvent ev)
  {
    owner_.runAction();
  }

  private final CheckOwner owner_;
}
