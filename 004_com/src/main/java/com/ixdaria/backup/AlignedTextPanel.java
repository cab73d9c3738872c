/*
 * Draws a single line of text whose horizontal offset is fixed by setText from the panel's current
 * width. paintComponent places the baseline one font ascent down, so the text's top meets the
 * panel's top.
 */
package com.ixdaria.backup;

import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * <code>JPanel</code> that allows alignment of its text to left,
 * right or middle.
 *
 */
public class AlignedTextPanel extends JPanel
{

    int textX = 0;
    String text = "";

    private final FontMetrics currentFontMetrics()
    {
        return getFontMetrics(getFont());
    }

    private final int fontAscent()
    {
        return currentFontMetrics().getAscent();
    }

    protected final int getTextX()
    {
        return 0 + 0 + textX;
    }

    protected final int getTextBaseline()
    {
        return 0 + fontAscent();
    }

    public final int getTextWidth()
    {
        return currentFontMetrics().stringWidth(text);
    }

    protected final void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        g.drawString(text, getTextX(), getTextBaseline());
    }

    public final void setText(String str, int align)
    {
        if (str == null)
        {
            str = "";
        }

        text = str;

        // The offset is not recomputed on resize. For width 100 and text width 40, center gives
        // (100-40)/2 = 30 and right gives 60. Text wider than the panel gets a negative offset.
        if (align == SwingConstants.CENTER)
        {
            textX = (getWidth() - getTextWidth()) / 2;
        }
        else if (align == SwingConstants.RIGHT)
        {
            textX = getWidth() - getTextWidth();
        }
        else
        {
            textX = 0;
        }

        repaint();
    }
}
