/*
 * Callback contract that receives one text message per call.
 */
package com.ixdaria.obc;

public interface MessageHandler
{
    public abstract void handleMessage(String message);
}
