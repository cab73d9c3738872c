/*
 * Resolves a class by name, rethrowing a missing class as an unchecked NoClassDefFoundError with
 * the original exception attached as its cause.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

class ClassLoaderHelper
{
static Class classRef;

static Class loadClass(String n)
{
    try
    {
        return Class.forName(n);
    }
    catch (ClassNotFoundException e)
    {
        throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
}
}
