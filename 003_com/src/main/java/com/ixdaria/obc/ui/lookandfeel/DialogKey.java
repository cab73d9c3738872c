/*
 * Creates a BaseObject named after its own fully qualified class, a name looked up once when the
 * class loads.
 */
package com.ixdaria.obc.ui.lookandfeel;

import com.ixdaria.obc.BaseObject;

public class DialogKey extends BaseObject
{
    public static final String className = loadClass("com.ixdaria.obc.ui.lookandfeel.DialogKey").getName();

    public DialogKey()
    {
        super(className);
    }

    /**
     * Class.forName failure becomes NoClassDefFoundError, so it surfaces while initialising
     * className.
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
