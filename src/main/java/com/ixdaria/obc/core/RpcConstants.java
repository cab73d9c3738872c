package com.ixdaria.obc.core;

import com.ixdaria.backup.AppConstants;

/**
 * Names shared by the server's RPC requests.
 */
public class RpcConstants
{
	/**
	 * Extension of an RPC name in its path, e.g. "GetProfile" + "." + rpcSuffix.
	 */
	public static final String rpcSuffix = AppConstants.REQUEST_EXT;
}
