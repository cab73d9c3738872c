/*
 * Declares one method, getIndexes, for types that expose an array of Index objects.
 */
package com.ixdaria.obc;

public interface IndexHolder
{

	Index[] getIndexes();
	

}
