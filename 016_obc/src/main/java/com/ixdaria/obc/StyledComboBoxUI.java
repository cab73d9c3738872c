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

/**
 * To update the graphic theme on the JComboBox.<br>
 * .e.g<br>
 * JComboBox.setUI(new StyledComboBoxUI());
 */
public class StyledComboBoxUI extends BasicComboBoxUI
{
    protected Color foregroundColor = Color.black;
    protected Color disabledColor = ColorUtil.parseColor("A0A0A0");
    protected Color backgroundColor = ColorUtil.parseColor("B1B1B1");

    /**
     * Class constructor.
     */
    public StyledComboBoxUI()
    {
        super();
        // A failure in initColors is only printed, and the field initializer colours stay in use.
        try
        {
            initColors();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The colors defined
     */
    private final void initColors()
    {
        foregroundColor = Color.black;
        disabledColor = ColorUtil.parseColor("A0A0A0");
        backgroundColor = ColorUtil.parseColor("B1B1B1");
    }

    /**
     * Creates the popup portion of the combo box.
     *
     * @return an instance of StyledComboPopup
     */
    protected final ComboPopup createPopup()
    {
        StyledComboPopup popup = new StyledComboPopup(this, comboBox);
        // Sets the combo box as the popup's accessible parent.
        popup.getAccessibleContext().setAccessibleParent(comboBox);
        return popup;
    }

    /**
     * Overridden to return a StyledArrowButton.
     *
     * @return a StyledArrowButton instance
     */
    protected final JButton createArrowButton()
    {
        return new ScrollPanel(this);
    }

    /**
     * Returns a new StyledComboBoxUI.
     *
     * @return a StyledComboBoxUI instance
     */
    public static final ComponentUI createUI(JComponent c)
    {
        // The component argument is ignored; each call gives a new, unshared UI.
        return new StyledComboBoxUI();
    }

    /**
     * Paints the background of the currently selected item.
     *
     * @param g Graphics used to paint.
     * @param bounds Bounding rectangle to paint in.
     * @param hasFocus True indicates the cell has focus.
     */
    public final void paintCurrentValueBackground(Graphics g, Rectangle bounds, boolean hasFocus)
    {

    }

    /**
     * Paints the currently selected item.
     *
     * @param g Graphics used to paint.
     * @param bounds Bounding rectangle to paint in.
     * @param hasFocus True indicates the cell has focus.
     */
    public final void paintCurrentValue(Graphics g, Rectangle bounds, boolean hasFocus)
    {
        ListCellRenderer renderer = comboBox.getRenderer();
        Component c;
        // Drawn as selected only while focused and the popup is closed. Index -1 marks a value
        // that is not a list row.
        if (hasFocus && !isPopupVisible(comboBox))
            c = renderer.getListCellRendererComponent(
                    listBox, comboBox.getSelectedItem(), -1, true, false);
        else
            c = renderer.getListCellRendererComponent(
                    listBox, comboBox.getSelectedItem(), -1, false, false);
        c.setFont(comboBox.getFont());
        if (comboBox.isEnabled())
            c.setForeground(foregroundColor);
        else
            c.setForeground(disabledColor);

        boolean shouldValidate = false;
        // A JPanel renderer must be validated so its children are laid out before painting.
        if (c instanceof JPanel)
            shouldValidate = true;

        // True for any JComponent renderer other than DefaultListCellRenderer. Such renderers are
        // made transparent only for this paint.
        boolean isDefRenderer = (c instanceof JComponent) && !(c instanceof DefaultListCellRenderer);
        boolean wasOpaque = isDefRenderer && ((JComponent) c).isOpaque();
        if (isDefRenderer)
            ((JComponent) c).setOpaque(false);

        currentValuePane.paintComponent(
                g, c, comboBox, bounds.x, bounds.y, bounds.width, bounds.height, shouldValidate);

        // Opacity is restored because the same renderer component also paints the popup list
        // cells.
        if (isDefRenderer)
            ((JComponent) c).setOpaque(wasOpaque);
    }

    /**
     * Returns the area that is reserved for drawing the currently selected item.
     *
     * @return a Rectangle value
     */
    protected final Rectangle rectangleForCurrentValue()
    {
        int width = comboBox.getWidth();
        int height = comboBox.getHeight();
        Insets insets = getInsets();
        // Falls back to the inner height when there is no arrow button; otherwise the button's
        // real width is used.
        int buttonHeight = height - (insets.top + insets.bottom);
        if (arrowButton != null)
            buttonHeight = arrowButton.getWidth();
        // Example: width 120, height 24, insets 2 on every side, button 18 gives x=4, y=4, w=95,
        // h=16. Right-to-left moves x past the button to 21.
        if (LayoutUtil.isLeftToRight(comboBox))
            return new Rectangle(
                    insets.left + 2,
                    insets.top + 2,
                    width - (insets.left + insets.right + buttonHeight + 3),
                    height - (insets.top + insets.bottom + 4));
        else
            return new Rectangle(
                    insets.left + buttonHeight + 1,
                    insets.top + 2,
                    width - (insets.left + insets.right + buttonHeight + 3),
                    height - (insets.top + insets.bottom + 4));
    }
}
