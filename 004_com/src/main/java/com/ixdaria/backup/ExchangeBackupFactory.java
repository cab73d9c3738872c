package com.ixdaria.backup;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExMessageExpt;

/**
 * Provides the MAPI Exchange message backup manager. A failure to load the
 * native library is reported with the EXCHANGE_RUN_32_BIT message.
 */
public class ExchangeBackupFactory
{
    public static final MAPIExMessageBackupManager getExchangeManager() throws MSExMessageExpt,
                                                                               MSExMessageExpt.ExchangeNotInstalled,
                                                                               MSExMessageExpt.UnableToLoadLibrary
    {
        MAPIExMessageBackupManager manager = null;
        try{
            manager = MAPIExMessageBackupManager.getInstance();
        }
        catch(MSExMessageExpt.ExchangeFailLoadNativeDll e){
            throw new MSExMessageExpt(ObcConfig.getRes().getMessage("EXCHANGE_RUN_32_BIT"));
        }
        return manager;
    }
}
