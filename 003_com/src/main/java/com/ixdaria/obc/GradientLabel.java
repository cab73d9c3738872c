/*
 * Paints a label with a flat grey background and a vertical gradient over its lower half, then
 * draws the label's own text and icon on top. setFixedHeight can pin the preferred height, while
 * the width still comes from JLabel.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.JLabel;

public class GradientLabel
    extends JLabel
{

    protected Color bgColor = ColorUtil.parseColor( "E7E7E7" );

    protected Color gradientTopColor = ColorUtil.parseColor( "DCDCDC" );

    protected Color gradientBottomColor = ColorUtil.parseColor( "EEEEEE" );

    /**
     * -1 means no fixed height; any other value replaces the preferred height.
     */
    protected int fixedHeight = -1;

    public GradientLabel()
    {
        initialize();
    }

    private final void initialize()
    {
        try
        {
            // Not opaque, so JLabel does not fill its own background over the gradient painted
            // here.
            setOpaque( false );
            resetColors();
        }
        catch( Exception ex )
        {
            ex.printStackTrace();
        }
    }

    private final void resetColors()
    {
        bgColor = ColorUtil.parseColor( "E7E7E7" );
        gradientTopColor = ColorUtil.parseColor( "DCDCDC" );
        gradientBottomColor = ColorUtil.parseColor( "EEEEEE" );
    }

    public final Dimension getPreferredSize()
    {
        Dimension dimension = super.getPreferredSize();
        if( fixedHeight != -1 )
        {
            dimension.height = fixedHeight;
        }
        return dimension;
    }

    public final void setFixedHeight( int i )
    {
        fixedHeight = i;
    }

    protected final void paintComponent( Graphics g )
    {
        Graphics2D g2 = (Graphics2D) g;
        int width = getWidth();
        int height = getHeight();
        // For height 30, halfHeight is 15 and the gradient covers rows 15 to 29; heights below 2
        // give halfHeight 0 and only the flat fill.
        int halfHeight = height / 2;
        g2.setColor( bgColor );
        g2.fillRect( 0, 0, width, height );
        if( halfHeight > 0 )
        {
            g2.setPaint( new GradientPaint( 0.0F, halfHeight, gradientTopColor, 0.0F, height - 1, gradientBottomColor, false ) );
            g2.fillRect( 0, halfHeight, width, height - halfHeight );
        }
        // Called last so that the text and icon are drawn over the background.
        super.paintComponent( g );
    }

}
