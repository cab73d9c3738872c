/*
 * Decides whether the server is enabled for this client by validating the user and then sending a
 * status command. The result is kept in a flag read through isEnabled, and run lets the check
 * execute as a task.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcClient;
import com.ixdaria.obx.cxp.RdrObc;
import com.ixdaria.obx.cxp.RdrObc$FreeTrialDisabledException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * A class to check the status of the OBS.
 */
public class ServerStatusChecker
    extends BaseTask
{
    private boolean enabled = false;

    private RdrObc rdrObc = null;
    
    public ServerStatusChecker(ObcClient b)
    {
        super(b);
    }
    
    public void checkEnabled()
        throws IOException
    {
        // Cleared first so that an early return or an exception leaves the result as not enabled.
        enabled = false;

        try 
        {
            UserHelper.validateUser(client);
        }
        catch (RdrObc$FreeTrialDisabledException ftde)
        {
            return;
        }
        
        GetStatusCommand cmdGetStatus = new GetStatusCommand(client);
        InputStream is = cmdGetStatus.send();
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String sLine = reader.readLine();
            // Only an exact first reply line of <Reply><OK/></Reply> counts. Any other reply, or
            // an empty stream, keeps the flag false.
            if ("<Reply><OK/></Reply>".equals(sLine))
            {
                enabled = true;
            }
        }
        finally
        {
            is.close();
        }
    }

    public void run()
    {
        try
        {
            checkEnabled();
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public RdrObc getRdrObc()
    {
        return rdrObc;
    }
    
}
