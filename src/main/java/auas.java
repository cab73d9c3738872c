import com.ixdaria.net.AutoUpdateAgentServer;

/**
 * Starts the auto-update agent:
 * java -cp $AUA_CLASSPATH auas $APP_HOME/aua/config.xml {update | upgrade x.x.x.x | downgrade x.x.x.x | shutdown}
 */
public class auas
{
	public static void main(String[] args)
	{
		if(args.length == 2 && args[1].equals("update"))
		{
			new AutoUpdateAgentServer(args[0]).run();
		}
		else if(args.length == 3 && args[1].equals("upgrade"))
		{
			new AutoUpdateAgentServer(args[0]).upgrade(args[2]);
		}
		else if(args.length == 3 && args[1].equals("downgrade"))
		{
			new AutoUpdateAgentServer(args[0]).downgrade(args[2]);
		}
		else if(args.length == 2 && args[1].equals("shutdown"))
		{
			System.exit(new AutoUpdateAgentServer().sendShutdown(args[0])? 0 : 1);
		}
		else
		{
			AutoUpdateAgentServer.printUsage();
		}
		// the update thread may still wait for the backup server
		System.exit(0);
	}
}
