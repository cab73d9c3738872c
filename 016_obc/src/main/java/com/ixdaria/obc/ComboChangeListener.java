/*
 * Forwards every item event from a combo box to the static FormPanel.handleItemChange, together
 * with the FormPanel it was created for.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ComboChangeListener
    implements
    ItemListener {

  private final FormPanel holder;

  ComboChangeListener(FormPanel holder) {
    this.holder = holder;
  }

  public final void itemStateChanged(ItemEvent ev) {
    FormPanel.handleItemChange(holder, ev);
  }
}
