/*
 * Supplies a fixed user name and password to JavaMail whenever a mail session asks for
 * authentication, building a new PasswordAuthentication each time.
 */
package com.ixdaria.backup;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

class MailAuthenticator extends Authenticator
{

    public MailAuthenticator(String user, String pass)
    {
        userName = user;
        password = pass;
    }

    public final PasswordAuthentication getPasswordAuthentication()
    {
        return new PasswordAuthentication(userName, password);
    }

    private String userName;
    private String password;
}
