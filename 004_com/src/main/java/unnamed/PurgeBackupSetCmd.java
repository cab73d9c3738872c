package unnamed;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.backup.ObcConfig;
import com.ixdaria.backup.PauseGate;
import com.ixdaria.backup.PurgeBackupFilesRequest;

import java.util.EventListener;

/**
* Used to purge backup files for a backup set.
*
*/
public class PurgeBackupSetCmd extends ObmCallInterface
{
	/**
	 * Created during field initialisation. It is attached to the event in the constructor.
	 */
	private EventListener listener = new PurgeLogAdapter( this);
	private PauseGate waiter = new PauseGate();
	private BackupSetEvent event = null;
	private String loginName;
	private String password;
	private String backupSetId;
	private String protocol;
	private String host;
	private String backupSetName;
	private ObcConfig connection;

	/**
	* Construct an instance to purge backup files for a backup set.
	* 
	* @param aUsername the login name of the user
	* @param aPassword the password of the user
	* @param aBackupSetId the ID of the backup set
	* @param aBackupSetName the name of the backup set
	* @param aProtocol the protocol used to connect to the server contact point
	* @param aHost server contact point
	* @param aObc the configuration object to use
	*/
	public PurgeBackupSetCmd( String aUsername, String aPassword,
		String aBackupSetId, String aBackupSetName,
		String aProtocol, String aHost, ObcConfig aObc )
	{
		loginName= aUsername;
		password= aPassword;
		backupSetId = aBackupSetId;
		backupSetName = aBackupSetName;
		protocol = aProtocol;
		host = aHost;
		connection= aObc;
		event = new BackupSetEvent();
		event.addListener( listener);
	}

	/**
	* Purge backup files for a backup set.
	* Tries up to ten times, waiting a minute after each failure.
	*/
	private final void purgeBackupSet()
	{
		String name = "";
		
		// The label is only for log lines: "All BackupSets" when both selectors are empty, else
		// the name when there is no ID, else the ID.
		if ("".equals(backupSetId) && "".equals(backupSetName))
			name = "All BackupSets";
		else
			if ("".equals(backupSetId))
				name = backupSetName;
		else
			name = backupSetId;
            
		event.fireLogInfoEvent( "["+ name+ "] Purging BackupSet '"+ name+ "' ...");
		// There are up to 10 attempts, with a 60 s wait after every failure including the last.
		// After ten failures the method throws.
		for( int i= 0; i< 10; i++)
		{
			try
			{
	            PurgeBackupFilesRequest pbuf= new PurgeBackupFilesRequest( loginName, password, backupSetId, backupSetName, protocol, host, connection);
	            pbuf.sendPurgeRequest( event);			
			
				event.fireLogInfoEvent( "["+ name+ "] Purged BackupSet '"+ name+ "'.");
				return;
			}
			catch( Exception px)
			{
				String msg= "[BackupSetCmd.purgeBackupSet]: Error logging end to server. Exception = '"+ px.getMessage()+ "'";
				msg= px.getMessage();
				event.fireLogErrorEvent( msg);
	
				// Sleep for a while
				waiter.await( 60* 1000L);
			}
		}
		throw new RuntimeException( "[BackupSetCmd.purgeBackupSet]: Failed to purge BackupSet '"+ name+ "'");
	}
	
	
	/**
	* @param args login name, password, protocol, host, backup set selector and application home
	*/
	public final static void main( String[] args)
	{
		try
		{
			// With fewer than 6 arguments, usage is printed and the process exits with -1.
			if( args.length< 6 )
			{
				System.err.println( "Usage: java PurgeBackupSet [LoginName] [Password] [Protocol] [Host] [-ID="+ "BackupSetID]/[-NAME=BackupSetName] [AppHome]" );
				System.exit( -1 );
				return;
			}
	
			String backupSetId = "";
			String backupSetName = "";
			
			// The selector is parsed only with exactly 6 arguments. "-ID" sets the ID and any
			// other tag sets the name. With no '=', or '=' first, both stay empty, which labels
			// the purge "All BackupSets".
			if( args.length == 6 )
			{
				int pos = args[4].indexOf("=");

				if( pos > 0 )
				{
					String tag  = args[4].substring(0, pos);
					String name = args[4].substring(pos + 1);
					if( "-ID".equals( tag ) )
						backupSetId = name;
					else
						backupSetName = name;
				}				
			}
			
			if( args.length > 6 )
			{
				System.err.println( "Too many parameter ");
				System.err.println( "Usage: java PurgeBackupSet [LoginName] [Password] [Protocol] [Host] [-ID="+ "BackupSetID]/[-NAME=BackupSetName] [AppHome]" );
				System.exit( -1 );
				return;
			}
	
			// args[5] is the application home.
			final ObcConfig obc= new ObcConfig( args[ 5]);
			PurgeBackupSetCmd purgecmd = new PurgeBackupSetCmd( args[0], args[1], backupSetId, backupSetName, args[2], args[3], obc);
			purgecmd.purgeBackupSet();
		}
		catch( Throwable thr)
		{
			// Any failure, including a bad selector or config, prints the arguments and stack
			// trace to standard error and exits with -1.
			printArguments( "[PurgeBackupSetCmd.main]", args);
			thr.printStackTrace( System.err);
			System.exit( -1);
		}
	}
	
}
