/*
 * Asks the server whether a login exists. checkUserExists first refreshes the server address
 * through ServerLocator unless the connection is direct, then sends a user check and reads one
 * reply line. run calls it and only prints failures.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 *  This class checks the existence of a user.<br> 
 *  
 */
public class UserExistenceChecker extends BaseBackupTask
{
	private String loginName;
    private boolean userChecked = false;
	
	public UserExistenceChecker(AppContext ctx, String loginName)
	{
		super(ctx);
		this.loginName = loginName;
	}
	
    /**
     *  Connect Online Backup server to check the existence of the user.<br>
     */
    public void checkUserExists() throws NoSuchUserException, IOException
    {        
        if (!context.isDirectConnection())
        {
        	// Can change the context's address before the request below is built, and can itself
        	// throw NoSuchUserException.
        	ServerLocator.locateServer(context, loginName);
        } 
        
        UserCheckRequest request = new UserCheckRequest(context, loginName);           

        // send request
        InputStream is  = request.sendRequest();
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        try
        {
            String line = in.readLine();
            if (!"<Reply><OK/></Reply>".equals(line))
            {
            	// NO_SUCH_USER becomes NoSuchUserException. Any other non-OK reply, including null
            	// from an empty stream, becomes a connection error.
            	if ("<Reply><NO_SUCH_USER/></Reply>".equals(line))
            		throw new NoSuchUserException();
            	throw new IOException(resource.getMessage("SERVER_ERR_CONNECT"));
            }
        }
        finally
        {
        	// Closes the raw stream rather than the reader, on every path once the request has
        	// been sent.
        	is.close();
        }    	
    }

    /*************************************************************************
     *  Main method for running this task.
     *************************************************************************/
    public void run()
    {
    	try
    	{
    		checkUserExists();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace(System.err);
    	}
    }
}
