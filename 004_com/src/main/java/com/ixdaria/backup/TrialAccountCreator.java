/*
 * Registers a trial account on the backup server. createAccount first initializes the connection
 * if needed, then sends a TrialRequest with the account details and the optional trial home. It
 * reads the first line of the reply: an exact OK reply means success, and any other reply throws
 * an IOException whose message is picked from the known error replies. run wraps createAccount for
 * use as a task and only prints failures to standard error.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Creates a new trial account on the backup server.
 */
public class TrialAccountCreator
    extends BackupTask
{
    /**
     * @param connection
     * @param loginName
     * @param email
     * @param password
     * @param fullName
     * @param organization
     * @param country
     */
    public TrialAccountCreator(ObcConfig connection,
                               String loginName,
                               String email,
                               String password,
                               String fullName,
                               String organization,
                               String country)
    {
        this.connection = connection;
        this.loginName = loginName;
        this.email = email;
        this.password = password;
        this.fullName = fullName;
        this.organization = organization;
        this.country = country;
    }

    /**
     * @param connection
     * @param loginName
     * @param email
     * @param password
     * @param fullName
     * @param organization
     * @param country
     * @param trialHome
     */
    public TrialAccountCreator(ObcConfig connection,
                               String loginName,
                               String email,
                               String password,
                               String fullName,
                               String organization,
                               String country,
                               String trialHome)
    {
        // Chains to the seven-argument constructor, then adds the trial home that createAccount
        // passes on with the request.
        this(connection, loginName, email, password, fullName, organization, country);
        this.trialHome = trialHome;
    }

    /**
     * @throws IOException
     */
    public final void createAccount()
        throws IOException
    {
        if (!connection.isInitialized())
        {
            // The connection is set up only when it is not initialized yet, so an already prepared
            // ObcConfig is reused as it is.
            ServerUtil.initConnection(connection, null, null);
        }

        TrialRequest trialRequest = new TrialRequest(connection,
                                                     loginName,
                                                     email,
                                                     password,
                                                     fullName,
                                                     organization,
                                                     country);

        // The trial home is sent only when one was given. Otherwise the request goes out without
        // it.
        if (trialHome != null)
        {
            trialRequest.setTrialHome(trialHome);
        }

        InputStream in = trialRequest.openStream();
        BufferedReader b = new BufferedReader(new InputStreamReader(in));

        try
        {
            // Only the first line of the reply is checked. An empty reply gives null, which is not
            // OK, so it produces the generic failure message.
            String line = b.readLine();

            // The comparison is exact, so any difference in the reply text, even extra whitespace,
            // counts as a failure.
            if (!"<Reply><OK/></Reply>".equals(line))
            {
                ObcRes res = ObcConfig.getRes();
                Object[] args = { loginName };
                // The generic not-created message, formatted with the login name, is the default
                // for unrecognized replies. Each known reply below replaces it.
                String errMsg = res.formatArgs("NEW_TRIAL_ACCOUNT_NOT_CREATE", args);

                if ("<Reply><LOGIN_NAME_IS_USED/></Reply>".equals(line))
                {
                    errMsg = res.formatArgs("NEW_TRIAL_ACCOUNT_EXIST", args);
                }

                if ("<Reply><FREE_TRIAL_NOT_ENABLED/></Reply>".equals(line))
                {
                    errMsg = res.getMessage("FREE_TRIAL_NOT_ENABLED");
                }

                if ("<Reply><NO_TRIAL_HOME_AVAIL/></Reply>".equals(line))
                {
                    errMsg = res.getMessage("NO_TRIAL_HOME_AVAIL");
                }

                if ("<Reply><SERVER_STOPPED/></Reply>".equals(line))
                {
                    errMsg = res.getMessage("SERVER_STOPPED");
                }

                // check if user name ends with dot
                if ("<Reply><ENDS_WITH_DOT/></Reply>".equals(line))
                {
                    // These two messages are fixed English text rather than resource lookups.
                    errMsg = "User name cannot end with dot";
                }

                // check if user name contains invalid character
                if ("<Reply><CONTAIN_INVALID_CHARACTERS/></Reply>".equals(line))
                {
                    errMsg = "User name contains invalid characters";
                }

                // Every reply except OK ends in an IOException carrying the chosen message.
                throw new IOException(errMsg);
            }
        }
        finally
        {
            // Closing the reader also closes the wrapped InputStreamReader and the request's input
            // stream.
            b.close();
        }
    }

    /**
     * Exceptions are printed and swallowed, so a caller that needs to know whether creation failed
     * must call createAccount directly.
     */
    public final void run()
    {
        try
        {
            createAccount();
        }
        catch (Exception e)
        {
            e.printStackTrace(System.err);
        }
    }

    private ObcConfig connection;

    private String loginName;

    private String email;

    private String password;

    private String fullName;

    private String organization;

    private String country;

    private String trialHome = null;
}
