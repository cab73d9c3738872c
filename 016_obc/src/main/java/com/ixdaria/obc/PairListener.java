/*
 * Listener for PairEvent notifications when a pair is added, updated or removed.
 */
package com.ixdaria.obc;

import java.util.EventListener;

public interface PairListener extends EventListener
{
   public void onAdded     (PairEvent pair);
   public void onUpdated   (PairEvent pair);
   public void onRemoved   (PairEvent pair);
   
}
