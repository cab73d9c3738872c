/*
 * Combo box with a fixed row height and its own painted background: a vertical gradient fill with
 * a one-pixel border. On construction it installs a custom editor and UI delegate and sets its
 * colors. It can be built empty or from an item array.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

import javax.swing.JComboBox;
import javax.swing.border.EmptyBorder;

public class StyledComboBox extends JComboBox {

  /* ==================== INSTANCE FIELDS ==================== */

  /* ========= INSTANCE VARIABLES ========= */

  protected int rowHeight = 19;

  protected Color borderColor = ColorUtil.fromHex("B1B1B1");
  protected Color disabledBorderColor = ColorUtil.fromHex("D3D3D3");
  protected Color fillColor = ColorUtil.fromHex("D8D8D8");
  protected Color fillEndColor = Color.white;
  protected Color disabledFillColor = Color.white;

  /* ========== SUBCOMPONENTS ========== */

  protected StyledComboBoxUI comboUI = new StyledComboBoxUI();

  /* ==================== CONSTRUCTOR METHODS ==================== */

  public StyledComboBox() {
    super();
    init();
  }

  public StyledComboBox(Object[] items) {
    super(items);
    init();
  }

  private void init() {
    try {
      configureComboBox();
      initColors();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  private final void configureComboBox() {
    // The editor is set before the UI, and the UI is given this instance's comboUI field.
    setEditor(new ComboEditor());
    setBorder(new EmptyBorder(0, 0, 0, 0));
    setUI(comboUI);
    setOpaque(false);
    setFont(new Font("Dialog", Font.PLAIN, 12));
  }

  private final void initColors() {
    // Sets the same values as the field initializers.
    borderColor = ColorUtil.fromHex("B1B1B1");
    disabledBorderColor = ColorUtil.fromHex("D3D3D3");
    fillColor = ColorUtil.fromHex("D8D8D8");
    fillEndColor = Color.white;
    disabledFillColor = Color.white;
  }

  /* ==================== INSTANCE METHODS ==================== */

  public Dimension getPreferredSize() {
    // For example, a default preferred size of 120x24 becomes 125x19 with rowHeight 19.
    Dimension size = super.getPreferredSize();
    if (rowHeight < 0) return size;  // no height is set, follow normal size for combo
    else {
      size.height = rowHeight;
      size.width += 5;  // padding
    }
    return size;
  }

  protected final void paintComponent(Graphics g) {
    boolean enabled = isEnabled();
    Rectangle bounds = getBounds();

    Graphics2D g2 = (Graphics2D) g;
    Paint p = g2.getPaint();
    Color startColor = fillColor;
    Color endColor = fillEndColor;
    if (!enabled) {
      // When disabled, the gradient collapses to a flat disabledFillColor.
      startColor = endColor = disabledFillColor;
    }
    // The gradient runs from y=1 to height-2 and fills inside the one-pixel border.
    g2.setPaint(new GradientPaint(2, 1, startColor, 2, bounds.height - 2, endColor, false));
    g2.fillRect(1, 1, bounds.width - 2, bounds.height - 2);
    g2.setPaint(p);

    Color c = g.getColor();

    if (enabled) g.setColor(borderColor);
    else g.setColor(disabledBorderColor);

    // The four lines stop one pixel short of each corner, so the corner pixels are left unpainted.
    g.drawLine(1, 0, bounds.width - 2, 0);  // top
    g.drawLine(0, 1, 0, bounds.height - 2);  // left
    g.drawLine(1, bounds.height - 1, bounds.width - 2, bounds.height - 1);  // bottom
    g.drawLine(bounds.width - 1, 1, bounds.width - 1, bounds.height - 2); // right

    g.setColor(c);

    // Called last, so the UI delegate paints on top of the custom background.
    super.paintComponent(g);
  }
}
