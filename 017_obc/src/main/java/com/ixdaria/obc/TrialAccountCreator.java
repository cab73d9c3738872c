/*
 * Requests a free trial account on the server with the given login, contact, company, email, phone
 * and referral key, and optionally a referral code. createTrialAccount reads only the first reply
 * line. An exact OK reply returns normally; any other line throws IOException with a localized
 * message picked by matching known replies, falling back to a generic not-created message. run
 * only prints failures.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcHome;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TrialAccountCreator extends ServerCommand
{
  private String loginName;
  private String contactName;
  private String companyName;
  private String email;
  private String phoneNumber;
  private String referralKey;
  /**
   * Null unless the eight-argument constructor is used; only then is it set on the request.
   */
  private String referralCode = null;

  public TrialAccountCreator(ObcHome obh, String name, String contact,
    String comp, String email, String phone,
    String referralKey)
  {
    super(obh);
    this.loginName = name;
    this.contactName = contact;
    this.companyName = comp;
    this.email   = email;
    this.phoneNumber = phone;
    this.referralKey = referralKey;
  }

  public TrialAccountCreator(ObcHome obh, String name, String contact,
                      String comp, String email, String phone,
                      String referralKey, String referralCode)
  {
  	this(obh, name, contact, comp, email, phone, referralKey);
  	this.referralCode = referralCode;
  }

  public void createTrialAccount() throws IOException
  {
    CreateTrialAccountRequest req = new CreateTrialAccountRequest(home, loginName, contactName, companyName, email, phoneNumber, referralKey);
    if (referralCode != null)
    {
    	req.setReferralCode(referralCode);
    }
    InputStream in = req.send();
    BufferedReader r = new BufferedReader (new InputStreamReader(in));
    try {
      // An empty reply gives null, which fails the OK test and yields the generic message.
      String res = r.readLine();
	  Object[] args = new Object[] {loginName};
      // Matching is exact on the whole line, so any variation in the reply text falls through to
      // the generic message.
      if (!"<Reply><OK/></Reply>".equals(res)) {
        String msg =
          messages.getMessage("NEW_TRIAL_ACCOUNT_NOT_CREATE", args);

        // Example: a LOGIN_NAME_IS_USED reply gives the account-exists message with the login name
        // filled in.
        if ("<Reply><LOGIN_NAME_IS_USED/></Reply>".equals(res))
           msg =
             messages.getMessage("NEW_TRIAL_ACCOUNT_EXIST", args);
        else if ("<Reply><FREE_TRIAL_NOT_ENABLED/></Reply>".equals(res))
           msg =
             messages.getMessage("FREE_TRIAL_NOT_ENABLED");
        else if ("<Reply><NO_TRIAL_HOME_AVAIL/></Reply>".equals(res))
          msg =
         		messages.getMessage("NO_TRIAL_HOME_AVAIL");
        else if ("<Reply><SERVER_STOPPED/></Reply>".equals(res))
           msg =
            messages.getMessage("SERVER_STOPPED");
        else if ("<Reply><ENDS_WITH_DOT/></Reply>".equals(res))
          msg =
           messages.getMessage("INVALID_USERNAME_END_WITH_DOT");
        else if ("<Reply><CONTAIN_INVALID_CHARACTERS/></Reply>".equals(res))
          msg =
           messages.getMessage("INVALID_USERNAME_WITH_INVALID_CHAR");
        else if ("<Reply><KEY_USED/></Reply>".equals(res))
           msg =
               messages.getMessage("REFERRAL_KEY_USED");

        throw new IOException(msg);
      } else {
        return ;
      }
    } finally {
      // Closing the reader also closes the response stream.
      r.close();
    }
  }

  public void run()
  {
    try
    {
      createTrialAccount();
    }
    catch (Exception e)
    {
      e.printStackTrace(System.err);
    }
  }

}
