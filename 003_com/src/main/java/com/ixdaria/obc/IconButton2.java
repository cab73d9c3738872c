/*
 * Icon button bound to a PreBackupPanel, where every mouse event passed to handleMouse triggers
 * that panel's add action.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class IconButton2 extends IconButton3
{
  private final PreBackupPanel panel;

  IconButton2(PreBackupPanel panel, String tx, Icon ic)
  {
    super(tx, ic);
    this.panel = panel;
  }

  public final void handleMouse(MouseEvent e)
  {
    PreBackupPanel.handleAdd(panel);
  }
  
} // end class IconButton2
