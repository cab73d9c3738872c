/*
 * Static access to the account profile held by the product's job context: readers for its login
 * name, counts, limits and quotas, plus the load and save steps. The readers fall back to empty
 * name parts or 0 when no profile is loaded, though each one assumes the job context itself
 * exists. Loading connects for a username, requires a profile afterwards, clears its backup sets
 * and fires the profile-loaded event. Saving gives the profile a new token, writes it to the
 * server and only then stores it back in the job context.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.backup.AccountInfo;
import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.backup.ProfileConnector;
import com.ixdaria.backup.ProfileSaver;
import com.ixdaria.obc.core.CoreSettings;
import com.ixdaria.obc.core.JobContext;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import lombok.SneakyThrows;

public class ProfileHandler {
    public static LoginNameParts getProfileData() {
        AccountInfo profileInfo = ProductContext.getJobContext().getUserProfile();
        // With no profile, the name parts come from the no-argument constructor rather than from a
        // login name.
        if (profileInfo == null) return new LoginNameParts();
        return new LoginNameParts(profileInfo.getLoginName());
    }

    public static AccountInfo getUserProfile() {
        return ProductContext.getJobContext().getUserProfile();
    }

    public static int getProfileCount() {
        AccountInfo profileInfo = ProductContext.getJobContext().getUserProfile();
        return profileInfo != null ? profileInfo.getProfileCount() : 0;
    }

    public static int getProfileLimit() {
        AccountInfo profileInfo = ProductContext.getJobContext().getUserProfile();
        return profileInfo != null ? profileInfo.getProfileLimit() : 0;
    }

    public static int getProfileTimeout() {
        AccountInfo profileInfo = ProductContext.getJobContext().getUserProfile();
        return profileInfo != null ? profileInfo.getProfileTimeout() : 0;
    }

    /**
     * The VM quotas read as 0 when no profile is loaded.
     */
    public static int getVMwareQuota() {
        AccountInfo profileInfo = ProductContext.getJobContext().getUserProfile();
        return profileInfo != null ? profileInfo.getVmwareQuota() : 0;
    }

    public static int getHyperVQuota() {
        AccountInfo profileInfo = ProductContext.getJobContext().getUserProfile();
        return profileInfo != null ? profileInfo.getMsVmQuota() : 0;
    }

    public static boolean isConnected() {
        return ProductContext.getJobContext().isConnected();
    }

    public static void clearBackupSets(AccountInfo profile) {
        ArrayList list = BackupSetListHelper.getBackupSets(profile);
        // A null list means there is nothing to clear.
        if (list == null) return;

        for (int i = 0; i < list.size(); i++) {
            BackupSetListHelper.clearBackupSet((BackupSetInfo) list.get(i));
        }
    }

    public static boolean hasUnsavedChanges() {
        ArrayList list = BackupSetListHelper.getBackupSets(getUserProfile());
        // The null check sits in the loop condition, so a null list yields false; the first
        // modified set ends the scan.
        for (int i = 0; list != null && i < list.size(); i++) {
            if (((BackupSetInfo) list.get(i)).isModified()) return true;
        }
        return false;
    }

    /**
     * SneakyThrows lets the checked Exception thrown below leave this method without a throws
     * clause, so callers can receive it even though the signature declares none.
     */
    @SneakyThrows
    public static synchronized void loadProfile(String username) {
        try {
            ProfileConnector profileConnector = new ProfileConnector(ProductContext.getJobContext(), username);
            profileConnector.connect();
        } catch (IOException e) {
            if (CoreSettings.DEBUG) {
                e.printStackTrace();
            }
            // The connect failure becomes an Exception with the localized CANT_CONNECT message and
            // keeps the IOException as its cause.
            Throwable t2 = new Exception(UIResources.resources.getMessage("CANT_CONNECT"));
            t2.initCause(e);
            throw t2;
        }
        AccountInfo profile = ProfileHandler.getUserProfile();
        // Connecting must leave a profile in the job context; the clearing and the event happen
        // only after that check.
        if (profile == null) throw new NullPointerException("[UI] userProfile = null");
        clearBackupSets(profile);
        AppBranding.event.fireProfileLoaded();
    }

    public static synchronized void loadDefaultProfile() {
        // Passes null as the username down the same connector path.
        loadProfile(null);
    }

    public static synchronized void saveProfileToServer(AccountInfo profile, String password) throws UnsupportedEncodingException {
        if (profile == null) throw new IllegalArgumentException("[ProfileHandler.saveProfileToServer] userProfile = null");
        if (password == null) throw new IllegalArgumentException("[ProfileHandler.saveProfileToServer] password = null");
        JobContext jobContext = ProductContext.getJobContext();
        if (jobContext == null)
            throw new NullPointerException("[ProfileHandler.saveProfileToServer] pInfo = null");
        // A new token is set on the profile before the save, so the saved copy carries it.
        profile.setToken(SecurityHelper.generateToken());
        new ProfileSaver(jobContext, profile.getLoginName(), password).save();
        // The profile is stored in the job context only after save returns; if save throws, the
        // context keeps its earlier profile.
        jobContext.setUserProfile(profile);
    }

    public static void saveProfile() throws UnsupportedEncodingException {
        AccountInfo profile = getUserProfile();
        if (profile == null) throw new NullPointerException("[UI][ProfileHandler][saveProfileToServer] userProfile = null");
        // Saves the current profile again with the password it already holds; saveProfileToServer
        // rejects a null password.
        saveProfileToServer(profile, profile.getPassword());
    }
}
