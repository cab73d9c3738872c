package com.ixdaria.backup;

import com.ixdaria.encryptedio.CdpUtil;
import com.ixdaria.encryptedio.DecodingInputStream;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obcs.LocalProfile;
import com.ixdaria.obcs.ProjectInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Loads the profile of a scheduler's user from the backup server, with the login of the user's
 * config.sys: the server's profile is kept as config/Profile.sys of the user's home and set on the
 * user's context.
 */
public class ProfileLoader
{
    private BackupContext context;
    private Logger logger;
    private boolean profileLoaded = false;

    public ProfileLoader(BackupContext context, Logger logger)
    {
        this.context = context;
        this.logger = logger;
    }

    public final synchronized void loadProfile() throws Exception
    {
        File home = context.getSchedulerDir();
        new LocalProfile(new ProjectInfo(context.getCanonicalDir(), home), null).loadFromServer();

        InputStream in = new DecodingInputStream(new FileInputStream(new File(home, "config" + File.separator + "Profile.sys")));
        try
        {
            context.setProfile(new CdpUtil(context, in));
        }
        finally
        {
            in.close();
        }
        profileLoaded = true;
        logger.logInfo("[ProfileLoader.loadProfile] Profile of '" + context.getConfigurationFile().getId() + "' loaded");
    }

    public final synchronized boolean isProfileLoaded()
    {
        return profileLoaded;
    }
}
