/*
 * A LockMap sized at 4096 by default whose isStopped always reports false.
 */
package com.ixdaria.obc;

public class DefaultBuffer extends LockMap
{
    public DefaultBuffer()
    {
        this(4096);
    }

    public DefaultBuffer(int bufSize)
    {
        super(bufSize);
    }

    public final synchronized boolean isStopped()
    {        
        return false;
    }
}
