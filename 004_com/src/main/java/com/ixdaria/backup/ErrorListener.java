/*
 * Callback that receives either a failed operation with its throwable or a plain text message.
 */
package com.ixdaria.backup;

public interface ErrorListener
{
    public void onError(String operation, Throwable t);

    public void onMessage(String text);
}
