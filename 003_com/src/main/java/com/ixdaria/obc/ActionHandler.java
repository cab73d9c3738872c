/*
 * Action listener that makes its owning panel navigate to whatever the panel's navigation
 * component currently has selected.
 */
package com.ixdaria.obc;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ActionHandler
  implements ActionListener {
  private final BasePanel owner;

  ActionHandler(BasePanel owner) {
    this.owner = owner;
  }

  public final void actionPerformed(ActionEvent e) {
    owner.navigateTo(owner.navigation.getSelected());
  }
}
