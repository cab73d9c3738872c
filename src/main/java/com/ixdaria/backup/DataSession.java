package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * A session with the Oracle database server of a backup set, reached over JDBC (thin driver) at
 * host ("host" or "host:port") and its service name. The context, server name and dump folder
 * are those of the job the session belongs to.
 */
public class DataSession
{
	private String password;
	private String serviceName;
	private String host;
	private String user;

	public DataSession(AppContext context, String serverName, String password, String serviceName, String host, String user, String outputDir)
	{
		this.password = password;
		this.serviceName = serviceName;
		this.host = host;
		this.user = user;
	}

	/** The names of the database's instances. */
	public List listInstances() throws SQLException
	{
		ArrayList instances = new ArrayList();
		Connection connection = DriverManager.getConnection("jdbc:oracle:thin:@//" + host + "/" + serviceName, user, password);
		try
		{
			PreparedStatement statement = connection.prepareStatement("SELECT INSTANCE_NAME FROM GV$INSTANCE");
			ResultSet result = statement.executeQuery();
			while (result.next())
				instances.add(result.getString(1));
			result.close();
			statement.close();
		}
		finally
		{
			connection.close();
		}
		return instances;
	}
}
