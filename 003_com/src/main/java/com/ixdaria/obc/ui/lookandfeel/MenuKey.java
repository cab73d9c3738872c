/*
 * Hands its own fully qualified class name, resolved once when the class initialises, to
 * BaseObject as its identifier.
 */
package com.ixdaria.obc.ui.lookandfeel;

import com.ixdaria.obc.BaseObject;

public class MenuKey extends BaseObject
{
    public static final String className = loadClass("com.ixdaria.obc.ui.lookandfeel.MenuKey").getName();

    public MenuKey()
    {
        super(className);
    }

    /**
     * Uses Class.forName; if the name cannot be resolved the lookup fails with
     * NoClassDefFoundError.
     */
    static final Class loadClass(String className)
    {
        try
        {
            return (Class.forName(className));
        }
        catch(ClassNotFoundException exception)
        {
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }
}
