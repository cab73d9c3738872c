/*
 * Scroll pane that installs custom styled scroll bars and a one-pixel coloured frame border.
 * Before normal painting it fills the area inside the border with a grey background when enabled,
 * or white when disabled.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

import com.ixdaria.obc.StyledScrollBar;

public class StyledScrollPane extends javax.swing.JScrollPane
{
    protected StyledScrollBar   horizontalBar = new StyledScrollBar(
            StyledScrollBar.HORIZONTAL);
    protected StyledScrollBar   verticalBar = new StyledScrollBar(
            StyledScrollBar.VERTICAL);

    protected Color background = ColorUtil.parseHex("D8D7D6");
    protected Color disabledBackground = Color.white;
    protected Color borderColor = ColorUtil.parseHex("B1B1B1");
    
    /**
     * ColorFrameBorder gets a reference to this pane and 1-pixel insets on every side; paint
     * subtracts these insets.
     */
    EmptyBorder border = new ColorFrameBorder(this, 1, 1, 1, 1);

    public StyledScrollPane()
    {
        super();
        init();

    }

    public StyledScrollPane(Component view, int vsbPolicy, int hsbPolicy)
    {
        super(view, vsbPolicy, hsbPolicy);
        init();
    }

    /**
     * A setup failure is printed and swallowed, leaving the pane with whatever parts were already
     * applied.
     */
    private final void init()
    {
        try
        {
            setupScrollBars();
            applyColors();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private final void setupScrollBars()
    {
        // setup custom horizontal scroll bar
        setHorizontalScrollBar(horizontalBar);

        // setup custom vertical scroll bar
        setVerticalScrollBar(verticalBar);

        setBorder(border);
        setOpaque(false);
    }

    private final void applyColors()
    {
        // Sets the same values as the field initializers, so after construction the colours are
        // the defaults.
        background = ColorUtil.parseHex("D8D7D6");

        disabledBackground = Color.white;
    }

    /**
     * Fills only the area inside the border. For example, a 100x50 pane with 1-pixel insets is
     * filled at (1,1) with size 98x48. The original colour is restored before super.paint, so
     * later painting doesn't inherit the fill colour.
     */
    public final void paint(Graphics g)
    {
        Color oldColor  = g.getColor();
        Rectangle r     = new Rectangle(getSize());
        int     left    = 0;
        int     top     = 0;
        int     width   = r.width;
        int     height  = r.height;
        Border  border  = getBorder();

        if (border != null)
        {
            Insets insets = border.getBorderInsets(this);
            left    += insets.left;
            top     += insets.top;
            width   -= insets.left + insets.right;
            height  -= insets.top + insets.bottom;
        }

        if (isEnabled())
            g.setColor(background);
        else
            g.setColor(disabledBackground);

        g.fillRect(left, top, width, height);
        g.setColor(oldColor);

        super.paint(g);
    }
}
