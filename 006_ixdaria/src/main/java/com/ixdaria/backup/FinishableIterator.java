/*
 * An Iterator with one extra method, finish, for implementers to define.
 */
package com.ixdaria.backup;

import java.util.Iterator;

public abstract interface FinishableIterator extends Iterator
{
  public abstract void finish();
}
