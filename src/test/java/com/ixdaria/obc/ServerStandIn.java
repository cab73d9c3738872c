package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import com.ixdaria.net.BaseRequest;
import com.ixdaria.obc.core.ObcHome;

import backupserver.BackupServer;

/**
 * The backup server stand-in on a temp data folder with the account "ann", and client homes that
 * point at it.
 */
class ServerStandIn
{
	static BackupServer start(File data, boolean trial) throws IOException
	{
		BaseRequest.resetConnector();
		Files.writeString(new File(data, "server.properties").toPath(), "port=0\ntrial=" + (trial ? "Y" : "N") + "\n");
		BackupServer.main(new String[] {data.getPath(), "adduser", "ann", "secret", data.getPath()});
		return BackupServer.start(data);
	}

	/**
	 * A home whose server is the stand-in, reached as "localhost", logged in as the given user.
	 */
	static ObcHome home(File dir, BackupServer server, String login, String password) throws IOException
	{
		File config = new File(dir, "config");
		config.mkdirs();
		Files.writeString(new File(config, "config.sys").toPath(), "PROTOCOL=http\nHOST=localhost\nPORT=" + server.getPort() + "\n");
		Files.writeString(new File(config, "key.sys").toPath(), "LOGIN_NAME=" + login + "\nPASSWORD=" + password + "\n");
		return new ObcHome(dir.getPath(), dir.getPath());
	}
}
