/*
 * Raw Iterator that adds a close method with no result.
 */
package com.ixdaria.vmhost;

import java.util.Iterator;

public interface Closeable
	extends Iterator
{
	public abstract void close();

}
