/*
 * An unchecked error whose no-argument form takes its message from DefaultSettings under
 * defaultName.
 */
package com.ixdaria.backup;

public class ObcRuntimeException2
extends RuntimeException
{
	private final static DefaultSettings resources = new DefaultSettings();
	public ObcRuntimeException2()
	{
		this(  resources.getMessage( DefaultSettings.defaultName ) );
	}

	public ObcRuntimeException2(String message)
	{
		super(message);
	}

	final static DefaultSettings getResources()
	{
		return resources;
	}
	
}
