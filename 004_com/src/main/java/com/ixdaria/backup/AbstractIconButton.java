/*
 * Builds a 38 by 38 clickable panel that shows only an icon label, with an optional tooltip. The
 * constructors chain into the no-argument one, so the layout is set up before the icon and tooltip
 * are applied.
 */
package com.ixdaria.backup;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.Icon;

public abstract class AbstractIconButton extends AbstractClickablePanel
{    
    public AbstractIconButton()
    {
        try
        {
            // A failure while building the layout is printed and swallowed, so construction still
            // completes.
            addListeners();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public AbstractIconButton(Icon icon)
    {
        this();
        setIcon(icon);
    }
    
    public AbstractIconButton(Icon icon, String tooltip)
    {
        this(icon);
        setToolTipText(tooltip);
    }
    
    private final void addListeners()
    {
        selected = true;
        
        setPreferredSize(new Dimension(38, 38));
        
        // Clears whatever the superclass put in the panel, so the inherited icon label is the only
        // child and fills its grid cell.
        removeAll();
        add(iconLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
            ,GridBagConstraints.NORTH, GridBagConstraints.BOTH,
            new Insets(0, 0, 0, 0), 0, 0));              

    }

    /**
     * Final and empty, so text passed here is dropped and the button stays icon-only.
     */
    public final void setText(String text)
    {
        // ignore setText(), not required in icon button
    }
         
}
