/*
 * Receives status text through onMessage, one string per call.
 */
package com.ixdaria.backup;

public interface StatusListener

{
    public void onMessage(String message);
}
