/*
 * Reads the current user profile from the application's backup context and offers helpers around
 * it: a summary, two limits that fall back to 0 without a profile, server availability, account
 * verification and profile upload. verifyAccount checks the account with AccountVerifier and
 * compares the server's login name with the local profile. If they match, it syncs each of the
 * profile's devices and fires a profile-changed event. verifyAccount, verifyCurrentAccount and
 * saveProfileToServer share the class lock, so verification and upload never overlap.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.obc.AccountVerifier;
import com.ixdaria.obc.Device;
import com.ixdaria.obc.ProfileUploader;
import com.ixdaria.obc.UserProfile;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;

/**
 * Helper class for user profile operation
 */
public class ProfileHandler
{
  public static ProfileSummary getProfile()
  {
    UserProfile profile = getUserProfile();
    if (profile == null)
    {
      // Without a profile an empty summary is returned, not null.
      return new ProfileSummary();
    }
    else
    {
      return new ProfileSummary(profile.getLoginName());
    }
  }

  public static UserProfile getUserProfile()
  {
    BackupContext backupContext = AppContext.getBackupContext();
    return backupContext.getUserProfile();
  }

  public static int getProfileLimitA()
  {
    UserProfile profile = getUserProfile();
    // Returns 0 when there is no profile.
    return profile != null ? profile.getProfileLimitA() : 0;
  }

  public static int getProfileLimitB()
  {
    UserProfile profile = getUserProfile();
    return profile != null ? profile.getProfileLimitB() : 0;
  }

  public static boolean isServerAvailable()
  {
    BackupContext backupContext = AppContext.getBackupContext();
    return backupContext.isServerAvailable();
  }

  public static void syncProfileDevices(UserProfile userProfile)
  {
    // A null device list is treated as nothing to sync.
    ArrayList devices = WizardPanels.getDevices(userProfile);
    if (devices == null)
    {
      return;
    }

    for (int i = 0; i < devices.size(); i++)
    {
      Device device = (Device) devices.get(i);
      WizardPanels.syncDevice(device);
    }
  }

  /**
   * Verify account with given user name.
   * If the user name is null, it will try verify the existing user name
   */
  public static synchronized void verifyAccount(String userName)
  {
    try
    {
      try
      {
        AccountVerifier verifier = new AccountVerifier(AppContext.getBackupContext(), userName);
        verifier.verify();
      }
      catch (IOException ioe)
      {
        if (ObcLog.ENABLED)
        {
          ioe.printStackTrace();
        }
        // The IOException becomes a plain Exception carrying the localized connection message; the
        // outer catch lets it escape even though no throws clause declares it.
        throw new Exception(Messages.bundle.getMessage("CANT_CONNECT"));
      }

      UserProfile userProfile = getUserProfile();
      if (userProfile == null)
      {
        throw new NullPointerException("[UI] userProfile = null");
      }

      BackupContext pInfo = AppContext.getBackupContext();
      String remoteUserName = pInfo.getAccountInfo().getLoginName();
      // Fails when the server's login name differs from the local one, or when the local profile
      // has "USER-REMOVED" as both login name and password.
      if (!remoteUserName.equals(userProfile.getLoginName()) || ("USER-REMOVED".equals(userProfile.getLoginName()) && "USER-REMOVED".equals(userProfile.getPassword())))
      {
        throw new Exception(Messages.bundle.getMessage("ACCOUNT_NOT_EXISTS", remoteUserName));
      }

      // Sync devices as well.
      syncProfileDevices(userProfile);
      EventCenter.event.fireProfileChanged();
    }
    catch (Throwable thrown)
    {
      // sneakyThrow always throws on its own; this throw only tells the compiler that the method
      // ends here.
      throw sneakyThrow(thrown);
    }
  }

  public static synchronized void verifyCurrentAccount()
  {
    verifyAccount(null);
  }

  /**
   * Upload the user profile to server.
   * The profile's language is set to the current language first.
   *
   * @param userProfile profile to upload, must not be null
   * @param password must not be null
   */
  public static synchronized void saveProfileToServer(UserProfile userProfile, String password)
      throws IOException
  {
    if (userProfile == null)
    {
      throw new InvalidParameterException("[UI][ProfileHandler][saveProfileToServer] userProfile = null");
    }
    if (password == null)
    {
      throw new InvalidParameterException("[UI][ProfileHandler][saveProfileToServer] password = null");
    }

    BackupContext pInfo = AppContext.getBackupContext();
    if (pInfo == null)
    {
      throw new NullPointerException("[UI][ProfileHandler][saveProfileToServer] pInfo = null");
    }

    // The current UI language is written into the profile before upload, so the server copy
    // carries it.
    userProfile.setLanguage(LanguageManager.getCurrentLanguage());

    ProfileUploader uploader = new ProfileUploader(pInfo, userProfile.getLoginName(), password);
    uploader.upload();

    // The local context is updated only after upload returns; an IOException from upload leaves it
    // unchanged.
    pInfo.updateUserProfile(userProfile);
  }

  public static void saveCurrentProfile()
      throws IOException
  {
    UserProfile profile = getUserProfile();
    if (profile == null)
    {
      throw new NullPointerException("[UI][ProfileHandler][saveProfileToServer] userProfile = null");
    }

    // Uploads again with the password already stored in the profile.
    saveProfileToServer(profile, profile.getPassword());
  }

  /**
   * Rethrows any throwable, checked ones included, without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
  {
    // The cast to T is unchecked and erased, so the original throwable, checked or not, is thrown
    // as it is.
    throw (T) thrown;
  }
}
