/*
 * Gives FilterCallback no-op hooks; only beforeCommand can be overridden.
 */
package com.ixdaria.obc;

public abstract class EmptyLogAdapter implements FilterCallback
{
    public void beforeCommand(CommandItem e)
    {
    }

    public final void afterCommand(CommandItem e)
    {

    }
}
