/*
 * Label drawn for a ToggleButton owner that takes its colours from the owner's state, sets the
 * owner's tooltip when the text is wider than the label, and underlines itself while a link-style
 * owner is hovered but not pressed.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JLabel;

class FieldLabel extends JLabel {

  private final ToggleButton owner;

  FieldLabel(ToggleButton owner, String text) {
    super(text);
    this.owner = owner;
  }

  // Get foreground color
  public final Color getForeground() {
    // owner is null only while the JLabel constructor runs, before this constructor assigns it, so
    // those calls fall back to the default colour.
    if (owner == null) return super.getForeground();
    if (!owner.isEnabled()) return owner.disabledColor;
    return owner.isLinkStyle() && owner.rollover && owner.pressed ? owner.pressedColor : owner.normalColor;
  }

  protected final void paintComponent(Graphics g) {
    super.paintComponent(g);

    try {
      // Check label text overflowing
      String label = getText();
      Rectangle b = getBounds();
      FontMetrics fm = g.getFontMetrics();
      Rectangle2D fb = fm.getStringBounds(label, g);
      // For example, text measuring 120 pixels in a 100-pixel label sets the tooltip to the full
      // text.
      if (fb.getWidth() > b.getWidth()) {
        owner.setToolTipText(label);
      }
    } catch(Exception e) {}

    // Draw line under label
    if (owner.isEnabled() && owner.isLinkStyle() && owner.rollover && !owner.pressed && owner.underlined) {
      Rectangle b = getBounds();
      Color c = g.getColor();
      
      g.setColor(getForeground());
      g.drawLine(0, b.height - 3, b.width - 1, b.height - 3);
      
      g.setColor(c);
    }
  }
}
