/*
 * Builds a MAPIExMessageBackupManager for the current Windows user and rethrows its known Exchange
 * load errors with localized messages. The two-argument form passes no event handler.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.ani.util.WindowsUtil;
import com.ixdaria.obc.core.JobContext;
import lombok.SneakyThrows;

/**
 * Factory class for getting a MAPIExMessageBackupManager object. This class
 * calls the static getInstance(...) method to retrieve the object.
 */
public class MAPIBackupManagerFactory
{

    public static MAPIExMessageBackupManager createBackupManager(JobContext ctx, String key)
    {
        return createBackupManager(ctx, key, null);
    }
    
    /**
     * Lombok's SneakyThrows lets checked exceptions from the calls below leave without a throws
     * clause.
     */
    @SneakyThrows
    public static MAPIExMessageBackupManager createBackupManager(JobContext ctx, String key, EventHandler eventDispatcher)
    {
        try
        {
            MAPIExMessageBackupManager backupMgr = null;

            String address = "";
            String userName = "";
            WindowsUtil windowsUtil;

            // With no context, the domain and user name stay empty strings.
            if (ctx != null)
            {

                // The domain name is only needed for VSS type Exchange versions
                String type = MAPIExMessageBackupManager.getVersion();

                windowsUtil = ctx.getWindowsUtil();
                // The domain is filled in only when the installed Exchange version is a VSS type;
                // the user name is always taken from the context.
                if (MSExchangeBackupManager.isExchangeVSSType(type))
                    address = windowsUtil.getDomainName();
                userName = windowsUtil.getUsername();
            }
            backupMgr = MAPIExMessageBackupManager.getInstance(address, userName, key, eventDispatcher);          

            return backupMgr;
        } catch (MSExchangeExpt.ExchangeFailLoadNativeDll exp)
        {
            throw new MSExchangeExpt.ExchangeFailLoadNativeDll(JobContext.getResources().getMessage("EXCHANGE_RUN_32_BIT"));
        } catch (MSExchangeExpt.ExchangeNotInstalled exp)
        {
            throw new MSExchangeExpt.ExchangeNotInstalled(JobContext.getResources().getMessage("Microsoft Exchange Server cannot be found on this computer!"));
        } catch (MSExchangeExpt.ExchangeVersionMismatch exp)
        {
            throw new MSExchangeExpt.ExchangeVersionMismatch(JobContext.getResources().getMessage("BS_EXCHANGE_VERSION_MISMATCH"));
        } catch (MSExchangeExpt.ExchangeVersionNotSupportExpt exp)
        {
            // An unsupported version is reported as a version mismatch, with the detected version
            // string in the message.
            String str = MAPIExMessageBackupManager.getVersion();
            throw new MSExchangeExpt.ExchangeVersionMismatch(JobContext.getResources().getMessage("MSEXCHANGE_VERSION_NOT_SUPPORTED", str));
        }

    }

}
