/*
 * Provides a transparent label in a plain 12-point Dialog font whose preferred height is forced to
 * a set value, 19 by default, while its width stays whatever JLabel computes.
 */
package com.ixdaria.backup;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * <b>Label with explicitly defined height</b>
 * 
 */

public class HeightLabel extends JLabel
{

    /**
     * Zero or a negative value turns the override off, so getPreferredSize returns JLabel's own
     * height.
     */
    protected int preferredHeight = 19;


    public HeightLabel()
    {

        super();
        init();

    }


    public HeightLabel(String text)
    {

        super(text);
        init();

    }


    public HeightLabel(Icon icon)
    {

        super(icon);
        init();

    }


    private final void init()
    {

        try
        {
            configure();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }


    private final void configure()
    {

        setFont(new Font("Dialog", Font.PLAIN, 12));
        setOpaque(false);

    }


    public final Dimension getPreferredSize()
    {

        Dimension dim = super.getPreferredSize();
        if ( preferredHeight > 0 )
        {
            dim.height = preferredHeight;
        }
        return dim;

    }


    public final void setPreferredHeight(int height)
    {

        // Nothing is revalidated here, so the new height applies the next time layout asks for the
        // preferred size.
        this.preferredHeight = height;

    }

}
