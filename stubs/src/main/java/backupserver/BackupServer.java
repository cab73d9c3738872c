package backupserver;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the backup server that the client talks to over HTTP. It keeps its accounts,
 * profiles, backup sets and update versions in a data folder of its own (see {@link Store}) and
 * answers from them. Listens on 127.0.0.1 only, on the port of DATA_DIR/server.properties. It also
 * answers the main frame's FAQ link list (News/NewsList) from DATA_DIR/news.txt, for a desktop
 * started with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT, whose request for the news
 * server's fixed address then comes here.
 * <pre>
 * java -cp "$CP" backupserver.BackupServer DATA_DIR                                 serve
 * java -cp "$CP" backupserver.BackupServer DATA_DIR adduser LOGIN PASSWORD [SOURCE]  a trial (unpaid) account with a file backup set of SOURCE
 * java -cp "$CP" backupserver.BackupServer DATA_DIR addupdate VERSION [DIR] [critical]  a version for the auto-update agent
 * </pre>
 */
public class BackupServer
{
	private final HttpServer server;

	private final ExecutorService threads = Executors.newCachedThreadPool();

	private BackupServer(Store store) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", store.getPort()), 0);
		server.createContext("/", new AccountHandler(store).then(new LogHandler(store).then(new ListHandler(store).then(new RestoreHandler(store).then(new FileHandler(store).then(new DeleteHandler(store).then(new NewsHandler(store))))))));
		server.createContext("/aua/", new UpdateHandler(store));
		server.setExecutor(threads);
		server.start();
	}

	/**
	 * Starts serving the data folder; a port of 0 in its settings takes any free port.
	 */
	public static BackupServer start(File dataDir) throws IOException
	{
		return new BackupServer(new Store(dataDir));
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
		threads.shutdown();
	}

	/**
	 * Each command makes DATA_DIR/server.properties with its defaults when there is none.
	 */
	public static void main(String[] args) throws IOException
	{
		if(args.length == 1)
		{
			BackupServer s = start(new File(args[0]));
			System.out.println("Backup server stand-in on 127.0.0.1:" + s.getPort() + ", data in " + args[0]);
		}
		else if(args.length >= 4 && args.length <= 5 && args[1].equals("adduser"))
		{
			String source = args.length == 5 ? args[4] : System.getProperty("user.home");
			new Store(new File(args[0])).addUser(args[2], args[3], "TRIAL", source);
		}
		else if(args.length >= 3 && args.length <= 5 && args[1].equals("addupdate"))
		{
			File from = args.length >= 4 && !args[3].equals("critical") ? new File(args[3]) : null;
			boolean critical = args[args.length - 1].equals("critical");
			new Store(new File(args[0])).addUpdate(args[2], from, critical);
		}
		else
		{
			System.out.println("Usage: BackupServer DATA_DIR [adduser LOGIN PASSWORD [SOURCE] | addupdate VERSION [DIR] [critical]]");
			System.exit(1);
		}
	}
}
