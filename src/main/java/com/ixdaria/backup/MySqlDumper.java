package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.BackupSet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The MySQL server of a backup set, reached over JDBC at host ("host" or "host:port"). The dump
 * folder, job time, set and event are those of the job the dump belongs to.
 */
public class MySqlDumper
{
	private String password;
	private String host;
	private String user;

	public MySqlDumper(String password, String host, String user, String outputDir, long startTime, BackupSet backupSet, BackupSetEvent event)
	{
		this.password = password;
		this.host = host;
		this.user = user;
	}

	/** The names of the server's databases. */
	public List listDatabases() throws SQLException
	{
		ArrayList databases = new ArrayList();
		Connection connection = DriverManager.getConnection("jdbc:mysql://" + host + "/", user, password);
		try
		{
			PreparedStatement statement = connection.prepareStatement("SHOW DATABASES");
			ResultSet result = statement.executeQuery();
			while (result.next())
				databases.add(result.getString(1));
			result.close();
			statement.close();
		}
		finally
		{
			connection.close();
		}
		return databases;
	}
}
