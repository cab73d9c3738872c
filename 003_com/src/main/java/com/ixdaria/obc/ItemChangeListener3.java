/*
 * Forwards every item state change to CdpSettingsPanel.handleCdpToggled, together with the panel
 * this listener was built for.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemChangeListener3 implements ItemListener {

  private final CdpSettingsPanel panel;

  ItemChangeListener3(CdpSettingsPanel panel) {
    this.panel = panel;
  }

  public final void itemStateChanged(ItemEvent event) {
    CdpSettingsPanel.handleCdpToggled(panel, event);
  }
}
