/*
 * A JList preset with a one-pixel empty border, a GradientListCellRenderer, a 12-point plain
 * Dialog font, black text on white, and white text on the hex colour 0C4A7E when selected.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JList;

public class StyledList extends JList
{
  public StyledList()
  {
    init();
  }

  private final void init()
  {
    // Layout is set before colours. Any exception is printed and swallowed, so the list is still
    // created with whatever styling was already applied.
    try
    {
      initLayout();
      initColors();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private final void initLayout()
  {
    setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
    setCellRenderer(new GradientListCellRenderer(this));
    setFont(new Font("Dialog", Font.PLAIN, 12));
  }

  private final void initColors()
  {
    setForeground(Color.black);
    setBackground(Color.white);
    setSelectionBackground(ColorUtil.hexToColor("0C4A7E"));
    setSelectionForeground(Color.white);
  }
}
