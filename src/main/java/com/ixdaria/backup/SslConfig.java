package com.ixdaria.backup;

/**
 * The SSL parameters of a ServerConfig; a server set up with the defaults takes them as they are.
 */
public class SslConfig
{
	public SslConfig()
	{
	}
}
