package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ServletConstants;

/**
 * Sends the same parameters and query string as CopyFileBlock; only the request path differs.
 */
public class CdpCopyFileBlock extends CopyFileBlock
{
	/**
	 * Constructor
	 *
	 * @param sUserName
	 *            user name
	 * @param sClientId
	 *            client
	 * @param sBackupSet
	 *            the name of the backup set
	 * @param nLastFile
	 *            the sequence number
	 */
	public CdpCopyFileBlock(String sUserName, String sClientId, String sBackupSet, String sBackupJob,
			int nLastFile, AppContext context)
	{
		super(sUserName, sClientId, sBackupSet, sBackupJob, nLastFile, context);
	}

	/**
	 * Return server request
	 *
	 * @return java.lang.String
	 */
	public String getRequestPath()
	{
		StringBuffer tempsb = new StringBuffer();
		AppContext context = this.context;
		// Same layout as the parent's path, with "CdpCopyFile." in place of "CopyFile.".
		String requestPath = tempsb.append(AppContext.getInstance().getUriRoot()).append("CdpCopyFile.").append(ServletConstants.EXTENSION).toString();

		return new StringBuffer().append(requestPath).append(buildQueryString()).toString();
	}
}
