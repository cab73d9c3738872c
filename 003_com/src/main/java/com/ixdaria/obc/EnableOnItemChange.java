/*
 * Item listener that enables the search filter panel's apply button on any item state change,
 * whether selection or deselection.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class EnableOnItemChange
  implements ItemListener {
  private final SearchFilterPanel owner;

  EnableOnItemChange(SearchFilterPanel owner) {
    this.owner = owner;
  }

  public final void itemStateChanged(ItemEvent event) {
    owner.applyButton.setEnabled(true);
  }
}
