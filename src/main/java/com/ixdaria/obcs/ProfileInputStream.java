package com.ixdaria.obcs;

import com.ixdaria.encryptedio.DecodingInputStream;

import java.io.InputStream;

/**
 * Reads config/Profile.sys, which keeps the profile in the encoded form EncodingOutputStream writes.
 */
public class ProfileInputStream extends DecodingInputStream
{
	public ProfileInputStream(InputStream in)
	{
		super(in);
	}
}
