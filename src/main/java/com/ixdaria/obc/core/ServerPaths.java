package com.ixdaria.obc.core;

import com.ixdaria.backup.AppConstants;

/**
 * The paths on the backup server under which the stubs of each kind of backup set stand. Each
 * path ends with "/", so the stub name is appended to it.
 */
public class ServerPaths
{
	public static final String SCRIPT_EXTENSION = AppConstants.REQUEST_EXT;

	private static final String ROOT = "/obs/";

	public String getFilePath()
	{
		return ROOT;
	}

	public String getDominoPath()
	{
		return ROOT + "domino/";
	}

	public String getExchangePath()
	{
		return ROOT + "exchange/";
	}

	public String getMapiMailPath()
	{
		return ROOT + "mapi/";
	}

	public String getMsSvr08Path()
	{
		return ROOT + "mssvr08/";
	}

	public String getMssqlPath()
	{
		return ROOT + "mssql/";
	}

	public String getMsvmPath()
	{
		return ROOT + "msvm/";
	}

	public String getMySqlPath()
	{
		return ROOT + "mysql/";
	}

	public String getNotesPath()
	{
		return ROOT + "notes/";
	}

	public String getOracleDbPath()
	{
		return ROOT + "oracle/";
	}

	public String getShadowProtectPath()
	{
		return ROOT + "shadowprotect/";
	}

	public String getSystemStatePath()
	{
		return ROOT + "systemstate/";
	}

	public String getVmwarePath()
	{
		return ROOT + "vmware/";
	}
}
