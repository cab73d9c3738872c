/*
 * Routes every item state change, whether selection or deselection, to
 * CdpSettingsPanel.handleShowSourceAndFilter along with the owning panel.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemSelectionListener2 implements ItemListener {
   private final CdpSettingsPanel owner;

   ItemSelectionListener2(CdpSettingsPanel owner) {
      this.owner = owner;
   }

   public final void itemStateChanged(ItemEvent event) {
      CdpSettingsPanel.handleShowSourceAndFilter(this.owner, event);
   }
}
