/*
 * Server command that closes a backup session and interprets the server's one-line reply.
 * getCommandName builds the name from the platform's backup command prefix, the version and the
 * suffix, and checkEndBackupReply reads the response and reports the outcome to a BackupSetEvent.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class is used for closing backup on the server
 */
public class EndBackupCommand extends AbstractServerCommand
{

    public EndBackupCommand(String serverHost, String user, String username, String password, int sleepTimeOfFileBlock, String backupsetName, ObcConfig obcEnvironment)
    {
    	super(serverHost, user, username, password, sleepTimeOfFileBlock, backupsetName, obcEnvironment);
    }

    /**
     * Same as the first constructor but also passes an encryption key and algorithm name to the
     * base command.
     */
    public EndBackupCommand(String serverHost, String user, String username, String password, int sleepTimeOfFileBlock, String backupsetName, String encryptionKey, String algorithmName, ObcConfig obcEnvironment)
    {
    	super(serverHost, user, username, password, sleepTimeOfFileBlock, backupsetName, encryptionKey, algorithmName, obcEnvironment);
    }

    /**
     * Getting the command name.
     */
    public String getCommandName()
    {
		return obcEnvironment.getPlatform().getBackupCommandPrefix() + "EndBackup." + AppConstants.VERSION + getCommandSuffix();
    }

    /**
     * Reads the reply of the server. If the user has been deleted the listeners are told so;
     * the server then replies:
     *      <ROOT><USER ERROR="USER_NOT_EXIST"/></ROOT>
     */
    public boolean checkEndBackupReply(BackupSetEvent event)
    {
        // Calls await(500L) on a fresh PauseGate before the response stream is read.
        new PauseGate().await(500L);

        try
        {
            BufferedReader serverError = new BufferedReader(new InputStreamReader(getResponseStream()));

            try
            {
	            // Only the first line is examined, and it must match a reply string exactly; null
	            // or any other text counts as a server error.
	            String line = serverError.readLine();

	            if ("<Reply><OK/></Reply>".equals(line))
	            {
	                return true;
	            }
	            else if ("<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>".equals(line))
	            {
	                // tell the user that a user has been deleted
	                event.fireStopByDeleteUserEvent("");
	                return false;
	            }
	            else
	            {
	                event.fireLogErrorEvent(ObcConfig.getRes().formatMessage("BS_LOG_SERVER_ERROR", line));
	                return false;
	            }
        	}
        	finally
        	{
        	    serverError.close();
        	}
        }
        catch (IOException e)
        {
            // On a read failure the response stream is opened and read a second time; this retry
            // only recognizes the OK reply, so a user-not-exist reply here is logged as a server
            // error.
            try
            {
                BufferedReader serverError = new BufferedReader(new InputStreamReader(getResponseStream()));

                try
                {
	                String line = serverError.readLine();

	                if ("<Reply><OK/></Reply>".equals(line))
	                {
	                    return true;
	                }
	                else
	                {
	                    event.fireLogErrorEvent(ObcConfig.getRes().formatMessage("BS_LOG_SERVER_ERROR", line));
	                    return false;
	                }
	            }
                finally
                {
                	serverError.close();
                }
            }
            catch (IOException ioe)
            {
                // If the retry also fails, the exception message is logged and false is returned.
                event.fireLogErrorEvent(ObcConfig.getRes().formatMessage("BS_LOG_SERVER_ERROR", ioe.getMessage()));
                return false;
            }
        }
    }
}
