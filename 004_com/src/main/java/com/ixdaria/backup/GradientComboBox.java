/*
 * Combo box painted with a vertical gradient fill and a one-pixel border, switching to flat,
 * lighter colors when disabled. Construction installs a ThemeSettings editor, an empty border, a
 * GradientComboBoxUI and a 12-point Dialog font, then resets the colors. The preferred height is
 * pinned to rowHeight.
 */
package com.ixdaria.backup;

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

public class GradientComboBox extends JComboBox {
    /**
     * Preferred height in pixels; a negative value makes getPreferredSize return the parent's size
     * untouched.
     */
    protected int rowHeight = 19;
    protected Color borderColor = ColorUtil.parseHex("B1B1B1");
    protected Color disabledBorderColor = ColorUtil.parseHex("D3D3D3");
    protected Color gradientTopColor = ColorUtil.parseHex("D8D8D8");
    protected Color gradientBottomColor = Color.white;
    protected Color disabledColor = Color.white;
    protected GradientComboBoxUI comboUi = new GradientComboBoxUI();

    public GradientComboBox() {
        super();
        init();
    }

    public GradientComboBox(Object[] itmes) {
        super(itmes);
        init();
    }

    private void init() {
        // Any exception during setup is printed and swallowed, so construction still completes
        // with whatever settings were applied before the failure.
        try {
            setupComponent();
            resetColors();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private final void setupComponent() {
        setEditor(new ThemeSettings());
        setBorder(new EmptyBorder(0, 0, 0, 0));
        setUI(comboUi);
        setOpaque(false);
        setFont(new Font("Dialog", Font.PLAIN, 12));
    }

    private final void resetColors() {
        borderColor = ColorUtil.parseHex("B1B1B1");
        disabledBorderColor = ColorUtil.parseHex("D3D3D3");
        gradientTopColor = ColorUtil.parseHex("D8D8D8");
        gradientBottomColor = Color.white;
        disabledColor = Color.white;
    }

    public Dimension getPreferredSize() {
        Dimension prefs = super.getPreferredSize();
        if (rowHeight < 0) {
            return prefs;
        }
        prefs.height = rowHeight;
        // Example: a parent preference of 80x24 with rowHeight 19 yields 85x19.
        prefs.width +=  5;
        return prefs;
    }

    protected final void paintComponent(Graphics g) {
        final boolean enabled = isEnabled();
        final Rectangle rect = getBounds();
        final Graphics2D g2 = (Graphics2D) g;
        final Paint p = g2.getPaint();
        Color tColor = gradientTopColor;
        Color bColor = gradientBottomColor;
        if (!enabled) {
            tColor = disabledColor;
            bColor = disabledColor;
        }
        // The gradient runs from y=1 to height-2. When disabled, both ends use disabledColor,
        // which gives a flat fill.
        g2.setPaint(new GradientPaint(2, 1, tColor, 2, rect.height - 2, bColor, false));
        g2.fillRect(1, 1, rect.width - 2, rect.height - 2);
        // The caller's Paint is restored so that border lines and super.paintComponent are not
        // drawn with the gradient.
        g2.setPaint(p);
        final Color sc = g.getColor();
        if (enabled) {
            g.setColor(borderColor);
        } else {
            g.setColor(disabledBorderColor);
        }
        // Each of the four lines stops one pixel short of the ends, so the corner pixels are never
        // painted.
        g.drawLine(1, 0, rect.width - 2, 0);
        g.drawLine(0, 1, 0, rect.height - 2);
        g.drawLine(1, rect.height - 1, rect.width - 2, rect.height - 1);
        g.drawLine(rect.width - 1, 1, rect.width - 1, rect.height - 2);
        g.setColor(sc);
        super.paintComponent(g);
    }

}
