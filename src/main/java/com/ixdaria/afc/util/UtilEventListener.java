package com.ixdaria.afc.util;

/**
 * The listener of UtilEvent under the name its callers use.
 */
public interface UtilEventListener extends com.ixdaria.afc.event.UtilEventListener {
}
