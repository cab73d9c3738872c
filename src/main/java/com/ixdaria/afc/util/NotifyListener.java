package com.ixdaria.afc.util;

/**
 * The listener of UtilEvent under the name these callers use.
 */
public interface NotifyListener extends UtilEventListener {
}
