/*
 * Listener contract with a single no-argument callback, statusChanged, carrying no event data.
 */
package com.ixdaria.obc;

import java.util.EventListener;

public interface StatusListener extends EventListener
{
   void statusChanged();
}
