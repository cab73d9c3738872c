/*
 * Holds two ints fixed at construction and exposes them through getters only.
 */
package com.ixdaria.obc;

class IntPair
{
    private int first;
    private int second;

    public IntPair( int a, int b )
    {
        first  = a;
        second = b;
    }

    public final int getFirst()
    {
        return first;
    }

    public final int getSecond()
    {
        return second;
    }
}
