package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * The Add button of a <code>FilterPanel</code>: opens the dialog for a new pattern.
 */
class AddPatternAction extends IconButton3
{
  private final FilterPanel panel;

  AddPatternAction(FilterPanel panel, String text, Icon icon)
  {
    super(text, icon);
    this.panel = panel;
  }

  public final void handleMouse(MouseEvent e)
  {
    panel.openNewPatternDialog();
  }
}
