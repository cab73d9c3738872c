/*
 * Fixed settings for the "obm" product: a base path, one folder under it per backup type, a start
 * marker string and three feature switches, each returned as a constant.
 */
package com.ixdaria.backup;

public class ObmProductSettings extends AppConstants
{
	public final String getProductCode()
	{
		return "obm";
	}

	public final String getBasePath()
	{
		return "/obs/obm5.5/";
	}

	/**
	 * Every type path is the base path plus one folder and a trailing slash, so changing the base
	 * means changing each of them too.
	 */
	public final String getFilePath()
	{
		return "/obs/obm5.5/file/";
	}

	public final String getMssqlPath()
	{
		return "/obs/obm5.5/mssql/";
	}

	public final String getMsExchangePath()
	{
		return "/obs/obm5.5/msexchange/";
	}

	public final String getOracleDbPath()
	{
		return "/obs/obm5.5/oracledb/";
	}

	public final String getNotesPath()
	{
		return "/obs/obm5.5/notes/";
	}

	public final String getDominoPath()
	{
		return "/obs/obm5.5/domino/";
	}

	public final String getMysqlPath()
	{
		return "/obs/obm5.5/mysql/";
	}

	public final String getSystemStatePath()
	{
		return "/obs/obm5.5/systemstate/";
	}

	public final String getShadowProtectBareMetalPath()
	{
		return "/obs/obm5.5/shadowProtectBareMetal/";
	}

	public final String getWinServer2008BareMetalPath()
	{
		return "/obs/obm5.5/winServer2008BareMetal/";
	}

	public final String getMapiMailPath()
	{
		return "/obs/obm5.5/mapimail/";
	}

	public final String getAdsPath()
	{
		return "/obs/obm5.5/ads/";
	}

	public final String getStartMarker()
	{
		return "BS_OBM_START";
	}

	/**
	 * All three switches from here down return true for this product.
	 */
	public final boolean isBareMetalSupported()
	{
		return true;
	}

	public final boolean isAutoCleanupEnabled()
	{
		return true;
	}

	public final boolean isCompressionEnabled()
	{
		return true;
	}
}
