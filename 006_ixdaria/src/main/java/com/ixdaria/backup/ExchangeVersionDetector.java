/*
 * Works out the installed Exchange version from Windows registry values and uses it to obtain the
 * native MAPI backup manager. loadRegistryVersion fills four static fields, trying the v14 setup
 * key, then v8.0, then the legacy setup key, treating -1 from a registry read as an absent value.
 * getVersion turns those fields into a version string and isExchange2010 tests that string;
 * getBackupManager chains all three. The fields are shared static state, and -1 in msiProductMajor
 * marks them as not yet read or not found.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.AppLog;

public class ExchangeVersionDetector
{
    /**
     * -1 means not read or not found; getVersion reloads whenever msiProductMajor is still -1.
     */
    static private long msiProductMajor = -1;
    static private long msiProductMinor = -1;
    static private long msiBuildMajor = -1;
    static private long msiBuildMinor = -1;

    public static MAPIExMessageBackupManager getBackupManager() throws MSExMessageExpt
    {
        final String MODULE_TAG = "MAPIBackupMgr ";
        MAPIExMessageBackupManager messageBackupManager = null;
        try
        {
            // Reloads the registry on every call, so the result reflects the current install
            // rather than an earlier read.
            loadRegistryVersion();
            String version = getVersion();

            boolean isExchange2010 = isExchange2010(version);
            AppLog.log(MODULE_TAG, "Is Exchange 2010 ? " + isExchange2010 + " Version :" + version);

            messageBackupManager = MAPIExMessageBackupManager.getInstance(isExchange2010, null);
        }
        catch (MSExMessageExpt.ExchangeFailLoadNativeDll e)
        {
            // The native load failure is rethrown as the same type but carrying the localized
            // EXCHANGE_RUN_32_BIT message instead of the original one.
            throw new MSExMessageExpt.ExchangeFailLoadNativeDll(
                    AppContext.getResource().getMessage("EXCHANGE_RUN_32_BIT"));
        }
        return messageBackupManager;

    }

    public static String getVersion()
    {
        if ( msiProductMajor == -1)
            loadRegistryVersion();

        // Only major 6 includes the minor part: legacy 65 becomes 6 and 5 and gives "6.5", a major
        // of 14 gives "14", and if nothing was found the result is "-1".
        if (msiProductMajor == 6)
            return new StringBuffer().append(new Long(msiProductMajor).toString()).append(".").append(new Long(msiProductMinor).toString()).toString();
        else
            return new Long(msiProductMajor).toString();
    }

    public static void loadRegistryVersion()
    {
        WindowsUtil util = new WindowsUtil();

        msiProductMajor = util.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup\\MsiProductMajor");

        if (msiProductMajor != -1) // Exchange 2010
        {
            msiProductMinor = util.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup\\MsiProductMinor");
            msiBuildMajor = util.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup\\MsiBuildMajor");
            msiBuildMinor = util.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup\\MsiBuildMinor");
        }
        else
        {
            msiProductMajor = util.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\v8.0\\Setup\\MsiProductMajor");
            if (msiProductMajor != -1)
            {
                msiProductMinor = util.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\v8.0\\Setup\\MsiProductMinor");
                msiBuildMajor = util.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\v8.0\\Setup\\MsiBuildMajor");
                msiBuildMinor = util.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\v8.0\\Setup\\MsiBuildMinor");
            }
            else
            {
                // fall back to the legacy setup key
                msiProductMajor = util.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\Services Version");
                if (msiProductMajor != -1)
                {
                    // Legacy Services Version 65 maps to 6.5 and any other value to 6.0; the build
                    // comes from ServicePackBuild, else NewestBuild, else 0.
                    if (msiProductMajor == 65)
                    {
                        msiProductMajor = 6;
                        msiProductMinor = 5;

                        msiBuildMajor = util.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\ServicePackBuild");
                        if (msiBuildMajor == -1)
                            msiBuildMajor = util.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\NewestBuild");
                        if (msiBuildMajor == -1)
                            msiBuildMajor = 0;
                    }
                    else
                    {
                        msiProductMajor = 6;
                        msiProductMinor = 0;

                        msiBuildMajor = util.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\ServicePackBuild");
                        if (msiBuildMajor == -1)
                            msiBuildMajor = util.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\NewestBuild");
                        if (msiBuildMajor == -1)
                            msiBuildMajor = 0;
                    }
                }
            }
        }
    }
    
    public static boolean isExchange2010(String version)
    {
        // Empty text is never 2010; otherwise any string starting with 14 counts, so "-1" from a
        // missing install gives false.
        if("".equals(version))
            return false;
        return version.startsWith("14");
    }
}
