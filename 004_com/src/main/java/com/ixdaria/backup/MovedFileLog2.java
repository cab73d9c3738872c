/*
 * Builds the moved-file request: arguments go unchanged to FileOperation, and the URL joins the
 * platform's moved-file prefix, "MovedFile.", the shared suffix and the query string.
 */
package com.ixdaria.backup;

public class MovedFileLog2 extends FileOperation
{
	public MovedFileLog2(String serverAddr, String loginName, String loginPwd, String bsetID, int lvIndex, ObcConfig config)
	{
		super(serverAddr, loginName, loginPwd, bsetID, lvIndex, config);
	}

	public final String getRequestUrl()
	{
		return config.getPlatform().getMovedFilePrefix() + "MovedFile." + AppConstants.suffix + buildQueryString();
	}
}
