/*
 * Sends one trial account request built from the stored account details, plus the referral key if
 * given, and reads only the first line of the server's reply. An exact OK reply returns normally;
 * each known error reply maps to its own message key, and any other reply gets a generic message
 * with the login name. All failures reach the caller as IOException, except through run(), which
 * prints them.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.Profile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TrialAccountCreator extends BaseTask
{
    private String loginName;
    private String contactName;
    private String companyName;
    private String phoneNumber;
    private String emailAddress;
    private String countryCode;
    /**
     * Null means no referral key is sent.
     */
    private String referralKey = null;

    public TrialAccountCreator(Profile p,
                               String loginName,
                               String contactName,
                               String companyName,
                               String phoneNumber,
                               String emailAddress,
                               String countryCode)
    {
        super(p);
        this.loginName = loginName;
        this.contactName = contactName;
        this.companyName = companyName;
        this.phoneNumber = phoneNumber;
        this.emailAddress = emailAddress;
        this.countryCode = countryCode;
    }

    public TrialAccountCreator(Profile p,
                               String loginName,
                               String contactName,
                               String companyName,
                               String phoneNumber,
                               String emailAddress,
                               String countryCode,
                               String referralKey)
    {
        this(p, loginName, contactName, companyName, phoneNumber, emailAddress, countryCode);
        this.referralKey = referralKey;
    }

    public void createTrialAccount()
        throws IOException
    {
        TrialAccountRequest req =
            new TrialAccountRequest(profile, loginName, contactName, companyName,
                                    phoneNumber, emailAddress, countryCode);

        if(referralKey != null)
        {
            req.setReferralKey(referralKey);
        }

        // Only the first line is read; a stream that ends at once gives a null reply, which takes
        // the generic failure message.
        InputStream is = req.send();

        BufferedReader reader = new BufferedReader(new InputStreamReader(is));

        try
        {
            String reply = reader.readLine();

            // The reply must match the whole line exactly; any unknown error reply keeps the
            // generic message with the login name.
            if(!"<Reply><OK/></Reply>".equals(reply))
            {
                String msg = resources.getMessage("NEW_TRIAL_ACCOUNT_NOT_CREATE",
                                                  new Object[]{loginName});

                if("<Reply><LOGIN_NAME_IS_USED/></Reply>".equals(reply))
                {
                    msg = resources.getMessage("NEW_TRIAL_ACCOUNT_EXIST",
                                               new Object[]{loginName});
                }
                else if("<Reply><FREE_TRIAL_NOT_ENABLED/></Reply>".equals(reply))
                {
                    msg = resources.getMessage("FREE_TRIAL_NOT_ENABLED");
                }
                else if("<Reply><NO_TRIAL_HOME_AVAIL/></Reply>".equals(reply))
                {
                    msg = resources.getMessage("NO_TRIAL_HOME_AVAIL");
                }
                else if("<Reply><SERVER_STOPPED/></Reply>".equals(reply))
                {
                    msg = resources.getMessage("SERVER_STOPPED");
                }
                else if("<Reply><ENDS_WITH_DOT/></Reply>".equals(reply))
                {
                    msg = resources.getMessage("INVALID_USERNAME_END_WITH_DOT");
                }
                else if("<Reply><CONTAIN_INVALID_CHARACTERS/></Reply>".equals(reply))
                {
                    msg = resources.getMessage("INVALID_USERNAME_WITH_INVALID_CHAR");
                }
                else if("<Reply><KEY_USED/></Reply>".equals(reply))
                {
                    msg = resources.getMessage("REFERRAL_KEY_USED");
                } // eof else

                throw new IOException(msg);
            }
        }
        finally
        {
            // Closing the reader also closes the stream returned by send().
            reader.close();
        }
    }


    public void run()
    {
        try
        {
            // Failures are only printed to standard error, so callers that need the result must
            // call createTrialAccount directly.
            createTrialAccount();
        }
        catch(Exception exe)
        {
            exe.printStackTrace(System.err);
        }
    }

}
