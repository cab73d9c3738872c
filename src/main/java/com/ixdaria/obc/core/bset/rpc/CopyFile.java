package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.CoreConfig;

/**
 * Copies files the server holds (each file block names the job and path it comes from) within a backup set. The
 * password is the context's user's.
 */
public class CopyFile extends BackupBlock
{
	public CopyFile(String backupSet, String host, String loginName, String backupJob, int seq, BackupContext context)
	{
		super(loginName, context.getUserAccount().getPassword(), backupSet, backupJob, seq, context);
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("CopyFile");
	}

	/**
	 * Same request as CopyFile, for a backup set of the MAPI mail type. Only the stub base path changes, here
	 * to that type's path.
	 */
	public static class MAPIMail extends CopyFile
	{
		public MAPIMail(String backupSet, String host, String loginName, String backupJob, int seq, BackupContext context)
		{
			super(backupSet, host, loginName, backupJob, seq, context);
		}

		public String getStubURI()
		{
			String uri = super.getStubURI();
			return CoreConfig.getServerPaths().getMapiMailPath() + uri.substring(uri.lastIndexOf('/', uri.indexOf('?')) + 1);
		}
	}

	/**
	 * Same request as CopyFile, for a backup set of the MS Exchange Server type. Only the stub base path changes, here
	 * to that type's path.
	 */
	public static class MSExchange extends CopyFile
	{
		public MSExchange(String backupSet, String host, String loginName, String backupJob, int seq, BackupContext context)
		{
			super(backupSet, host, loginName, backupJob, seq, context);
		}

		public String getStubURI()
		{
			String uri = super.getStubURI();
			return CoreConfig.getServerPaths().getExchangePath() + uri.substring(uri.lastIndexOf('/', uri.indexOf('?')) + 1);
		}
	}

	/**
	 * Same request as CopyFile, for a backup set of the MS SQL Server type. Only the stub base path changes, here
	 * to that type's path.
	 */
	public static class MSSQL extends CopyFile
	{
		public MSSQL(String backupSet, String host, String loginName, String backupJob, int seq, BackupContext context)
		{
			super(backupSet, host, loginName, backupJob, seq, context);
		}

		public String getStubURI()
		{
			String uri = super.getStubURI();
			return CoreConfig.getServerPaths().getMssqlPath() + uri.substring(uri.lastIndexOf('/', uri.indexOf('?')) + 1);
		}
	}

	/**
	 * Same request as CopyFile, for a backup set of the Oracle database type. Only the stub base path changes, here
	 * to that type's path.
	 */
	public static class OracleDB extends CopyFile
	{
		public OracleDB(String backupSet, String host, String loginName, String backupJob, int seq, BackupContext context)
		{
			super(backupSet, host, loginName, backupJob, seq, context);
		}

		public String getStubURI()
		{
			String uri = super.getStubURI();
			return CoreConfig.getServerPaths().getOracleDbPath() + uri.substring(uri.lastIndexOf('/', uri.indexOf('?')) + 1);
		}
	}

	/**
	 * Same request as CopyFile, for a backup set of the ShadowProtect type. Only the stub base path changes, here
	 * to that type's path.
	 */
	public static class ShadowProtect extends CopyFile
	{
		public ShadowProtect(String backupSet, String host, String loginName, String backupJob, int seq, BackupContext context)
		{
			super(backupSet, host, loginName, backupJob, seq, context);
		}

		public String getStubURI()
		{
			String uri = super.getStubURI();
			return CoreConfig.getServerPaths().getShadowProtectPath() + uri.substring(uri.lastIndexOf('/', uri.indexOf('?')) + 1);
		}
	}
}
