package com.ixdaria.obc;

/**
 * The processor used when no other is given.
 */
public class DefaultProcessor implements Processor {
}
