/*
 * A clickable panel base that sets a preferred height of 37 and lays out an icon label and a text
 * label side by side with GridBagConstraints; setup errors are printed and swallowed.
 */
package com.ixdaria.backup;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public abstract class GridPanelBase extends AbstractClickablePanel
{
    public GridPanelBase()
    {
        try
        {
            this.addListeners();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private final void addListeners()
    {
        this.preferredHeight = 37;
        this.removeAll();
        // Anchor 15 is SOUTH and 17 is WEST, with fill NONE; the text label's weightx of 1 gives
        // it all the extra width.
        this.add(this.iconLabel, new GridBagConstraints(0, 0, 1, 1, 0.0D, 1.0D, 15, 0, new Insets(0, 0, 0, 0), 0, 0));
        this.add(this.textLabel, new GridBagConstraints(1, 0, 1, 1, 1.0D, 0.0D, 17, 0, new Insets(0, 1, 0, 0), 0, 0));
    }
}
