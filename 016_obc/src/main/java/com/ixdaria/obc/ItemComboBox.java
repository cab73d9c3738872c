/*
 * Combo box filled with CommandItem entries from ItemProvider, which preselects the entry matching
 * the current language.
 */
package com.ixdaria.obc;

import javax.swing.DefaultComboBoxModel;

public class ItemComboBox extends StyledComboBox {

  CommandItem[] items;
  
  public ItemComboBox() {
    super();

    try {
      populateItems();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  private final void populateItems() {
    items = ItemProvider.getItems();
    // With no items, the model stays as the superclass set it and no listener is added.
    if (items == null || items.length <= 0) {
      return;
    }
    setModel(new DefaultComboBoxModel(items));
    selectDefault(Messages.getLanguage());
    // The listener is added after the preselection, so it does not see the initial selection.
    addItemListener(new ItemSelectionListener(this));
  }

  // Select the item matching the given name
  private final void selectDefault(String itemName) {
    int index = CommandItem.indexOf(items, itemName);
    if (index >= 0) {
      setSelectedIndex(index);
    }
  }
}
