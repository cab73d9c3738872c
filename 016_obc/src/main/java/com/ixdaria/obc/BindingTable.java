/*
 * Maps SettingsHolder objects to BindingTable instances through a list of Binding entries, keeping
 * at most one entry per holder.
 */
package com.ixdaria.obc;

import java.util.Vector;

public abstract class BindingTable {
  private Vector bindings = new Vector(10);

  public abstract SettingsHolder getKey();
  
  public final void bind(SettingsHolder settings, BindingTable colorTable) {
    // A null for either argument makes bind do nothing.
    if (settings == null || colorTable == null) {
      return;
    }

    for (int n = 0; n < bindings.size(); n++) {
      Binding binding = (Binding)bindings.elementAt(n);
      // Matching is by identity, so an equal but distinct holder gets its own entry; a matching
      // entry has its table replaced.
      if (binding.getSettings() == settings) {
        binding.setTable(colorTable);
        return;
      }
    }

    Binding binding = new Binding(this, settings, colorTable);
    bindings.addElement(binding);
  }

  public final BindingTable lookup(SettingsHolder settings) {
    if (settings == null) {
      return null;
    }

    for (int n = 0; n < bindings.size(); n++) {
      Binding binding = (Binding)bindings.elementAt(n);
      if (binding.getSettings() == settings) {
        return binding.getTable();
      }
    }

    return null;
  }
}
