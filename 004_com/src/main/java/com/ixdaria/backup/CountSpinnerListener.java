/*
 * Copies the count chosen in the owner panel's countBox into the current item's settings each time
 * the selection changes.
 */
package com.ixdaria.backup;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CountSpinnerListener
  implements ItemListener
{
  private final OwnerPanel settings_;
  
  CountSpinnerListener(OwnerPanel ownerpanel)
  {
    settings_ = ownerpanel;
  }
  
  public final void itemStateChanged(ItemEvent itemevent)
  {
    String s = settings_.countBox.getSelectedItem().toString();
    // An empty entry is reset to "1", and nothing is stored on this pass.
    if ("".equals(s))
    {
      settings_.countBox.setSelectedItem("1");
      return;
    }
    // With no current item selected there is nothing to update.
    if (settings_.current == null)
    {
      return;
    }
    try
    {
      settings_.current.getSettings().setCount(Integer.parseInt(s));
    }
    catch (Exception exception)
    {
      // restore the last valid count when the entry cannot be applied
      settings_.countBox.setSelectedItem(Integer.toString(settings_.current.getSettings().getCount()));
      return;
    }
  }
}
