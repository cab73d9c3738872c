/*
 * Draws a table header with a two-tone background and leaves the column cells to the standard
 * header painting. Both constructors run the same setup. It adds a bottom-only border, turns off
 * opacity and column dragging, and prints any setup exception instead of throwing it. Painting
 * fills the whole header with the base color, then paints a top-to-bottom gradient over the lower
 * half.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

public class GradientTableHeader extends JTableHeader
{
    protected Color baseColor = ColorUtil.parseColor( "E7E7E7");
    protected Color gradientTop = ColorUtil.parseColor( "DCDCDC");
    protected Color gradientBottom = ColorUtil.parseColor( "EEEEEE");
    protected Color borderColor = ColorUtil.parseColor( "B1B1B1");

    public GradientTableHeader()
    {
        initHeader();
    }

    public GradientTableHeader( TableColumnModel pTableColumnModel)
    {
        super( pTableColumnModel);
        initHeader();
    }

    private final void configureHeader()
    {
        setBorder( new BottomLineBorder3( this, 0, 0, 1, 0));
        setOpaque( false);
        setReorderingAllowed( false);
    }

    private final void initHeader()
    {
        try
        {
            configureHeader();
        }
        catch ( Exception err)
        {
            err.printStackTrace();
        }
    }

    @Override
    protected final void paintComponent( Graphics pGraphics)
    {
        Graphics2D g2 = (Graphics2D) pGraphics;
        int width = getWidth();
        int height = getHeight();
        // For a 25-pixel header, pos is 12, so the gradient fills rows 12 to 24. A header under 2
        // pixels tall gets only the base fill.
        int pos = height / 2;
        g2.setColor( baseColor);
        g2.fillRect( 0, 0, width, height);
        if (pos > 0)
        {
            GradientPaint p1 = new GradientPaint( 0, pos, gradientTop, 0, height - 1,
                gradientBottom, false);
            g2.setPaint( p1);
            g2.fillRect( 0, pos, width, height - pos);
        }
        super.paintComponent( pGraphics);
    }
}
