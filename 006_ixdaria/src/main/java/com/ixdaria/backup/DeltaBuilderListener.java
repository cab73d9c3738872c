/*
 * Keeps the builder it was made for; every callback stays a no-op.
 */
package com.ixdaria.backup;

class DeltaBuilderListener extends DeltaListenerAdapter
{
	final DeltaBuilder builder;

	DeltaBuilderListener(DeltaBuilder deltaBuilder)
	{
		super();
		this.builder = deltaBuilder;
	}
}
