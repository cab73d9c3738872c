/*
 * Paints a sidebar with colors taken from the ActionPanel. The preferred width is clamped to
 * between 210 and 250, a vertical gradient is filled below y=29, a right edge line and an outline
 * are drawn, and then the default painting runs.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.JPanel;

class SidebarPanel extends JPanel
{
    private final ActionPanel m_dialog;

    SidebarPanel( ActionPanel dialog )
    {
        m_dialog = dialog;
    }

    public final Dimension getPreferredSize()
    {
        Dimension dimension = super.getPreferredSize();

        // For example, a width of 180 becomes 210, 300 becomes 250, and 230 is unchanged; the
        // height is left as it is.
        if( dimension.width < 210 )
        {
            dimension.width = 210;
        }
        else if( dimension.width > 250 )
        {
            dimension.width = 250;
        }

        return dimension;
    }

    protected final void paintComponent( Graphics g )
    {
        int width = getWidth();
        int height = getHeight();
        Graphics2D g2 = (Graphics2D) g;
        Paint backupPaint = g2.getPaint();
        g2.setPaint( new GradientPaint(
            0.0f,
            29.0f,
            m_dialog.backgroundColor,
            0.0f,
            height - 30,
            m_dialog.lightColor,
            false
        ) );

        // For a 220 by 400 panel this fills 213 by 370 starting at (1, 29), leaving the top 29
        // rows and a strip on the right unfilled.
        g2.fillRect( 1, 29, width - 7, height - 30 );
        // The original paint and color are restored so that super.paintComponent and later drawing
        // do not pick up the gradient or border colors.
        g2.setPaint( backupPaint );

        Color backupColor = g.getColor();
        g.setColor( m_dialog.borderColor2 );
        g.drawLine( width - 1, 0, width - 1, height - 1 );
        g.setColor( m_dialog.selectedColor );
        g.drawRect( 0, 0, width - 6, height - 1 );
        g.setColor( backupColor );

        super.paintComponent( g );
    }
}
