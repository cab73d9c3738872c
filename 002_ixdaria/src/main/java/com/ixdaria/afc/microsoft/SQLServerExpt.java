/*
 * Exception for SQL Server failures, with subclasses for a library that cannot be loaded and for
 * SQL Server not installed. Their no-argument constructors take localized messages from
 * SQLServerRes.
 */
package com.ixdaria.afc.microsoft;

public class SQLServerExpt extends Exception
{
	final static SQLServerRes resources = new SQLServerRes();

	public SQLServerExpt()
	{
		super("Unspecified SQL exception");
	}

	public SQLServerExpt(String msg)
	{
		super(msg);
	}

	public SQLServerExpt(String msg, Throwable root)
	{
		// Appends the root's message to msg after a space. The root is not kept as the cause.
		super(msg + " " + root.getMessage());
	}

	public static class UnableToLoadLibrary extends SQLServerExpt
	{
		public UnableToLoadLibrary()
		{
			this(resources.getMessage(SQLServerRes.UNABLE_TO_LOAD_DLL));
		}

		public UnableToLoadLibrary(String msg)
		{
			super(msg);
		}

		public UnableToLoadLibrary(String msg, Throwable root)
		{
			super(msg, root);
		}
	}

	public static class SQLServerNotInstalled extends SQLServerExpt
	{
		public SQLServerNotInstalled()
		{
			this(resources.getMessage(SQLServerRes.MSSQL_NOT_INSTALLED));
		}

		public SQLServerNotInstalled(String msg)
		{
			super(msg);
		}

		public SQLServerNotInstalled(String msg, Throwable root)
		{
			super(msg, root);
		}
	}
}
