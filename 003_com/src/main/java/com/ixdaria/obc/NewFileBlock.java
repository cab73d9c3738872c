package com.ixdaria.obc;

public class NewFileBlock extends NewFileItemBase
{
	public NewFileBlock(String blockId, String str, String str2, String str3, int param, BackupContext user)
	{
		super(blockId, str, str2, str3, param, user);
	}
	
	/**
	 * The new-file path, "NewFile." plus the client suffix, then the block's query string.
	 */
	public final String getUrl()
	{
		return new StringBuffer().append(BackupContext.getUrlConfig().getNewFilePath()).append("NewFile.").append(ClientInfo.urlSuffix).append(buildQueryString()).toString();
	}
}
