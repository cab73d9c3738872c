package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ServletConstants;

/**
 * <p>
 * Description: Block for the CopyFile request
 * </p>
 */
public class CopyFileBlock extends BackupBlock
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
	public CopyFileBlock(String sUserName, String sClientId, String sBackupSet, String sBackupJob,
			int nLastFile, AppContext context)
	{
		// The int is widened to long and sent as SEQ; no PATH is set, so the query never has a
		// name key.
		super(sUserName, sClientId, sBackupSet, sBackupJob, nLastFile, context);
	}

	/**
	 * Return server request
	 *
	 * @return server request URL
	 */
	public String getRequestPath()
	{
		StringBuffer tempsb = new StringBuffer();
		AppContext context = this.context;
		
		// Path is the URI root, then "CopyFile.", then the extension, followed by the query
		// string.
		String requestPath = tempsb.append(AppContext.getInstance().getUriRoot()).append("CopyFile.").append(ServletConstants.EXTENSION).toString();

		return new StringBuffer().append(requestPath).append(buildQueryString()).toString();
	}

	/**
	 * Instantiates the related block classes once when this class is loaded.
	 */
	static
	{
		// Runs once when the class is loaded, so every constructor reached here is called with
		// empty strings, zero and a null context.
		new CopyFileBlock("", "", "", "", 0, null);
		new CopyFileNameE("", "", "", "", 0, null);
		new CopyFileNameRootO("", "", "", "", 0, null);
		new CopyFileNameA("", "", "", "", 0, null);
		new CopyFileNameRootL("", "", "", "", 0, null);
		new CopyFileNameM("", "", "", "", 0, null);
		new CopyFileNameD("", "", "", "", 0, null);
		new CopyFileNameQ("", "", "", "", 0, null);
		new CopyFileNameR("", "", "", "", 0, null);
		new CopyFileNameB("", "", "", "", 0, null);
		new CopyFileNameRootT("", "", "", "", 0, null);
		new CdpCopyFileBlock("", "", "", "", 0, null);
		new CopyFileNameC("", "", "", "", 0, null);
		new CopyFileNameW("", "","","", 0, null);
	}
}
