/*
 * Contract for a last-in, first-out stack of objects, implemented by LinkedStack.
 */
package com.ixdaria.backup;

public interface Stack2
{
	public void push(Object o);
	public Object pop();
	public Object peek();
	public int size();
	public boolean isEmpty();
}
