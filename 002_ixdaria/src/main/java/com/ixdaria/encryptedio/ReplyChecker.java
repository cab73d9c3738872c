/*
 * Checks a server reply. sendCheck clears replyOk and returns early if the free trial check throws
 * FreeTrialDisabledException; otherwise it sends a check request and sets replyOk only when the
 * first reply line is exactly the OK reply. run calls sendCheck and prints any exception to
 * standard error, so a failed check leaves isReplyOk false.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.obx.cxp.RdrObc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ReplyChecker extends BackupCommandBase
{
    private boolean replyOk = false;
    private RdrObc rdrObc = null;

    public ReplyChecker( com.ixdaria.obc.core.BackupContext inContext )
    {
        super( inContext );
    }

    public void sendCheck() throws IOException
    {
        replyOk = false;
        try
        {
            FreeTrialCheck.verify( context );
        }
        catch( RdrObc.FreeTrialDisabledException ftde )
        {
            return;
        }

        InputStream reply = new ServerCheckRequest( context ).send();
        try
        {
            String result = new BufferedReader( new InputStreamReader( reply ) ).readLine();
            if( "<Reply><OK/></Reply>".equals( result ) )
            {
                replyOk = true;
            }
        }
        finally
        {
            // Closes the reply stream even when reading the line throws.
            reply.close();
        }
    }

    public void run()
    {
        try
        {
            sendCheck();
        }
        catch( Exception ex )
        {
            ex.printStackTrace( System.err );
        }
    }

    public boolean isReplyOk()
    {
        return replyOk;
    }

    public RdrObc getRdrObc()
    {
        return rdrObc;
    }
}
