/*
 * Combo box look that paints the current value in its own text colors with no background. It uses
 * a StyledComboPopup for the list and a ScrollPanel as the arrow button, and keeps fixed margins
 * around the value area. createUI returns a new instance for each component, so each combo box has
 * its own colors.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicComboBoxUI;
import javax.swing.plaf.basic.ComboPopup;

public class StyledComboBoxUI
  extends BasicComboBoxUI
{
  /**
   * textColor is used while the combo is enabled and disabledColor otherwise; borderColor is not
   * read in this class and stays protected for subclasses.
   */
  protected Color textColor = Color.black;
  protected Color disabledColor = ColorUtil.parseHex("A0A0A0");
  protected Color borderColor = ColorUtil.parseHex("B1B1B1");

  public StyledComboBoxUI()
  {
    try {
      initColors();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  /**
   * Sets the same values as the field initializers.
   */
  private final void initColors()
  {
    this.textColor = Color.black;
    this.disabledColor = ColorUtil.parseHex("A0A0A0");
    this.borderColor = ColorUtil.parseHex("B1B1B1");
  }

  protected final ComboPopup createPopup()
  {
    StyledComboPopup popup = new StyledComboPopup(this, this.comboBox);
    // Accessibility tools see the combo box as the popup's parent.
    popup.getAccessibleContext().setAccessibleParent(this.comboBox);
    return popup;
  }

  protected final JButton createArrowButton()
  {
    return new ScrollPanel(this);
  }

  public static final ComponentUI createUI(JComponent c)
  {
    return new StyledComboBoxUI();
  }

  /**
   * Left empty, so no background is painted behind the current value.
   */
  public final void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus)
  {
  }

  public final void paintCurrentValue(Graphics g, Rectangle bounds, boolean hasFocus)
  {
    ListCellRenderer renderer = this.comboBox.getRenderer();
    Component c;

    // While focused with the popup closed, the value is rendered as selected, otherwise as
    // unselected; index -1 tells the renderer this is the current value and not a list row.
    if ((hasFocus) && (!isPopupVisible(this.comboBox)))
      c = renderer.getListCellRendererComponent(this.listBox, this.comboBox.getSelectedItem(), -1, true, false);
    else {
      c = renderer.getListCellRendererComponent(this.listBox, this.comboBox.getSelectedItem(), -1, false, false);
    }

    c.setFont(this.comboBox.getFont());

    if (this.comboBox.isEnabled())
      c.setForeground(this.textColor);
    else {
      c.setForeground(this.disabledColor);
    }

    boolean isPanel = false;
    if ((c instanceof JPanel)) {
      isPanel = true;
    }
    // Renderers other than DefaultListCellRenderer are made transparent while painting so their
    // background does not cover the combo; a DefaultListCellRenderer keeps its opacity.
    boolean isJComp = ((c instanceof JComponent)) && (!(c instanceof DefaultListCellRenderer));
    boolean wasOpaque = isJComp && ((JComponent)c).isOpaque();
    if (isJComp)
    {
      ((JComponent)c).setOpaque(false);
    }

    // The last argument asks the pane to validate the component, which is done only for JPanel
    // renderers so their children are laid out before painting.
    this.currentValuePane.paintComponent(g, c, this.comboBox, bounds.x, bounds.y, bounds.width, bounds.height, isPanel);

    // Opacity is set back to what it was before.
    if (isJComp)
    {
      ((JComponent)c).setOpaque(wasOpaque);
    }
  }

  protected final Rectangle rectangleForCurrentValue()
  {
    int width = this.comboBox.getWidth();
    int height = this.comboBox.getHeight();
    Insets insets = getInsets();
    // Without an arrow button, the button width is taken as the inner height.
    int buttonSize = height - (insets.top + insets.bottom);
    if (this.arrowButton != null) {
      buttonSize = this.arrowButton.getWidth();
    }
    // Left to right puts the value on the left with a 2-pixel margin; e.g. width 100, height 24,
    // insets of 1 and a 20-wide button give (3, 3, 75, 18). Right to left starts it past the
    // button, at x 22.
    if (ComponentUtil.isComponentLeftToRight(this.comboBox))
      return new Rectangle(insets.left + 2, insets.top + 2, width - (insets.left + insets.right + buttonSize + 3), height - (insets.top + insets.bottom + 4));

    return new Rectangle(insets.left + buttonSize + 1, insets.top + 2, width - (insets.left + insets.right + buttonSize + 3), height - (insets.top + insets.bottom + 4));
  }
}
