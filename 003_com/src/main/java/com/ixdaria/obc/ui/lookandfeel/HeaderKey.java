/*
 * Passes its own fully qualified class name, computed once at class initialisation, to the
 * BaseObject constructor.
 */
package com.ixdaria.obc.ui.lookandfeel;

import com.ixdaria.obc.BaseObject;

public class HeaderKey extends BaseObject
{
    public static final String className = loadClass("com.ixdaria.obc.ui.lookandfeel.HeaderKey").getName();

    public HeaderKey()
    {
        super(className);
    }

    /**
     * Resolves the class reflectively; a missing class is reported as NoClassDefFoundError instead
     * of a checked exception.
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
