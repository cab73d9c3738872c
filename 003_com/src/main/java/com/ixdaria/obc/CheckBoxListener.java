/*
 * Mirrors a check box into the owning FilterPanel: selecting turns exclude-all-others on, and any
 * other state change turns it off.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CheckBoxListener implements ItemListener {
 final private FilterPanel owner;

 CheckBoxListener(FilterPanel cp) {
  owner = cp;
 }

 public final void itemStateChanged(ItemEvent ie) {
  if (ie.getStateChange() == ItemEvent.SELECTED) {
   FilterPanel.accessSetExcludeAllOthers(owner, true);
  }
  else {
   FilterPanel.accessSetExcludeAllOthers(owner, false);
  }
 }

}
