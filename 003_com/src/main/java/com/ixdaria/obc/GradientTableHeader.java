/*
 * A table header painted with a flat background and a vertical gradient over its lower half, drawn
 * with a bottom line border and with column reordering turned off.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class GradientTableHeader extends JTableHeader
{
    protected Color backgroundColor = ColorUtil.parseHex("E7E7E7");
    protected Color gradientTopColor = ColorUtil.parseHex("DCDCDC");
    protected Color gradientBottomColor = ColorUtil.parseHex("EEEEEE");
    protected Color borderColor = ColorUtil.parseHex("B1B1B1");

    public GradientTableHeader()
    {
        initialize();
    }

    public GradientTableHeader(TableColumnModel model)
    {
        super(model);
        initialize();
    }

    private final void configureHeader()
    {
        setBorder(new BottomLineBorder(this, 0, 0, 1, 0));
        // Non-opaque, so the superclass paint does not fill the background over the custom
        // painting.
        setOpaque(false);
        setReorderingAllowed(false);
    }

    private final void initialize()
    {
        // Setup failures are printed and ignored, leaving the header with its default settings.
        try
        {
            configureHeader();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    protected final void paintComponent(Graphics g)
    {
        Graphics2D g2d = (Graphics2D)g;

        int w = getWidth();
        int h = getHeight();
        // Example: a height of 24 puts top at 12, so the gradient fills rows 12 to 23 from the top
        // color to the bottom color; a height of 0 or 1 skips the gradient.
        int top = h / 2;
        //paint background
        g2d.setColor(backgroundColor);
        g2d.fillRect(0, 0, w, h);
        //paint lower half gradient
        if(top > 0)
        {
            GradientPaint gp = new GradientPaint(0, top, gradientTopColor, 0, h - 1, gradientBottomColor, false);
            g2d.setPaint(gp);
            g2d.fillRect(0, top, w, h - top);
        }
        // Called last so the column labels are drawn over the painted background.
        super.paintComponent(g);
    }
}
