/*
 * LineBorder whose color can be changed after creation, e.g. to highlight a component.
 */
package com.ixdaria.obc;

import java.awt.Color;

import javax.swing.border.LineBorder;

/**
 * Line border whose color can be changed.
 */ 
public class HighlightBorder extends LineBorder
{
    public HighlightBorder(Color color)
    {
        super(color);
    }
           
    public HighlightBorder(Color color, int thickness)
    {
        super(color, thickness);
    }
        
    /**
     * Writes LineBorder's protected lineColor; the new color appears only when the bordered
     * component is next painted.
     */
    public final void setLineColor(Color color)
    {
        lineColor= color;
    }    
}
