package com.ixdaria.obcs;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Reads config/Profile.sys, which holds the profile as the server sent it.
 */
public class ProfileInputStream extends FilterInputStream
{
	public ProfileInputStream(InputStream in)
	{
		super(in);
	}
}
