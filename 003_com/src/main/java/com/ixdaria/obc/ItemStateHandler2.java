/*
 * Item listener that makes the RetentionPolicyPanel save its retention unit on every item state
 * change, whether selection or deselection.
 */
package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemStateHandler2 implements ItemListener {
  ItemStateHandler2(RetentionPolicyPanel panel) {
    this.owner = panel;
  }
  
  public final void itemStateChanged(ItemEvent event) {
    this.owner.saveRetentionUnit();
  }
  
  private final RetentionPolicyPanel owner;
}
