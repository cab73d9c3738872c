import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.encryptedio.PurgeRequest;
import com.ixdaria.obc.core.BackupContext;

import java.util.EventListener;

/**
 * The purge backup set "command"
 *
 */
public class PurgeBackupSetCmd extends BackupSetUtils
{
    /**
     * The listener is attached to event in the constructor. Every log call in purgeBackupSet goes
     * through that event.
     */
    private EventListener listener  = new PurgeCmdEventListener(this);
    private SignalGate    sleeper   = new SignalGate();
    private BackupSetEvent event   = null;
    private String          loginName;     // Login name of the backup account.
    private String          password;      // Password of the backup account.
    private String          backupSetId;   // Backup set id.
    private String          protocol;      // Protocol used by the client.
    private String          host;          // Server host.
    private String          backupSetName; // Backup set name.
    private BackupContext    profile;       // Profile data of the backup client.

    /**
     * Constructor of purge backup set command
     *
     * @param loginName The login name of the backup account
     * @param password The login password of the backup account
     * @param backupSetId The ID of backup set to purge
     * @param backupSetName The name of backup set to purge
     * @param protocol The connection protocol
     * @param host The host
     * @param profile The backup client profile
     */
    public PurgeBackupSetCmd(String loginName, String password,
                              String backupSetId, String backupSetName, String protocol, String host, BackupContext profile)
    {
        this.loginName = loginName;
        this.password = password;
        this.backupSetId = backupSetId;
        this.backupSetName = backupSetName;
        this.protocol = protocol;
        this.host = host;
        this.profile = profile;
        
        event = new BackupSetEvent();
        event.addListener(listener);
    }

    /**
     * Perform purge backup set command, retrying on failure
     */
    private void purgeBackupSet()
    {
        final String METHOD_NAME = "[BackupSetCmd.purgeBackupSet]: ";

        // Allows up to 10 attempts with a 60000 ms wait after each failure, about ten minutes of
        // waiting at most. After the tenth failure the method throws an exception.
        final int MAX_RETRIES = 10;
        final long nextInterval = 60 * 1000;
        String bsName = "";
        
        // bsName only labels log lines. The request always receives both backupSetId and
        // backupSetName.
        if( "".equals(backupSetId) && "".equals(backupSetName) )
        {
            // all BackupSet
            bsName = "All BackupSets";
        }
        else if( "".equals(backupSetId) )
        {
            // single BackupSet by name
            bsName = backupSetName;
        }
        else
        {
            // single BackupSet by id
            bsName = backupSetId;
        }

        event.fireLogInfoEvent("[" + bsName + "] Purging BackupSet '" + bsName + "' ...");
        boolean purged = false;

        for(int n = 0; n < MAX_RETRIES; n++)
        {
            try
            {
                // A new request is built on every attempt.
                PurgeRequest purgeReq = new PurgeRequest(loginName, password,
                                                            backupSetId, backupSetName, protocol, host, profile);
                purgeReq.sendPurge(event);
                
                event.fireLogInfoEvent("[" + bsName + "] Purged BackupSet '" + bsName + "'.");
                
                // If succeeded, break out of loop
                purged = true;
                break;
            }
            catch(Exception e)
            {
                String m = METHOD_NAME + "Error logging end to server. Exception = '" + e.getMessage() + "'";
                event.fireLogErrorEvent(e.getMessage()); 
                // Waits up to nextInterval on the gate. The loop ends early only on success.
                sleeper.awaitSignal(nextInterval);
            }
        }

        if (!purged)
        {
            throw new RuntimeException(METHOD_NAME + "Failed to purge BackupSet '" + bsName + "'");
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args)
    {
        try
        {
            if( args.length < 6 )
            {
                System.err.println("Usage: java PurgeBackupSet [LoginName] [Password] [Protocol] [Host] [-ID=BackupSetID]/[-NAME=BackupSetName] [AppHome]");
                System.exit(-1);
                return;
            }
            
            String backupSetId = "";
            String backupSetName = "";
            
            // Exactly six arguments get through: fewer exit above, more exit below. For example,
            // "-ID=42" sets backupSetId to "42", and any other text before "=" sets the name. With
            // no "=", or "=" first, both stay empty and the log reads "All BackupSets".
            if (args.length == 6)
            //special handling of the backup set parameter
            {
                int eqs = args[4].indexOf("=");
                if (eqs > 0)
                {
                    String opt = args[4].substring(0, eqs);
                    String value = args[4].substring(eqs + 1);

                    if ("-ID".equals(opt))
                        backupSetId = value;
                    else
                        backupSetName = value;
                }
            }

            if( args.length > 6 )
            {
                System.err.println("Too many parameter ");
                System.err.println("Usage: java PurgeBackupSet [LoginName] [Password] [Protocol] [Host] [-ID=BackupSetID]/[-NAME=BackupSetName] [AppHome]");
                System.exit(-1);
                return;
            }

            // args[5] is the application home.
            BackupContext profile = new BackupContext(args[5]);
            (new PurgeBackupSetCmd(args[0], args[1], backupSetId, backupSetName, args[2], args[3], profile)).purgeBackupSet();
        }
        catch(Throwable t)
        {
            printArgs("[PurgeBackupSetCmd.main]", args);
            t.printStackTrace(System.err);
            System.exit(-1);
        }
     }
}
