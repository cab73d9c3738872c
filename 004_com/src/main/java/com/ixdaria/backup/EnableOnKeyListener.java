/*
 * Enables the panel's action button as soon as any key is typed into the watched component.
 */
package com.ixdaria.backup;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

class EnableOnKeyListener
  extends KeyAdapter
{
  EnableOnKeyListener(InputPanel panel)
  {
    panel_ = panel;
  }

  public final void keyTyped(KeyEvent e)
  {
    panel_.actionButton.setEnabled(true);
  }

  private final InputPanel panel_;
}
