/*
 * A BaseObject built with its own fully qualified class name, resolved once during static
 * initialisation.
 */
package com.ixdaria.obc.ui.lookandfeel;

import com.ixdaria.obc.BaseObject;

public class ButtonKey extends BaseObject
{
    public static final String className = loadClass("com.ixdaria.obc.ui.lookandfeel.ButtonKey").getName();

    public ButtonKey()
    {
        super(className);
    }

    static final Class loadClass(String className)
    {
        try
        {
            return (Class.forName(className));
        }
        catch(ClassNotFoundException exception)
        {
            // Rethrown as an Error so the static initialiser need not declare a checked exception.
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }
}
