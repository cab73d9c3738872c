package com.ixdaria.obc;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

class CheckBoxSelectListener
  implements ItemListener
{
  private final FormField panel;
  
  CheckBoxSelectListener(FormField paramFormField)
  {
    this.panel = paramFormField;
  }
  
  public final void itemStateChanged(ItemEvent paramItemEvent)
  {
    // 1 is ItemEvent.SELECTED, so deselection does nothing here.
    if (paramItemEvent.getStateChange() == 1) {
      this.panel.onItemSelected();
    }
  }
}
