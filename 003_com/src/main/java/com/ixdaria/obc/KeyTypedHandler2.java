package com.ixdaria.obc;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyTypedHandler2
  extends KeyAdapter
{
  private final DaysComboBox owner;
  
  KeyTypedHandler2(DaysComboBox paramSearchComboBox)
  {
    this.owner = paramSearchComboBox;
  }
  
  /**
   * Every typed key goes through InputValidator.filterDigitKey.
   */
  public final void keyTyped(KeyEvent paramKeyEvent)
  {
    InputValidator.filterDigitKey(paramKeyEvent);
  }
}
