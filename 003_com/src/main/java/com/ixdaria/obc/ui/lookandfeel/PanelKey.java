/*
 * A BaseObject whose identifier is the fully qualified name of this class, computed once in a
 * static initialiser.
 */
package com.ixdaria.obc.ui.lookandfeel;

import com.ixdaria.obc.BaseObject;

public class PanelKey extends BaseObject
{
    public static final String className = loadClass("com.ixdaria.obc.ui.lookandfeel.PanelKey").getName();

    public PanelKey()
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
            // Converted to an Error because a static field initialiser cannot throw the checked
            // ClassNotFoundException.
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }
}
