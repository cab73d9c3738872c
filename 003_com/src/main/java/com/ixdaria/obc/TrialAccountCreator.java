/*
 * Background task that sends a TrialRequest built from the account details and turns a refusal
 * into an IOException with a readable message. sendRequest logs in first when needed, sends the
 * request and reads one reply line. run wraps sendRequest so that any failure is only printed.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TrialAccountCreator extends BackupTask {
    private String loginName;
    private String password;
    private String email;
    private String companyName;
    private String referralKey;
    private String contactName;
    private String domain = null;

    public TrialAccountCreator(BackupContext context, String loginName, String password, String email, String companyName, String referralKey, String contactName) {
        super(context);
        this.loginName = loginName;
        this.password = password;
        this.email = email;
        this.companyName = companyName;
        this.referralKey = referralKey;
        this.contactName = contactName;
    }

    public TrialAccountCreator(BackupContext context, String loginName, String password, String email, String companyName, String referralKey, String contactName, String domain) {
        this(context, loginName, password, email, companyName, referralKey, contactName);
        this.domain = domain;
    }

    public final void sendRequest() throws IOException {
        if (!context.isLoggedIn()) {
            // Login happens before the request is built, with null for both extra arguments.
            LoginHelper.login(context, null, null);
        }

        TrialRequest req = new TrialRequest(context, loginName, password, email, companyName, referralKey, contactName);
        if (domain != null) {
            // A non-null domain is passed to setReferralKey after the request has been built with
            // referralKey.
            req.setReferralKey(domain);
        }

        InputStream iss = req.getInputStream();
        // The reply is decoded with the platform default charset.
        BufferedReader in = new BufferedReader(new InputStreamReader(iss));
        String res;

        try {
            // Only the first line is compared, and it must match exactly. An empty reply gives
            // null, which is not OK, so it fails with the generic message.
            res = in.readLine();
            if (!"<Reply><OK/></Reply>".equals(res)) {
                ObcRes obcRes = BackupContext.getObcRes();
                Object[] arg_objs = new Object[] {loginName};
                // This generic message, formatted with loginName, is kept when the reply matches
                // none of the known refusals.
                String mssg = obcRes.getMessage("NEW_TRIAL_ACCOUNT_NOT_CREATE", arg_objs);

                if ("<Reply><LOGIN_NAME_IS_USED/></Reply>".equals(res)) {
                    mssg = obcRes.getMessage("NEW_TRIAL_ACCOUNT_EXIST", arg_objs);
                } else if ("<Reply><FREE_TRIAL_NOT_ENABLED/></Reply>".equals(res)) {
                    mssg = obcRes.getMessage("FREE_TRIAL_NOT_ENABLED");
                } else if ("<Reply><NO_TRIAL_HOME_AVAIL/></Reply>".equals(res)) {
                    mssg = obcRes.getMessage("NO_TRIAL_HOME_AVAIL");
                } else if ("<Reply><SERVER_STOPPED/></Reply>".equals(res)) {
                    mssg = obcRes.getMessage("SERVER_STOPPED");
                } else if ("<Reply><ENDS_WITH_DOT/></Reply>".equals(res)) {
                    // These three messages are fixed English text rather than resource lookups.
                    mssg = "User name cannot end with dot";
                } else if ("<Reply><CONTAIN_INVALID_CHARACTERS/></Reply>".equals(res)) {
                    mssg = "User name contains invalid characters";
                } else if ("<Reply><KEY_USED/></Reply>".equals(res)) {
                    mssg = "Referral Key has been used/registered.";
                }
                throw new IOException(mssg);
            }
        } finally {
            // The reader, and with it the reply stream, is closed on both success and failure.
            in.close();
        }
    }

    public final void run() {
        try {
            sendRequest();
        } catch (Exception ex) {
            // Any exception is only printed to standard error, so a caller of run cannot tell that
            // account creation failed.
            ex.printStackTrace(System.err);
        }
    }
}
