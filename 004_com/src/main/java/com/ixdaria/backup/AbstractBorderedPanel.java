/*
 * Builds a clickable panel with a line border and a two-column layout of an icon and a text label,
 * then recolors its background, border and highlight from the current theme. The constructor lays
 * out first and themes second, so the border object is already installed when its line color
 * changes.
 */
package com.ixdaria.backup;

import java.awt.GridBagConstraints;
import java.awt.Insets;

public abstract class AbstractBorderedPanel extends AbstractClickablePanel
{
    protected ColoredLineBorder border = new ColoredLineBorder(ColorUtil.parseColor("B2D4EC"));

    public AbstractBorderedPanel()
    {
        // An exception during setup is printed and swallowed rather than thrown to the caller, so
        // a partly built panel can result.
        try
        {
            this.addListeners();

            // adjust color
            this.afterInit();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private final void addListeners()
    {
        this.preferredHeight = 57;
        this.margin = new Insets(1,1,1,1);

        this.setBorder(this.border);
        this.setOpaque(true);

        // Removing all children first leaves the inherited icon and text labels as the panel's
        // only components.
        this.removeAll();

        this.add(this.iconLabel,
                 new GridBagConstraints(0, 0, 1, 1, 0.0, 1.0,
                                        GridBagConstraints.SOUTH, GridBagConstraints.NONE,
                                        new Insets(0, 0, 0, 0), 0, 0));

        this.add(this.textLabel,
                 new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                        GridBagConstraints.WEST, GridBagConstraints.NONE,
                                        new Insets(0, 1, 0, 0), 0, 0));
    }

    private final void afterInit()
    {
        // With no color scheme, the defaults set during layout stay in place.
        ColorScheme cs = ThemeManager.getColorScheme();
        if (cs != null)
        {
            this.setBackground(cs.getBackgroundColor());
            this.border.setLineColor(cs.getBorderColor());
            this.setHighlightColor(cs.getHighlightColor());
        }
    }
}
