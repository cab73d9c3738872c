package com.ixdaria.afc.util;

/**
 * The adapter of UtilEventListener (and NotifyListener) under the name its callers use.
 */
public abstract class UtilEventAdapter extends com.ixdaria.afc.event.UtilEventAdapter implements NotifyListener {
}
