package com.ixdaria.obc;

/**
 * Base of the cipher stages.
 */
public abstract class BaseCipher {
}
