/*
 * Processor that keeps a reference to another processor given at construction.
 */
package com.ixdaria.obc;

public class DelegatingProcessor implements Processor
{
	private static int defaultCount = 10;

	private Processor delegate;

	public DelegatingProcessor(Processor delegate)
	{
		this.delegate = delegate;
	}
}
