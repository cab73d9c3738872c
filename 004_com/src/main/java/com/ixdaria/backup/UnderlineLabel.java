/*
 * A label whose colour and underline follow the state flags of the owning clickable panel.
 * getForeground picks a panel colour from enabled, pressed and hovered. paintComponent adds a
 * tooltip when the text overflows, and draws an underline in the pressed-but-not-hovered state.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JLabel;

/**
 * This class is a JLabel with underline highlight if clicked property is
 * enabled/true, provided by its parent clickable panel also set to true
 *
 */
class UnderlineLabel extends JLabel {

  private final AbstractClickablePanel clickablePanel;

  // Constructors

  UnderlineLabel(AbstractClickablePanel clickablePanel, String text) {
    super(text);
    this.clickablePanel = clickablePanel;
  }

  // Overriding JLabel methods

  /**
   * @see java.awt.Component#getForeground()
   */
  public final Color getForeground() {
    // Without a panel, the label uses the normal JLabel foreground.
    if (clickablePanel == null) {
      return super.getForeground();
    }

    if (!clickablePanel.isEnabled()) {
      return clickablePanel.normalColor;
    }
    else if (clickablePanel.isClickable() && clickablePanel.pressed && clickablePanel.hovered) {
      return clickablePanel.errorColor;
    }
    else {
      return clickablePanel.highlightColor;
    }

  }

  protected final void paintComponent(Graphics g) {
    super.paintComponent(g);
    
    // The full text becomes the tooltip when its measured width exceeds the label width. Any
    // exception during measurement, such as from null text, is ignored so painting continues.
    try {
      String text = getText();
      Rectangle bounds = getBounds();
      
      FontMetrics fm = g.getFontMetrics();
      Rectangle2D textBounds = fm.getStringBounds(text, g);
      
      if (textBounds.getWidth() > bounds.getWidth()) {
        setToolTipText(text);
      }
    }
    catch (Exception e) {}

    if (clickablePanel.isEnabled()) {
      // In this state hovered is false, so getForeground returns highlightColor. The line is drawn
      // three pixels above the bottom edge, across the full width.
      if (clickablePanel.isClickable() && clickablePanel.pressed && !clickablePanel.hovered) {
        if (clickablePanel.clickable) {
          Rectangle bounds = null;
          Color origColor = null;
          bounds = getBounds();
          origColor = g.getColor();
          g.setColor(getForeground());
          g.drawLine(0, bounds.height - 3, bounds.width - 1, bounds.height - 3);
          g.setColor(origColor);
        }
      }
    }
  }

}
