package com.ixdaria.backup;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Works on an Oracle database server through JDBC. The server is reached by its TNS name (an alias
 * or host:port/service), or by the SID on this machine when no TNS name is given.
 */
public class DatabaseBackupRunner
{
	private String url;

	private String userName;

	private String password;

	/**
	 * @param sqlPlusHome the Oracle home holding SQL*Plus
	 * @param tempDir the folder the dumps of this session go to
	 */
	public DatabaseBackupRunner(ObcConfig obcConfig, String sqlPlusHome, String sid, String tnsName, String userName,
					String password, String tempDir)
	{
		if (tnsName != null && !"".equals(tnsName))
			this.url = "jdbc:oracle:thin:@" + tnsName;
		else
			this.url = "jdbc:oracle:thin:@localhost:1521:" + sid;
		this.userName = userName;
		this.password = password;
	}

	/**
	 * The tablespaces of the database, the units an Oracle backup set selects.
	 */
	public final ArrayList listDatabases() throws SQLException
	{
		ArrayList databases = new ArrayList();
		Connection connection = DriverManager.getConnection(url, userName, password);
		try
		{
			Statement statement = connection.createStatement();
			ResultSet rs = statement.executeQuery("SELECT TABLESPACE_NAME FROM DBA_TABLESPACES ORDER BY TABLESPACE_NAME");
			while (rs.next())
			{
				databases.add(rs.getString(1));
			}
			rs.close();
			statement.close();
		}
		finally
		{
			connection.close();
		}
		return databases;
	}
}
