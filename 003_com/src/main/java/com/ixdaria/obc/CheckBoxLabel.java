/*
 * A label that shows a check box by switching among four bordered icons (unchecked, checked and
 * their greyed forms), chosen by an integer state from 0 to 3. It starts unchecked and centred,
 * and reports a fixed preferred height unless that height is negative.
 */
package com.ixdaria.obc;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class CheckBoxLabel extends JLabel
{
    protected Icon uncheckedIcon =
        new BorderedIcon(this, CheckBoxLabel.class.getResource("/images/chkbox_whiteUnselected.gif"));

    protected Icon checkedIcon =
        new BorderedIcon(this, CheckBoxLabel.class.getResource("/images/chkbox_whiteSelected.gif"));

    protected Icon disabledUncheckedIcon =
        new BorderedIcon(this, CheckBoxLabel.class.getResource("/images/chkbox_grayUnselected.gif"));

    protected Icon disabledCheckedIcon =
        new BorderedIcon(this, CheckBoxLabel.class.getResource("/images/chkbox_graySelected.gif"));

    protected Color darkShadowColor = UIManager.getColor("CheckBox.darkShadow");

    protected Color shadowColor = UIManager.getColor("CheckBox.shadow");

    /**
     * Any negative value makes getPreferredSize keep the height JLabel computes.
     */
    protected int preferredHeight = 19;

    /**
     * 0 unchecked, 1 checked, 2 disabled unchecked, 3 disabled checked; setState keeps it in step
     * with the icon.
     */
    protected int state = 0;

    protected boolean enabled = true;

    public CheckBoxLabel()
    {
        setIcon(uncheckedIcon);
        setHorizontalAlignment(SwingConstants.CENTER);
        setVerticalAlignment(SwingConstants.CENTER);
    }

    public final Dimension getPreferredSize()
    {
        final Dimension dim = super.getPreferredSize();

        if (preferredHeight < 0)
        {
            return dim;
        }

        dim.height = preferredHeight;
        return dim;
    }

    /**
     * Only the flag is stored and super is not called, so the icon changes only through setState
     * with 2 or 3.
     */
    public final void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }

    public final void setState(int state)
    {
        // Passing the current state returns at once without touching the icon.
        if (this.state == state)
        {
            return;
        }

        // Out-of-range values fall back to 0; for example, setState(7) shows the unchecked icon
        // and stores 0.
        if (state < 0 || 3 < state)
        {
            state = 0;
        }

        switch (state)
        {
            case 0:
                setIcon(uncheckedIcon);
                break;
            case 1:
                setIcon(checkedIcon);
                break;
            case 2:
                setIcon(disabledUncheckedIcon);
                break;
            case 3:
                setIcon(disabledCheckedIcon);
                break;
        }

        this.state = state;
    }
}
