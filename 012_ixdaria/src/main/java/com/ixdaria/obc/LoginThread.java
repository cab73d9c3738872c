/*
 * Logs an account in to the server and refreshes local data from the reply. login checks that a
 * login is possible, validates the stored credentials when not yet logged in, sends a LoginRequest
 * and parses the LoginResponse into the account. When the account is still not logged in after
 * that, it also saves credentials and writes the response to the profile file. It then reads
 * homes, cleans profiles and updates profiles, in that order. run calls login and prints any
 * failure instead of propagating it.
 */
package com.ixdaria.obc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * <p>This class sends the LoginRequest, stores the LoginResponse and refreshes the local
 * profile data. It runs as a login thread.</p>
 *
 */

public class LoginThread extends BackupSetTask {
    private static final String profilePath = new StringBuffer().append("config").append(File.separator).append("Profile.sys").toString();

    private String loginOption;

    /**
     * loginOption is null for this constructor and is passed as it is to the LoginRequest.
     */
    public LoginThread(BackupFolder f) {
        this(f, null);
    }

    public LoginThread(BackupFolder f, String loginOption) {
        super(f);
        this.loginOption = loginOption;
    }

    public synchronized void login() throws BaseException, ConnectionException, IOException {
        // is logged in?
        if (!account.isLoggedIn()) {
            // Fails early only when the account is not logged in, holds no login info, and the
            // platform is neither Windows nor allowed local login.
            if (!account.hasLoginInfo()) {
                if (!AppFlags.isWindows && !AppFlags.allowsLocalLogin) {
                    throw new NotLoggedInException();
                }
            }
        }
        Credentials credentials = account.getCredentials();

        String userName = credentials.getUserName();
        String password = credentials.getPassword();

        if (!account.isLoggedIn()) {
            // validate username and password
            LoginHelper.validate(account, userName, password);
        }

        LoginRequest request = new LoginRequest(account, userName, password, loginOption);

        Logger.log("com.ixdaria.obc.ke", new StringBuffer().append("Login: ").append(userName).toString());

        // generate the request and parse the response
        InputStream is = null;
        try {
            is = request.getResponseStream();
            LoginResponse loginResp = new LoginResponse(account, is);
            account.setLoginResponse(loginResp);

            // A removed user returns after the response is stored in the account, without saving
            // credentials or profile data.
            if (loginResp.getStatus().equals("USER-REMOVED")) {
                return;
            }

            // This is tested after setLoginResponse, so it reflects whatever state that call
            // leaves in the account.
            if (!account.isLoggedIn()) {
                // need to re-save password?
                if (!password.equals(loginResp.getPassword())) {
                    credentials.setPassword(loginResp.getPassword());
                    credentials.save();
                } else {
                    if (!credentials.getFile().exists()) {
                        credentials.save();
                    }
                }

                // make sure the parent directory exists
                File f = account.getProfileFile();
                File parent = f.getParentFile();
                if (parent != null && !parent.exists()) {
                    FileUtil.mkdirs(parent, true);
                }

                loginResp.writeTo(f);

                readHomes(account);

                cleanProfiles(account);

                updateProfiles(account);
            }
        }
        catch(BaseException be)
        {
            throw be;
        }
        catch(IOException ie)
        {
            throw ie;
        }
        catch(ConnectionException ce)
        {
            throw ce;
        }
        catch(Throwable t) {
            // Anything else, Errors included, is printed and rethrown as an IOException with the
            // original as its cause, so callers see only the declared exception types.
            t.printStackTrace();
            IOException ioe = new IOException(t.toString());
            ioe.initCause(t);
            throw ioe;
        } finally {
            // Closed on every path, including the early return for a removed user.
            if (is != null) {
                is.close();
            }
        }
    }

    public final void run() {
        try {
            login();
        } catch (Exception e) {
            // A failure ends the thread once its stack trace is printed; nothing is rethrown.
            e.printStackTrace(System.err);
        }
    }

    public static final ArrayList readHomeList(File f) throws IOException, ParserConfigurationException, org.xml.sax.SAXException {
        String name = "home.txt";
        File homeFile = new File(f, name);
        String s = null;
        BufferedReader buffReader = null;
        ArrayList homeList = new ArrayList();

        // A missing home.txt is created empty and yields an empty list.
        if (!homeFile.exists()) {
            homeFile.createNewFile();
            return homeList;
        }

        buffReader = new BufferedReader(new FileReader(homeFile.getAbsolutePath()));

        try {
            while ((s = buffReader.readLine()) != null) {
                // Each line, blank ones included, becomes a BackupFolder under f's absolute path,
                // in file order.
                homeList.add(new BackupFolder(f.getAbsolutePath(), s));
            }
        } finally {
            buffReader.close();
        }

        return homeList;
    }
}
