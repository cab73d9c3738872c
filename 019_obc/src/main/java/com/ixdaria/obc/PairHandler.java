/*
 * Callback contract that receives two strings in each call.
 */
package com.ixdaria.obc;

public interface PairHandler
{
    public abstract void handlePair(String first, String second);
}
