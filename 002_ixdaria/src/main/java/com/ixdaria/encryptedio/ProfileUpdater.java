/*
 * Uploads the current profile to the server, refreshes it from the server unless the context is
 * local only, and saves it locally along with the derived set files. It then copies each writable
 * set's report settings from that set's settings and installs the profile in the context. run() is
 * the entry point that ignores failures. sendReport defaults to true in the short constructor.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ProfileUpdater extends BackupCommandBase
{
    private String login;
    private String password;
    private boolean sendReport;

    public ProfileUpdater(BackupContext context, String login, String password)
    {
        this(context, login, password, true);
    }

    public ProfileUpdater(BackupContext context, String login, String password, boolean sendReport)
    {
        super(context);
        this.login = login;
        this.password = password;
        this.sendReport = sendReport;
    }

    /**
     * Does nothing if the profile is disabled. An error reply from the upload throws IOException
     * before anything is saved locally.
     */
    public void updateProfile() throws IOException
    {
        if (context.isProfileDisabled())
        {
            return;
        }
        CdpUtil cdp = context.getProfile();
        // The profile text is sent as UTF-8 bytes.
        byte[] profileData = cdp.getProfileData().getBytes("UTF8");
        SetProfileRequest set = new SetProfileRequest(context, login, password, profileData, sendReport);
        InputStream is;
        ObcLog.log("SetProfile", "Login: " + login + ", SendReport: " + sendReport);
        is = set.send();
        try
        {
            Reply reply = Reply.parseReply(is);
            if (reply instanceof ErrorReply)
            {
                throw new IOException(reply.toString());
            }
        }
        finally
        {
            is.close();
        }

        File profile = context.getProfileFile();

        // Any failure while fetching the server copy is swallowed, so the profile held in memory
        // is still saved.
        if (!context.isLocalOnly())
        {
            try
            {
                GetProfileRequest get = new GetProfileRequest(context, login, password);
                ObcLog.log("GetProfile", "Login: " + login);
                is = get.send();
                cdp.readProfile(is);
            }
            catch (Exception ee)
            {
                //Exception is not thrown in order to continue saving the profile.
            }
            finally
            {
                is.close();
            }
        }
        // The profile and the three derived files are written in this order after the upload and
        // the optional refresh.
        cdp.saveProfile(profile);

        saveBackupSetList(context);

        writeLogoutBsetFile(context);

        writeOfflineBsetFile(context);

        //copy the report settings of each writable backup set from its backup settings
        ArrayList bsetList = cdp.getBackupSetList();
        // Read-only sets are skipped, and their report settings keep whatever values they already
        // have.
        if (bsetList != null)
        {
            for (int i = 0; i < bsetList.size(); i++)
            {
                BackupSet bset = (BackupSet) bsetList.get(i);

                BackupSetting bsetSetting = bset.getSetting();

                boolean isReadOnly = bset.isReadOnly();
                if (!isReadOnly)
                {
                    ReportSettings setting = bset.getReportSettings();
                    setting.setRecipient(bsetSetting.getRecipient());
                    setting.setSender(bsetSetting.getSender());
                    setting.setSmtpHost(bsetSetting.getSmtpHost());
                    setting.setSendMode(bsetSetting.getSendMode());
                }
            }
        }
        //set latest profile to the context
        context.setProfile(cdp);
    }

    /**
     * A failed update is printed and ignored, so the context keeps its previous profile.
     */
    public void run()
    {
        try
        {
            updateProfile();
        }
        catch (Exception e)
        {
            //fail to write profile but ignore
            e.printStackTrace();
        }
    }
}
