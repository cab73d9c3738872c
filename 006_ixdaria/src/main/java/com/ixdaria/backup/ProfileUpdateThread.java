/*
 * Sends the context's profile XML to the server as UTF-8 through SetProfileCmd and raises an
 * IOException if the reply is an error. Unless the context is offline, it then reloads the profile
 * from the server into the same object. The result is saved to the profile file, the backup-set
 * list, logout and offline files are rewritten, and the profile is stored back into the context.
 * The whole update is skipped when the context marks the profile as skipped.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class ProfileUpdateThread extends BaseBackupTask
{
	private String login, password;
	private boolean sendReport;

	/**
	 * Reporting defaults to on.
	 */
	public ProfileUpdateThread(AppContext ac, String login, String password)
	{
		this(ac, login, password, true);
	}

	public ProfileUpdateThread(AppContext ac, String login, String password, boolean sendReport)
	{
        super(ac);
		this.login = login;
		this.password = password;
		this.sendReport = sendReport;
	}

	public void updateProfile() throws IOException
	{
        if (context.isProfileSkipped())
        {
            return;
        }

		ProfileData profile = context.getProfile();

		byte[] profileXml = profile.getProfileXml().getBytes("UTF8");
		SetProfileCmd cmd = new SetProfileCmd(context, login, password, profileXml, sendReport);
        AppLog.log("SetProfile", "Login: " + login + ", SendReport: " + sendReport);
		InputStream is = cmd.execute();
		try
		{
			ProfileReply reply = ProfileReply.parse(is);
			// An error reply aborts before anything is saved; the reply stream is closed either
			// way.
			if (reply instanceof ProfileErrorReply)
			{
				throw new IOException(reply.toString());
			}
		}
		finally
		{
			is.close();
		}

        File profileFile = context.getProfileFile();

        if(!context.isProfileOffline())
        {
            // Any failure while fetching or loading the server's copy is ignored, and the profile
            // is saved as it stands.
            try
            {
                GetProfileCmd cmdProfile2 = new GetProfileCmd(context, login, password);
                AppLog.log("GetProfile", "Login: " + login);
                is = cmdProfile2.execute();
                profile.load(is);
            }
            catch(Exception e)
            {
            }
            finally
            {
                is.close();
            }
        }            

		profile.save(profileFile);
		
		writeBsetList(context);
        
        writeLogoutBsetFile(context);
        
        writeOfflineBsetFile(context);
        
        context.setProfile(profile);
    }

	/**
	 * Failures are printed and not propagated, so a caller running this as a thread cannot see
	 * them.
	 */
	public void run()
	{
		try
		{
			updateProfile();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
