/*
 * Key listener for a DaysComboBox that passes every typed key to InputValidator.filterDigitKey.
 */
package com.ixdaria.obc;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class KeyTypedHandler2
  extends KeyAdapter
{
  private final DaysComboBox owner;
  
  KeyTypedHandler2(DaysComboBox owner)
  {
    this.owner = owner;
  }
  
  public final void keyTyped(KeyEvent e)
  {
    InputValidator.filterDigitKey(e);
  }
}
