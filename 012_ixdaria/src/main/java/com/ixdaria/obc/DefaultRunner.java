/*
 * Output buffer preset with a default processor wrapped in a delegating processor.
 */
package com.ixdaria.obc;

public class DefaultRunner extends ByteOutputBuffer
{
	public DefaultRunner()
	{
		super(new DelegatingProcessor(new DefaultProcessor()));
	}
}
