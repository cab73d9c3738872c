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
      // State change 1 is ItemEvent.SELECTED. The view refreshes only on selection while the
      // dialog is dirty.
      if (event.getStateChange() == 1 && dialog.dirty)
         dialog.refreshView();
   }
}
