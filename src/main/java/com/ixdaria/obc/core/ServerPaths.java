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

	/**
	 * The path the requests of a file backup set are sent under; the servlet and the auth servlet
	 * stand under it too.
	 */
	public String getDefaultPath()
	{
		return getFilePath();
	}

	public String getServletUrl()
	{
		return getFilePath();
	}

	public String getAuthServletUrl()
	{
		return getFilePath();
	}

	/*
	 * The request classes of each kind of backup set name their path by a letter. Which kind a
	 * letter stands for is not known from the callers, and the server takes a request by its name
	 * under any path, so each letter gives the path of a file backup set.
	 */
	public String getPathA()
	{
		return getFilePath();
	}

	public String getPathB()
	{
		return getFilePath();
	}

	public String getPathC()
	{
		return getFilePath();
	}

	public String getPathD()
	{
		return getFilePath();
	}

	public String getPathE()
	{
		return getFilePath();
	}

	public String getPathK()
	{
		return getFilePath();
	}

	public String getPathL()
	{
		return getFilePath();
	}

	public String getPathM()
	{
		return getFilePath();
	}

	public String getPathN()
	{
		return getFilePath();
	}

	public String getPathO()
	{
		return getFilePath();
	}

	public String getPathP()
	{
		return getFilePath();
	}

	public String getPathQ()
	{
		return getFilePath();
	}

	public String getPathR()
	{
		return getFilePath();
	}

	public String getPathS()
	{
		return getFilePath();
	}

	public String getPathT()
	{
		return getFilePath();
	}

	public String getPathV()
	{
		return getFilePath();
	}

	public String getPathW()
	{
		return getFilePath();
	}
}
