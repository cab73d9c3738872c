package com.ixdaria.obc;

/**
 * A stage that bytes are handed on to.
 */
public interface Processor {
}
