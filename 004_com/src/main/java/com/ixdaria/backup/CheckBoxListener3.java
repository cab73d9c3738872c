/*
 * Asks the ScheduleSettingsPanel to update its visibility when a checkbox becomes selected (state
 * 1 is ItemEvent.SELECTED), but only while the panel's active flag is set; deselection is ignored.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CheckBoxListener3 implements ItemListener {
   private final ScheduleSettingsPanel owner;

   CheckBoxListener3(ScheduleSettingsPanel owner) {
      this.owner = owner;
   }

   public final void itemStateChanged(ItemEvent event) {
      if(this.owner.active && event.getStateChange() == 1) {
         this.owner.updateVisibility();
      }

   }
}
