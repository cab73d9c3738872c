package com.ixdaria.ani.util.nix;

import com.ixdaria.encryptedio.SosNixUtil;

/**
 * The NixUtil for Sun OS under the name getInstance uses; see SosNixUtil.
 */
public class SosUtil extends SosNixUtil
{
	public SosUtil( boolean loadLibraryFlag )
	{
		super( loadLibraryFlag );
	}
}
