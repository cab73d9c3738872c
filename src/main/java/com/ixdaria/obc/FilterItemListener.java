package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Follows the filter chosen in an <code>ExtensionFilterPanel</code>'s combo while the panel is
 * listening: the filter left keeps the extensions edited for it, the filter chosen is shown.
 */
class FilterItemListener implements ItemListener
{
  private final ExtensionFilterPanel owner;

  FilterItemListener(ExtensionFilterPanel owner)
  {
    this.owner = owner;
  }

  public final void itemStateChanged(ItemEvent event)
  {
    if (!owner.listening || !(event.getItem() instanceof NamedValue))
    {
      return;
    }
    NamedValue item = (NamedValue) event.getItem();
    if (event.getStateChange() == ItemEvent.DESELECTED)
    {
      ExtensionFilterPanel.applyFilterChangesFor(owner, item);
    }
    else if (event.getStateChange() == ItemEvent.SELECTED)
    {
      ExtensionFilterPanel.showFilterFor(owner, item.getName());
    }
  }
}
