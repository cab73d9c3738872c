/*
 * Reads the signed-in user's profile from the shared AppContext, reloads it from the server and
 * saves it back. connectAccount fetches the profile, checks it still belongs to the signed-in
 * account, pushes it into every backup set through applyProfile and then notifies UI listeners.
 * saveProfileToServer sends a profile and only then stores it in the context.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.ProfileData;
import com.ixdaria.backup.ProfileManager;
import com.ixdaria.backup.ProfileUpdateThread;
import com.ixdaria.obc.core.AppContext;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;

public class ProfileHandler
{
	public static AccountInfo getProfile()
	{
		AccountInfo userProfile = null;

		ProfileData profileData = getUserProfile();

		// With no loaded profile the AccountInfo is built without a login name.
		if (profileData == null)
			userProfile = new AccountInfo();
		else
			userProfile = new AccountInfo(profileData.getLoginName());

		return userProfile;
	}

	public static ProfileData getUserProfile()
	{
		AppContext pInfo = AppContextHolder
				.getContext();
		return pInfo.getUserProfile();
	}

	public static int getPrimaryLimit()
	{
		int primaryTotal = 0;

		ProfileData profileData = getUserProfile();

		// Without a loaded profile the limit is reported as 0; getSecondaryLimit does the same.
		if (profileData != null)
			primaryTotal = profileData.getPrimaryLimit();

		return primaryTotal;
	}

	public static int getSecondaryLimit()
	{
		int secondaryTotal = 0;

		ProfileData profileData = getUserProfile();

		if (profileData != null)
			secondaryTotal = profileData.getSecondaryLimit();

		return secondaryTotal;
	}

	public static boolean isConnected()
	{
		AppContext pInfo = AppContextHolder
				.getContext();

		if (pInfo.isConnected())
			return true;
		else
			return false;
	}

	/**
	 * Description: <br>
	 * Apply profile by updating all backup sets accordingly.
	 *
	 * @param userProfile
	 */
	public static void applyProfile(ProfileData userProfile)
	{
		ArrayList backupSets = Callback.getBackupSets(userProfile);

		// A null list means nothing to update; otherwise each set goes to Callback.updateBackupSet
		// in list order.
		if (backupSets == null)
			return;

		for (int i = 0; i < backupSets.size(); i++)
			Callback.updateBackupSet((BackupSet) backupSets.get(i));
	}

	/**
	 * Description: <br>
	 * Method to load the user profile from server by passing in the username
	 *
	 * @param userName
	 */
	public static synchronized void connectAccount(String userName)
	{
		try
		{
			try
			{
				ProfileManager pm = new ProfileManager(AppContextHolder
						.getContext(), userName);
				pm.fetchProfile();
			}
			catch (IOException e)
			{
				// A network failure becomes an Exception with the localised CANT_CONNECT message,
				// so the IOException itself is not passed on.
				throw new Exception(Messages.messages.getMessage("CANT_CONNECT"));
			}

			// Reads the profile the context holds after the fetch, not a value returned by
			// fetchProfile.
			ProfileData userProfile = getUserProfile();

			if (userProfile == null)
				throw new NullPointerException("[UI] userProfile = null");

			// Making sure the user account is still existing.
			AppContext pInfo = AppContextHolder.getContext();
			String currUserID = pInfo.getAccount().getUserId();
			// Rejects a profile whose login differs from the account's user ID, or whose login and
			// password are both the USER-REMOVED marker.
			if (currUserID.equals(userProfile.getLoginName()) == false || ("USER-REMOVED".equals(userProfile.getLoginName()) && "USER-REMOVED".equals(userProfile.getPassword())))
				throw new Exception(Messages.messages.getMessage("ACCOUNT_NOT_EXISTS", currUserID));
			
			
			// Apply the profile
			applyProfile(userProfile);

			// Notify listeners that the profile has been updated.
			UiEvents.event.fireProfileUpdated();
		}
		catch (Throwable t)
		{
			// Every failure, including the checked Exceptions above, leaves unchanged without a
			// throws clause, so callers must catch Exception or Throwable to see it.
			throw sneakyThrow(t);
		}
	}

	public static synchronized void reloadProfile()
	{
		connectAccount(null);
	}

	public static synchronized void saveProfileToServer(ProfileData userProfile, String password) throws IOException
	{
		if (userProfile != null)
		{
			if (password != null)
			{
				AppContext pInfo = AppContextHolder
						.getContext();
				if (pInfo != null)
				{
					userProfile.setLanguage(LanguageManager.getLanguage());
					ProfileUpdateThread put = new ProfileUpdateThread(pInfo, userProfile.getLoginName(), password);
					put.updateProfile();
					// The context is updated only after updateProfile returns, so an IOException
					// leaves the stored profile as it was.
					pInfo.setUserProfile(userProfile);
					return;
				}
				else
					throw new NullPointerException("[UI][ProfileHandler][saveProfileToServer] pInfo = null");
			}
			else
				throw new InvalidParameterException("[UI][ProfileHandler][saveProfileToServer] password = null");
		}
		else
			throw new InvalidParameterException("[UI][ProfileHandler][saveProfileToServer] userProfile = null");
	}

	public static void saveCurrentProfile() throws IOException
	{
		ProfileData userProfile = getUserProfile();

		if (userProfile != null)
		{
			saveProfileToServer(userProfile, userProfile.getPassword());
		}
		else
		{
			throw new NullPointerException("[UI][ProfileHandler][saveProfileToServer] userProfile = null");
		}
	}

	// Rethrows any throwable, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at the call site, so no throws clause is needed; the
		// return type lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
