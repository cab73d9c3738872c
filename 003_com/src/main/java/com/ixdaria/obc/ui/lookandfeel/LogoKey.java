/*
 * A BaseObject identified by its own fully qualified class name, which the static field resolves
 * once at load time.
 */
package com.ixdaria.obc.ui.lookandfeel;

import com.ixdaria.obc.BaseObject;

public class LogoKey extends BaseObject
{
    public static final String className = loadClass("com.ixdaria.obc.ui.lookandfeel.LogoKey").getName();

    public LogoKey()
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
            // Turns ClassNotFoundException into an Error, so a failure stops static initialisation
            // of className.
            throw new NoClassDefFoundError(exception.getMessage());
        }
    }
}
