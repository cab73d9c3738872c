package com.ixdaria.afc.util;

import com.ixdaria.ani.util.WindowsUtil;

/**
 * The Windows facts of WindowsUtil (such as the domain name) under the name the cluster manager
 * uses; SUPPORTED tells whether its native library can be used on this system.
 */
public class DomainInfo extends WindowsUtil
{
	public static final boolean SUPPORTED = nativeSupported;
}
