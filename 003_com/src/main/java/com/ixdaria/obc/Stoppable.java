/*
 * Contract for objects that can report whether they have been stopped.
 */
package com.ixdaria.obc;

public interface Stoppable
{
	public boolean isStopped();
}
