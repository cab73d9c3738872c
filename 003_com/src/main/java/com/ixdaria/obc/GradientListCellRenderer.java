/*
 * List cell renderer that reuses one transparent label for every cell, copying text, font and
 * enabled state from the list, and paints a white-to-light-blue vertical gradient behind the cell
 * when it is selected.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.border.EmptyBorder;

public class GradientListCellRenderer extends JLabel implements ListCellRenderer
{

  public GradientListCellRenderer(StyledList styledList)
  {
    owner = styledList;
    selected = false;
    startColor = Color.white;
    endColor = ColorUtil.fromHex("D6F3FF");
    highlightColor = ColorUtil.fromHex("9CDFFF");
    cellBorder = new FrameBorder(this, 1, 2, 1, 2);
    setBorder(cellBorder);
    setOpaque(false);
  }

  public final Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
  {
    // The flag is read by paint, which runs after this call for the same cell.
    selected = isSelected;
    setEnabled(list.isEnabled());
    setFont(list.getFont());
    setText(value.toString());
    return this;
  }

  public final void paint(Graphics graphics)
  {
    if (selected)
    {
      // vertical gradient behind the selected cell
      int width = getWidth();
      int height = getHeight();
      Graphics2D g2 = (Graphics2D)graphics;
      Paint oldPaint = g2.getPaint();
      // The gradient runs from y=1 to height-2 and the fill is inset by one pixel on each side;
      // the old paint is restored so the label text draws normally.
      g2.setPaint(new GradientPaint(0.0F, 1.0F, startColor, 0.0F, height - 2, endColor, false));
      g2.fillRect(1, 1, width - 2, height - 2);
      g2.setPaint(oldPaint);
    }
    super.paint(graphics);
  }

  protected boolean selected;
  protected Color startColor;
  protected Color endColor;
  protected Color highlightColor;
  EmptyBorder cellBorder;
  private final StyledList owner;
}
