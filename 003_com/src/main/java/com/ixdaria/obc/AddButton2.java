/*
 * Gives add buttons their four state icons (default, disabled, pressed and rollover), loaded once
 * per class from the /images resources and applied in the constructor.
 */
package com.ixdaria.obc;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public abstract class AddButton2 extends IconButton
{
	static Icon addIcon = new ImageIcon((AddButton2.classCache == null ? (AddButton2.classCache = loadClass("com.ixdaria.obc.AddButton2")) : AddButton2.classCache).getResource("/images/btn_add_default.gif"));
	static Icon addDisabledIcon = new ImageIcon((AddButton2.classCache == null ? (AddButton2.classCache = loadClass("com.ixdaria.obc.AddButton2")) : AddButton2.classCache).getResource("/images/btn_add_disabled.gif"));
	static Icon addPressedIcon = new ImageIcon((AddButton2.classCache == null ? (AddButton2.classCache = loadClass("com.ixdaria.obc.AddButton2")) : AddButton2.classCache).getResource("/images/btn_add_pressed.gif"));
	static Icon addRolloverIcon = new ImageIcon((AddButton2.classCache == null ? (AddButton2.classCache = loadClass("com.ixdaria.obc.AddButton2")) : AddButton2.classCache).getResource("/images/btn_add_rollover.gif"));
	/**
	 * Has no initializer: static fields initialize in textual order, the icon lines above fill
	 * this in first, and an initializer here would reset it after them.
	 */
	static Class classCache;

	/**
	 * Icon setup errors are printed, not thrown, so construction still succeeds.
	 */
	public AddButton2()
	{
		try
		{
			initButton();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private final void initButton()
	{
		setIcon(addIcon);
		setDisabledIcon(addDisabledIcon);
		setPressedIcon(addPressedIcon);
		setRolloverIcon(addRolloverIcon);
	}

    /**
     * Turns the checked ClassNotFoundException into an unchecked error so the static field
     * initializers can call it.
     */
    static final Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
