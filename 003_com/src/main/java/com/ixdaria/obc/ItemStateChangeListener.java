package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class ItemStateChangeListener implements ItemListener
{
   private final OverviewDialog dialog;
   
   ItemStateChangeListener(final OverviewDialog dialog)
   {
      this.dialog = dialog;
   }
   
   public final void itemStateChanged(final ItemEvent event)
   {
      // The view refreshes only on selection while the dialog is dirty.
      if (event.getStateChange() == ItemEvent.SELECTED && dialog.dirty)
         dialog.refreshView();
   }
}
