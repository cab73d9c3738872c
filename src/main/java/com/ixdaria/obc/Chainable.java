package com.ixdaria.obc;

/**
 * A record that links to the one after it.
 */
public interface Chainable
{
	Chainable next();
}
