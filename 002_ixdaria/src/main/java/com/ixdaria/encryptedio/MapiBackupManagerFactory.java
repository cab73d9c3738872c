/*
 * Creates the native message backup manager after reading the installed server version from the
 * Windows registry. The version is kept in static fields shared by every caller.
 * loadVersionFromRegistry fills them, getExchangeVersion formats them, and isExchange2010 picks
 * the manager variant from that string. The BackupSetEvent overload routes the manager's log
 * output into a backup set's events, and a native library load failure is rethrown with a
 * localized message.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.event.ListenerEvent;
import com.ixdaria.afc.event.LogEventAdapter;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.util.ProgressHandler;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcLog;

public class MapiBackupManagerFactory
{
    /**
     * Each stays -1 until a registry read succeeds; the code treats -1 as a missing value.
     */
    private static   long                       productMajor = -1 , productMinor = -1 ;
    private static   long                       buildMajor   = -1 , buildMinor   = -1 ;

    public MapiBackupManagerFactory()
    {
    }

    public static MAPIExMessageBackupManager createManager( ) throws MSExMessageExpt.ExchangeFailLoadNativeDll, com.ixdaria.afc.microsoft.MSExMessageExpt.UnableToLoadLibrary
    {
        // The cast selects the EventHandler overload, since a bare null would match both
        // single-argument overloads.
        return  createManager((EventHandler)null);
    }

    /**
     * The manager for a backup set's run: its info, warning and error messages go to the set's
     * log through event.
     */
    public static MAPIExMessageBackupManager createManager(final BackupSetEvent event)
    {
        EventHandler eventHandler = new EventHandler();
        eventHandler.addListener(new LogEventAdapter()
        {
            public void onInfoLog(ListenerEvent e)
            {
                event.fireLogInfoEvent(e.getData());
            }

            public void onWarning(ListenerEvent e)
            {
                event.fireLogWarnEvent(e.getData());
            }

            public void onError(ListenerEvent e)
            {
                event.fireLogErrorEvent(e.getData());
            }
        });
        return createManager(eventHandler);
    }

    public static MAPIExMessageBackupManager createManager(EventHandler eventHandler)
    {
        try
        {
            try
            {
                String exVersion = null;
                boolean isExch2010 = false ;

                // The registry is read again on every creation, not only the first.
                loadVersionFromRegistry();
                exVersion = getExchangeVersion();
                isExch2010 = isExchange2010(exVersion);
                ObcLog.log("MAPIBackupMgr ", "Is Exchange 2010 ? "+ isExch2010 + " Version :"+exVersion);

                return MAPIExMessageBackupManager.getInstance(isExch2010,eventHandler);
            }
            catch(MSExMessageExpt.ExchangeFailLoadNativeDll e)
            {
                // Replaces the failure with one whose message is the localized EXCHANGE_RUN_32_BIT
                // text.
                throw new MSExMessageExpt.ExchangeFailLoadNativeDll(BackupContext.getInstance().getMessage("EXCHANGE_RUN_32_BIT") );
            }
        }
        catch (Throwable t)
        {
            // checked exceptions are passed on without being declared
            throw sneakyThrow(t);
        }
    }

    public static  String  getExchangeVersion()
    {
        // Loads lazily when nothing has been found; if no key exists the major stays -1, the
        // result is "-1", and the next call reads the registry again.
        if (productMajor == -1)      loadVersionFromRegistry();

        // Major 6 is written with its minor, as "6.5" or "6.0"; any other major appears alone, for
        // example "14".
        if (productMajor == 6)
            return new Long(productMajor).toString() + "." + new Long(productMinor).toString();
        else
            return new Long(productMajor).toString();
    }

    /**
     * Probes three key sets in order and stops at the first whose major value is present; if none
     * is found, productMajor ends at -1 and the other fields keep their earlier values.
     */
    public static void loadVersionFromRegistry()
    {
        ProgressHandler p = new ProgressHandler();

        // Exchange 2010 is checked first
        productMajor = p.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup\\MsiProductMajor");

        if (productMajor != -1)
        {
            productMinor = p.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup\\MsiProductMinor");
            buildMajor   = p.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup\\MsiBuildMajor");
            buildMinor   = p.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\ExchangeServer\\v14\\Setup\\MsiBuildMinor");
            return;
        }

        // Second probe: the same four values under the v8.0 key.
        productMajor = p.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\v8.0\\Setup\\MsiProductMajor");

        if (productMajor != -1)
        {
            productMinor = p.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\v8.0\\Setup\\MsiProductMinor");

            buildMajor = p.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\v8.0\\Setup\\MsiBuildMajor");

            buildMinor = p.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\v8.0\\Setup\\MsiBuildMinor");

            return;
        }

        // Last probe: this key holds one combined number, so 65 becomes major 6, minor 5, and any
        // other value found becomes 6.0.
        productMajor = p.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\Services Version");

        if (productMajor != -1)
        {
            if (productMajor == 65)
            {
                productMajor = 6;
                productMinor = 5;

                // The build falls back from ServicePackBuild to NewestBuild, then to 0 when
                // neither exists; buildMinor is left as it was.
                buildMajor = p.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\ServicePackBuild");
                if (buildMajor == -1) buildMajor = p.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\NewestBuild");
                if (buildMajor == -1) buildMajor = 0;
            }
            else
            {
                productMajor = 6;
                productMinor = 0;

                buildMajor = p.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\ServicePackBuild");
                if (buildMajor == -1) buildMajor = p.getRegistryDWORD("HKEY_LOCAL_MACHINE\\SOFTWARE\\Microsoft\\Exchange\\Setup\\NewestBuild");
                if (buildMajor == -1) buildMajor = 0;
            }

            return;
        }
    }

    public static boolean isExchange2010(String version)
    {
        // An empty string never matches; otherwise only the prefix is tested, so "14" and "14.1"
        // match while "-1" and "6.5" do not.
        if (  "".equals(version) )
            return  false ;

        return  version.startsWith("14");
    }

    /**
     * The erased cast lets createManager throw checked exceptions without declaring them.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
