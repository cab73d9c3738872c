/*
 * Radio button with a fixed look. A static block loads seven state icons from the /lnf classpath
 * folder once per class. Each instance installs those icons along with an empty border, a 12-point
 * plain Dialog font, no focus painting and no opaque background. Its preferred height is forced to
 * the height field, while the width comes from normal layout.
 */
package com.ixdaria.obc;

import java.awt.Dimension;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JRadioButton;

public class ThemedRadioButton extends JRadioButton
{
    protected int height;
    protected static Icon iconDefault;
    protected static Icon iconSelected;
    protected static Icon iconDisabled;
    protected static Icon iconDisabledSelected;
    protected static Icon iconPressed;
    protected static Icon iconRollover;
    protected static Icon iconRolloverSelected;

    public ThemedRadioButton()
    {
        height = 19;
        init();
    }

    public ThemedRadioButton(String name)
    {
        super(name);
        height = 19;
        init();
    }

    private final void init()
    {
        try
        {
            // Any exception while styling is printed and swallowed, so the button is still created
            // with whatever settings were applied before the failure.
            setupAppearance();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private final void setupAppearance()
    {
        setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        setFocusPainted(false);
        setFont(new Font("Dialog", Font.PLAIN, 12));
        setIcon(iconDefault);
        setRolloverIcon(iconRollover);
        setDisabledIcon(iconDisabled);
        setSelectedIcon(iconSelected);
        setPressedIcon(iconPressed);
        setRolloverSelectedIcon(iconRolloverSelected);
        setDisabledSelectedIcon(iconDisabledSelected);
        setOpaque(false);
    }

    public final Dimension getPreferredSize()
    {
        java.awt.Dimension preferredSize = super.getPreferredSize();
        // height is read on every call, so a subclass that changes it affects the next layout;
        // both constructors set it to 19.
        preferredSize.height = height;
        return preferredSize;
    }

    static 
    {
        iconDefault = new ImageIcon(ThemedRadioButton.class.getResource("/lnf/radiobtn_default.gif"));
        iconSelected = new ImageIcon(ThemedRadioButton.class.getResource("/lnf/radiobtn_selected.gif"));
        iconDisabled = new ImageIcon(ThemedRadioButton.class.getResource("/lnf/radiobtn_disabled.gif"));
        iconDisabledSelected = new ImageIcon(ThemedRadioButton.class.getResource("/lnf/radiobtn_disabledSelected.gif"));
        iconPressed = new ImageIcon(ThemedRadioButton.class.getResource("/lnf/radiobtn_pressed.gif"));
        iconRollover = new ImageIcon(ThemedRadioButton.class.getResource("/lnf/radiobtn_rollover.gif"));
        iconRolloverSelected = new ImageIcon(ThemedRadioButton.class.getResource("/lnf/radiobtn_rolloverSelected.gif"));
    }
}
