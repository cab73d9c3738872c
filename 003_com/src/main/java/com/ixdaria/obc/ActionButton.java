/*
 * Icon button that, whenever handleMouse is called, delegates to browseCustomPath on the settings
 * panel that owns it.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ActionButton extends IconButton3 {

  private final CdpSettingsPanel owner;

  ActionButton(CdpSettingsPanel owner, String label, Icon normal) {
    super(label, normal);
    this.owner = owner;
  }

  public final void handleMouse(MouseEvent e) {
    owner.browseCustomPath();
  }

}
