package com.ixdaria.encryptedio;

/**
 * A table key; the table keeps its rows in the keys' order.
 */
public interface OrderedKey extends Comparable
{
	Object clone();
}
