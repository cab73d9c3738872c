/*
 * Static helpers for the current client's session profile. connectAndLoad fetches the profile from
 * the server, requires that a session profile is then present, and reloads font defaults.
 * saveProfileToServer checks its arguments and attaches the default preferences, then sends the
 * profile with the password and stores the session back in the client context. The fetch and the
 * save are synchronized on the class, so they never run at the same time.
 */
package com.ixdaria.backup;

import java.io.IOException;
import java.security.InvalidParameterException;

public class UserProfileHandler
{

    public UserProfileHandler()
    {
    }

    public static final ContactInfo newProfileOrEmpty()
    {
        // With no session profile an empty ContactInfo is returned instead of null.
        SessionInfo sessioninfo = getUserProfile();
        if(sessioninfo == null)
            return new ContactInfo();
        else
            return new ContactInfo(sessioninfo.getProfileData());
    }

    public static final SessionInfo getUserProfile()
    {
        return ClientContext.getCurrent().getSessionInfo();
    }

    public static final synchronized void connectAndLoad()
    {
        try
        {
            try
            {
                ProfileFetchTask profilefetchtask = new ProfileFetchTask(ClientContext.getCurrent());
                profilefetchtask.fetchProfile();
            }
            catch(IOException ioexception)
            {
                // A connection failure is replaced by the localized CANT_CONNECT message; the
                // original exception is not attached.
                throw new Exception(UiRes.res.getString("CANT_CONNECT"));
            }
            SessionInfo sessioninfo = getUserProfile();
            // A fetch that succeeds but leaves no profile is reported as a NullPointerException.
            if(sessioninfo == null)
                throw new NullPointerException("[UI] userProfile = null");
            FontDefaults.instance.reload();
        }
        catch(Throwable throwable)
        {
            // Every throwable, checked or not, is rethrown unchanged even though the method
            // declares no exceptions.
            throw sneakyThrow(throwable);
        }
    }

    public static final synchronized void saveProfileToServer(SessionInfo sessioninfo, String s)
        throws IOException
    {
        ObcConfig obcconfig;
        if(sessioninfo == null)
            throw new InvalidParameterException("[UI][ProfileHandler][saveProfileToServer] userProfile = null");
        if(s == null)
            throw new InvalidParameterException("[UI][ProfileHandler][saveProfileToServer] password = null");
        obcconfig = ClientContext.getCurrent();
        if(obcconfig == null)
            throw new NullPointerException("[UI][ProfileHandler][saveProfileToServer] pInfo = null");
        // Preferences are attached before the profile data is read for sending, so they are
        // included in the save.
        sessioninfo.setPreferences(Preferences.getDefault());
        ProfileSaveTask profilesavetask = new ProfileSaveTask(obcconfig, sessioninfo.getProfileData(), s);
        profilesavetask.save();
        // The context is updated only after the save succeeds; a failed save leaves the previous
        // session in place.
        obcconfig.setSessionInfo(sessioninfo);
        // The flag is cleared only after a successful save.
        enabled = false;
    }

    public static final void saveCurrentProfile()
        throws IOException
    {
        SessionInfo sessioninfo = getUserProfile();
        if(sessioninfo == null)
        {
            throw new NullPointerException("[UI][ProfileHandler][saveProfileToServer] userProfile = null");
        } else
        {
            // Resends the profile with the password stored in the session itself.
            saveProfileToServer(sessioninfo, sessioninfo.getPassword());
            return;
        }
    }

    // rethrows a checked throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable)
        throws T
    {
        // The cast to T is unchecked and erased, so the original throwable is thrown as is, and
        // the method never returns normally.
        throw (T)throwable;
    }

    public static boolean enabled = false;

}
