/*
 * Checks whether a user exists. For non-embedded profiles it first runs a local check through
 * UserHelper, then asks the server and reads the first line of its reply. An exact OK reply
 * returns normally, the no-such-user reply throws NoSuchUserException, and any other reply, null
 * included, throws IOException with a connection error message.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.Profile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class UserExistChecker extends BaseTask
{
    private String userName;
    private boolean checkedFlag = false;

    public UserExistChecker(Profile p, String userName)
    {
        super(p);
        this.userName = userName;

    } // eof constructor

    public void verifyUser()
        throws NoSuchUserException, IOException
    {
        // The local check is skipped for embedded profiles, which rely on the server reply alone.
        if(!profile.isEmbedded())
        {
            UserHelper.checkUser(profile, userName);
        }

        UserCheckRequest userCheckRequest = new UserCheckRequest(profile, userName);

        InputStream is = userCheckRequest.send();

        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            try
            {
                // Only the first line is read; an empty stream gives null, which is treated as a
                // connection error.
                String reply = reader.readLine();

                if(!"<Reply><OK/></Reply>".equals(reply))
                {
                    if("<Reply><NO_SUCH_USER/></Reply>".equals(reply))
                    {
                        throw new NoSuchUserException();
                    }

                    throw new IOException(resources.getMessage("SERVER_ERR_CONNECT"));

                }
            }
            finally
            {
                reader.close();
            }
        }
        finally
        {
            // The reader is closed first and the stream after it, even when an exception is
            // thrown.
            is.close();
        }

    } // eof verifyUser

    /**
     * start the checker
     */
    public void run()
    {
        try
        {
            // Exceptions are only printed, so a missing user cannot be told apart from success
            // through run().
            verifyUser();
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    } // eof run

} // eof UserExistChecker
