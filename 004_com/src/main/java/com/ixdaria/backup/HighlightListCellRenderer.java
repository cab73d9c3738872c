/*
 * JLabel-based list cell renderer that paints a white-to-light-blue vertical gradient behind
 * selected cells. getListCellRendererComponent copies the list's enabled state, font and the
 * value's text, and records the selection. paint fills the gradient when that flag is set, then
 * lets the label draw its text. One instance serves every cell, so the flag always reflects the
 * cell configured most recently.
 */
package com.ixdaria.backup;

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

/**
 * List cell renderer that paints a vertical gradient behind the selected item.
 * 
 * @see javax.swing.JList
 */
public class HighlightListCellRenderer extends JLabel implements ListCellRenderer
{
  protected boolean selected;
  protected Color startColor;
  protected Color endColor;
  protected Color borderColor;

  EmptyBorder border;

  private final Theme theme;

  public HighlightListCellRenderer(Theme theme)
  {
    this.theme = theme;
    selected = false;

    startColor = Color.white;
    endColor = ColorUtil.parseHexColor("D6F3FF");
    borderColor = ColorUtil.parseHexColor("9CDFFF");

    border = new PaddingBorder(this, 1, 2, 1, 2);
    setBorder(border);
    // Being non-opaque keeps the label from filling a background over the gradient drawn in paint.
    setOpaque(false);
  }

  public final Component getListCellRendererComponent(JList list, Object value, int index,
                                                boolean isSelected, boolean cellHasFocus)
  {
    selected = isSelected;
    setEnabled(list.isEnabled());
    setFont(list.getFont());
    // A null value throws NullPointerException here.
    setText(value.toString());
    return this;
  }

  public final void paint(Graphics g)
  {
    if (selected)
    {
      final int width = getWidth();
      final int height = getHeight();

      Graphics2D g2 = (Graphics2D) g;

      Paint old = g2.getPaint();

      // The fill is inset one pixel on each side. For a 20-pixel-high cell it covers rows 1 to 18,
      // matching the gradient span from y=1 to y=18. Because the paint is acyclic, colors beyond
      // those points stay at the end colors.
      g2.setPaint(new GradientPaint(0f, 1f, startColor, 0f, height - 2, endColor, false));
      g2.fillRect(1, 1, width - 2, height - 2);

      // The previous paint is restored so super.paint draws the text with the caller's paint.
      g2.setPaint(old);
    }

    super.paint(g);
  }
}
