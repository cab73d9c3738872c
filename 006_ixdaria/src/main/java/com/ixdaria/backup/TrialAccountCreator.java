/*
 * Requests a trial account from the server. createTrialAccount sends the account details, plus a
 * referral key when one was given, and reads the one-line reply. Every reply other than OK becomes
 * an IOException with a localized message. run calls it and prints any exception instead of
 * throwing.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TrialAccountCreator extends BaseBackupTask
{
    private String loginName;
    private String fullName;
    private String email;
    private String phone;
    private String company;
    private String country;
    /**
     * Stays null unless the eight-argument constructor supplies it, and only then is it added to
     * the request.
     */
    private String referralKey = null;


    public TrialAccountCreator(AppContext ctx, String loginName, String fullName, String email,  String phone, String company, String country)
    {
        super(ctx);
        this.loginName = loginName;
        this.fullName  = fullName;
        this.email     = email;
        this.phone     = phone;
        this.company   = company;
        this.country   = country;
    }
    
    public TrialAccountCreator(AppContext ctx, String loginName, String fullName, String email,  String phone, String company, String country, String referralKey)
    {
    	this(ctx, loginName, fullName, email,  phone, company, country);
    	this.referralKey = referralKey;
    }
    
    public void createTrialAccount() throws IOException
    {
        TrialAccountRequest request = new TrialAccountRequest(context, loginName, fullName, email,  phone, company, country);
        if (referralKey != null)
		{
			request.setReferralKey(referralKey);
		}
		
        InputStream is = request.sendRequest();
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        try
        {
        	//[<Reply><OK/></Reply>|<Reply><LOGIN_NAME_IS_USED/></Reply>]
        	String response = in.readLine();
        	if (!"<Reply><OK/></Reply>".equals(response))
        	{
        		// Default message with the login name filled in; it stays when the reply matches
        		// none of the known codes below. The codes are tested in one else-if chain, so at
        		// most one of them replaces it.
        		Object[] msgvars = new Object[] {loginName};
        		String message = resource.getMessage("NEW_TRIAL_ACCOUNT_NOT_CREATE", msgvars);
        		if ("<Reply><LOGIN_NAME_IS_USED/></Reply>".equals(response))
        			message = resource.getMessage("NEW_TRIAL_ACCOUNT_EXIST", msgvars);
        		else
             		if ("<Reply><FREE_TRIAL_NOT_ENABLED/></Reply>".equals(response))
             			message = resource.getMessage("FREE_TRIAL_NOT_ENABLED");
          		else
               		if ("<Reply><NO_TRIAL_HOME_AVAIL/></Reply>".equals(response))
               			message = resource.getMessage("NO_TRIAL_HOME_AVAIL");
           		else
                	if ("<Reply><SERVER_STOPPED/></Reply>".equals(response))
                		message = resource.getMessage("SERVER_STOPPED");
                else
                	if ("<Reply><ENDS_WITH_DOT/></Reply>".equals(response))
                		message = resource.getMessage("INVALID_USERNAME_END_WITH_DOT");
                else
                	if ("<Reply><CONTAIN_INVALID_CHARACTERS/></Reply>".equals(response))
                		message = resource.getMessage("INVALID_USERNAME_WITH_INVALID_CHAR");
                else
					if ("<Reply><KEY_USED/></Reply>".equals(response))
						message = resource.getMessage("REFERRAL_KEY_USED");

        		// Every non-OK reply ends here, so callers see a rejected account as an
        		// IOException.
        		throw new IOException(message);
        	}
        }
        finally
        {
        	// Closing the reader also closes the request's input stream. If sendRequest throws, no
        	// reader exists yet.
        	in.close();
        }
    }
    
    public void run()
    {
    	try
    	{
    		// Errors only reach System.err, so run gives its caller no result.
    		createTrialAccount();
    	}
    	catch(Exception e)
    	{
    		e.printStackTrace(System.err);
    	}
    }
}
