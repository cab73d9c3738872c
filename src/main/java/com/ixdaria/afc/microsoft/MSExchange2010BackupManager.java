package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.StringSplitter;

/**
 * The manager of Microsoft Exchange Server 2010 (version "14") and of a Database Availability Group,
 * backed up through VSS. Its tree has no storage groups: a server holds its databases.
 */
public class MSExchange2010BackupManager extends MSExchangeBackupManager
{
    private static MSExchange2010BackupManager instance = null;

    public MSExchange2010BackupManager(MSExchangeBackupEvent event)
    {
        super(event);
    }

    /**
     * Reuses the single manager and only swaps in the new event and version on reuse.
     */
    public static MSExchangeBackupManager getInstance(MSExchangeBackupEvent event, String version)
    {
        if(instance == null)
            instance = new MSExchange2010BackupManager(event);
        else
            instance.renew(event, version);

        return instance;
    }

    /**
     * "SRV" is SERVER_TYPE and "SRV\DB" is DATABASE_TYPE; other depths, and an unselected node, give "".
     */
    public static String getUploadType(String sNodePath, boolean blnSelected)
    {
        if(!blnSelected)
            return "";

        String[] sTok = StringSplitter.split(sNodePath, "\\");
        if(sTok.length == 1)
            return "SERVER_TYPE";
        else if(sTok.length == 2)
            return "DATABASE_TYPE";

        return "";
    }
}
