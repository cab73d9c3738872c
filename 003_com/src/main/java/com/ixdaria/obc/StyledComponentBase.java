/*
 * Abstract button base that fixes its size and spacing defaults and paints its own bordered
 * background before the superclass draws the content on top. The background depends on state. When
 * enabled, showing a border and pressed, it gets a vertical gradient. When enabled with a border
 * but not pressed, it gets a flat two-tone fill inside a focus-coloured inner ring. Every other
 * case gets a grey fill above a grey gradient. The colour fields are protected, so subclasses can
 * restyle without overriding paintComponent.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Paint;

public abstract class StyledComponentBase extends ActionButton
{
  protected Color borderColor = ColorUtil.fromHex("B1B1B1");
  protected Color disabledBorderColor = ColorUtil.fromHex("D3D3D3");
  protected Color innerBorderColor = Color.white;
  protected Color focusBorderColor = ColorUtil.fromHex("6FCCDD");
  protected Color disabledFillColor = ColorUtil.fromHex("EEEEEE");
  protected Color disabledGradientTop = ColorUtil.fromHex("C7C7C7");
  protected Color disabledGradientBottom = ColorUtil.fromHex("D4D4D4");
  protected Color fillTopColor = Color.white;
  protected Color fillBottomColor = ColorUtil.fromHex("E7E7E7");
  protected Color hoverGradientTop = ColorUtil.fromHex("9B9B9B");
  protected Color hoverGradientBottom = ColorUtil.fromHex("D1D1D1");
  protected Color highlightColor = ColorUtil.fromHex("D1D1D1");
  protected Color shadowColor = ColorUtil.fromHex("D1D1D1");

  public StyledComponentBase()
  {
    initialize();
  }

  public StyledComponentBase(String title)
  {
    // Chaining to this() runs initialize before the title is set.
    this();

    setTitle(title);
  }

  private final void initialize() {
    // Setup failures are only printed; the button is still built, possibly without all its
    // defaults.
    try {
      initComponents();
      initDefaultColors();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  private void initComponents()
  {
    this.minHeight = 19;
    this.opaque = false;
    this.focusable = true;
    this.margin = new Insets(1, 0, 0, 1);
    this.padding = new Insets(2, 1, 0, 0);

    // Clearing first leaves content as the only child; anchor 11 is GridBagConstraints.NORTH and
    // fill 0 is NONE, with 12 and 11 pixels of side insets.
    removeAll();
    add(this.content, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, 11, 0, new Insets(0, 12, 0, 11), 0, 0));
  }

  private final void initDefaultColors()
  {
    this.textColor = Color.black;
    this.warningColor = Color.red;
  }

  protected final void paintComponent(Graphics g)
  {
    int width = getSize().width;
    int height = getSize().height;
    // Splits the fill at half height: for a height of 19, mid is 9, so the top band covers rows 2
    // to 8 and the bottom band rows 9 to 16, inside the two border rings on rows 0-1 and 17-18.
    int mid = height / 2;
    Graphics2D g2d = (Graphics2D)g;
    Paint oldPaint = g2d.getPaint();
    Color tempColor = g.getColor();

    if ((isEnabled()) && (this.showBorder))
    {
      if (this.pressed)
      {
        g.setColor(this.borderColor);
        g.drawRect(0, 0, width - 1, height - 1);

        g.setColor(this.innerBorderColor);
        g.drawRect(1, 1, width - 3, height - 3);

        g2d.setPaint(new GradientPaint(0.0F, 2.0F, this.hoverGradientTop, 0.0F, height - 2, this.hoverGradientBottom, false));
        g2d.fillRect(2, 2, width - 4, height - 4);
      }
      else
      {
        g.setColor(this.borderColor);
        g.drawRect(0, 0, width - 1, height - 1);
        g.setColor(this.focusBorderColor);
        g.drawRect(1, 1, width - 3, height - 3);
        g.setColor(this.fillTopColor);
        g.fillRect(2, 2, width - 4, mid - 2);

        g.setColor(this.fillBottomColor);
        g.fillRect(2, mid, width - 4, height - mid - 2);
      }
    }
    else
    {
      if (isEnabled())
        g.setColor(this.borderColor);
      else {
        g.setColor(this.disabledBorderColor);
      }
      g.drawRect(0, 0, width - 1, height - 1);
      g.setColor(this.innerBorderColor);
      g.drawRect(1, 1, width - 3, height - 3);
      g.setColor(this.disabledFillColor);
      g.fillRect(2, 2, width - 4, mid - 2);

      g2d.setPaint(new GradientPaint(0.0F, mid, this.disabledGradientTop, 0.0F, height - 2, this.disabledGradientBottom, false));
      g2d.fillRect(2, mid, width - 4, height - mid - 2);
    }

    // Paint and colour are restored before the superclass paints, so the content is not drawn with
    // the last fill colour or gradient.
    g.setColor(tempColor);
    g2d.setPaint(oldPaint);
    super.paintComponent(g);
  }
}
