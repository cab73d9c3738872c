package com.ixdaria.obc;

import java.io.IOException;
import java.security.InvalidParameterException;

/**
 * Manages the loading and saving of the user profiles.
 */
public class ProfileHandler {
    /**
     * Indicates if any changes took place to the User Profile
     */
    public static boolean dirty = false;

    /**
     *This methos returns the identity of the current user.
     */
    public static final UserIdentity getProfileForCurrentUser()
    {

        UserProfile userProfile = getCurrentProfile();
        // Without a profile, an identity from the no-argument constructor is returned, never null.
        if (userProfile == null) return new UserIdentity();
        
        return new UserIdentity(userProfile.getLoginName());

    }
    
    /**
     * Gets the current profile from the context.
     *
     * @return The current user profile.
     */
    public static final UserProfile getCurrentProfile()
    {
        return ServerMode.getContext().getUserProfile();
    } // getCurrentProfile

    /**
     * Loads the profile and checks that the selected user account exists.
     * Throws if the server cannot be reached or the account does not exist.
     *
     * @param account
     */
    public static final synchronized void verifyAccountExists(String account) {
        try {

            try {
                // The checks below read the profile back from the context, not from the loader.
                new ProfileLoader(ServerMode.getContext(), account).loadProfile();
            } catch (IOException e) {
                // The IOException is replaced by a localized message, and its cause is not kept.
                throw new Exception(
                    Messages.res.getMessage("CANT_CONNECT"));
            }

            UserProfile userProfile = getCurrentProfile();
            if (userProfile == null) {
                throw new NullPointerException(
                    "[UI] userProfile = null");
            }
            
            String accountName = ServerMode.getContext().getAccountInfo().getName();
            // Passes only when the account name equals the profile login name and the profile does
            // not carry USER-REMOVED as both its login name and password. A null account name
            // throws NullPointerException.
            if (!(accountName.equals(userProfile.getLoginName()) &&
                  !("USER-REMOVED".equals(userProfile.getLoginName()) && "USER-REMOVED".equals(userProfile.getPassword()))))
            {
                throw new Exception( Messages.res.getMessage(
                        "ACCOUNT_NOT_EXISTS", accountName ) );
            }

            // Runs only after every check has passed.
            AppInfo.instance.initialize();
        } catch (Throwable t) {
            // rethrown unchanged, checked exceptions included
            throw rethrow(t);
        }
    } // verifyAccountExists()

    /**
     *This method calls verifyAccountExists(String) with a null parameter.
     */
    public static final synchronized void verifyAccount()
    {
        verifyAccountExists(null);
    }

    /**
     * Saves the profile to the server.
     *
     * @param userProfile The user profile which is to be saved.
     * @param password The password for the account.
     * @exception IOException An I/O error has occoured.
     */
    public static final synchronized void saveProfileToServer(
        UserProfile userProfile, String password) throws IOException {
        Object saver = null;
        // Null arguments are rejected before any server call.
        if ( userProfile == null ) {
            throw new InvalidParameterException(
                "[UI][ProfileHandler][saveProfileToServer] userProfile = null");
        }
        if ( password == null ) {
            throw new InvalidParameterException(
                "[UI][ProfileHandler][saveProfileToServer] password = null");
        }
        BackupContext pInfo = ServerMode.getContext();
        if ( pInfo == null ) {
            throw new NullPointerException(
                "[UI][ProfileHandler][saveProfileToServer] pInfo = null");
        }
        // The profile is stamped with the client version before it is saved.
        userProfile.setClientVersion(ClientInfo.getVersion());
        saver = new ProfileSaver(pInfo,
                                           userProfile.getLoginName(), password);
        ((ProfileSaver)saver).saveProfile();
        // The context gets the new profile only after saveProfile returns. If saveProfile throws,
        // the context keeps the old profile and dirty is left as it was.
        pInfo.setUserProfile(userProfile);
        dirty = false;
    } // saveProfileToServer(UserProfile, String)

    /**
     * Shrtcut for saveProfileToServer(UserProfile, String)
     * that uses the current profile and its stored password.
     *
     * @exception IOException An I/O error has occoured.
     */
    public static final void saveCurrentProfile() throws IOException {
        UserProfile p = getCurrentProfile();
        if ( p == null ) {
            throw new NullPointerException(
                "[UI][ProfileHandler][saveProfileToServer] userProfile = null");
        }
        // Uses the password stored in the profile; saveProfileToServer rejects a null one with
        // InvalidParameterException.
        saveProfileToServer(p, p.getPassword());
    } // saveCurrentProfile()

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so any Throwable, checked ones included, escapes
        // undeclared. The return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }
}
