package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.CoreConfig;

/**
 * Uploads the parts of updated files (the request's file blocks) to a job of a backup set. The
 * password is the context's user's.
 */
public class UpdatedFile extends BackupBlock
{
	public UpdatedFile(String backupSet, String host, String loginName, String backupJob, int seq, BackupContext context)
	{
		super(loginName, context.getUserAccount().getPassword(), backupSet, backupJob, seq, context);
	}

	public String getStubURI()
	{
		return getRPCPathStubURI("UpdatedFile");
	}

	/**
	 * Same request as UpdatedFile, for a backup set of the MAPI mail type. Only the stub base path changes, here
	 * to that type's path.
	 */
	public static class MAPIMail extends UpdatedFile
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
	 * Same request as UpdatedFile, for a backup set of the MS Exchange Server type. Only the stub base path changes, here
	 * to that type's path.
	 */
	public static class MSExchange extends UpdatedFile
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
	 * Same request as UpdatedFile, for a backup set of the MS SQL Server type. Only the stub base path changes, here
	 * to that type's path.
	 */
	public static class MSSQL extends UpdatedFile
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
	 * Same request as UpdatedFile, for a backup set of the Oracle database type. Only the stub base path changes, here
	 * to that type's path.
	 */
	public static class OracleDB extends UpdatedFile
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
	 * Same request as UpdatedFile, for a backup set of the ShadowProtect type. Only the stub base path changes, here
	 * to that type's path.
	 */
	public static class ShadowProtect extends UpdatedFile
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
