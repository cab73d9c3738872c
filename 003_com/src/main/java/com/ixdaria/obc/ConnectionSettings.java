package com.ixdaria.obc;

import java.util.HashMap;
import java.util.Iterator;

/**
 * This class represents the connection settings of a user.
 */
public class ConnectionSettings
{

    private HashMap generalSettings = new HashMap(4);
    private HashMap proxySettings = new HashMap(12);
    private HashMap backupSets = new HashMap(10);
    private HashMap runSchedules = new HashMap(10);
    
    /**
     * Set only when at least one recognized key was read; unknown keys leave it false.
     */
    private boolean hasSettings = false;

    /**
     * Constructor for an empty ConnectionSettings.
     */
    public ConnectionSettings()
    {
        hasSettings = false;
    }
    
    /**
     * Constructor for a ConnectionSettings.
     * 
     * @param userSettings
     *                java.util.HashMap containing the encoded user settings.
     */
    public ConnectionSettings(HashMap userSettings)
    {
        // Check if there are any settings.
        if (userSettings.isEmpty())
        {
            // An empty map yields empty settings. A null map throws NullPointerException at this
            // check.
            hasSettings = false;
            return;
        }

        // Parse the hashmap for parameters
        Iterator keys = userSettings.keySet().iterator();
        String key = "", value = "", backupSetStr = "";
        while (keys.hasNext())
        {
            key = (String)keys.next();
            value = (String)userSettings.get(key);
            // Keys are sorted by prefix or exact name into four maps. Any other key is ignored.
            if (key.startsWith("BSET-"))
            {
                hasSettings = true; 
                
                // Process backupset entries and repopulate them to their
                // respective EncryptionSettings object
                backupSetStr = key.substring("BSET-".length());

                // The value string should contain 3 commas; the last part runs
                // to the end of the string.
                int comma1 = value.indexOf(","), comma2 = value.indexOf(",", comma1+1),
                    comma3 = value.indexOf(",", comma2+1);

                // A value with fewer than three commas is skipped without error, but hasSettings
                // is still set. Only the first three commas split the value. For example,
                // "alg,mode,key,C:\a,b" gives location "C:\a,b".
                if ( !(comma1 == -1 || comma2 == -1 || comma3 == -1) )
                {
                    String algorithm = value.substring(0, comma1), 
                           mode = value.substring(comma1+1, comma2),
                           encryptionKey = value.substring(comma2+1, comma3),
                           location = value.substring(comma3+1);
                           
                    EncryptionSettings bSetting = new EncryptionSettings(location, mode, encryptionKey, algorithm);
                    backupSets.put(backupSetStr, bSetting);
                }
            }
            else if ( key.startsWith("RUN-SCHEDULE-"))
            {
                hasSettings = true;
                
                // Process schedule information
                String bSetId = key.substring("RUN-SCHEDULE-".length());
                // The schedule is kept under the id after the prefix, the same key the matching
                // backup set uses.
                runSchedules.put(bSetId, value);
            }
            else if ( key.equals("ID") ||
                      key.equals("PWD") ||
                      key.equals("LANG") ||
                      key.equals("SAVE_PWD") )
            {
                hasSettings = true;
                
                //general settings
                generalSettings.put(key, value);              
            }
            else if ( key.equals("HOST") ||
                      key.equals("PROTOCOL") ||
                      key.equals("http.proxyHost") || 
                      key.equals("http.proxyPort") ||
                      key.equals("https.proxyHost") || 
                      key.equals("https.proxyPort") ||
                      key.equals("SOCK4_HOST") ||
                      key.equals("SOCK4_PORT") || 
                      key.equals("SOCK5_HOST") ||
                      key.equals("SOCK5_PORT") ||
                      key.equals("PROXY_USERNAME") ||
                      key.equals("PROXY_PASSWORD") )
            {
                hasSettings = true;
                
                // Proxy settings
                proxySettings.put(key, value);
            }

        }
    }

    /**
     * Retrieves the general settings.
     * 
     * @return java.util.HashMap containing the general settings.
     */
    public final HashMap getGeneralSettings()
    {
        return generalSettings;
    }

    /**
     * Retrieves the proxy settings.
     * 
     * @return java.util.HashMap containing the proxy settings.
     */
    public final HashMap getProxySettings()
    {
        return proxySettings;
    }

    /**
     * Retrieves all the backup sets.
     * 
     * @return backupSets - HashMap containing all the backup sets.
     */
    public final HashMap getBackupSets()
    {
        return backupSets;
    }

    /**
     * Retrieves all the run schedules.
     * 
     * @return runSchedules - HashMap containing all the run schedules.
     */
    public final HashMap getRunSchedules()
    {
        return runSchedules;
    }

    public final boolean isEmpty()
    {
        // True when no recognized key was read, or when every map is empty.
        if (hasSettings)
        {
            return generalSettings.isEmpty()
                && proxySettings.isEmpty()
                && backupSets.isEmpty()
                && runSchedules.isEmpty();
        }
        else
        {
            return true;
        }
    }

    /**
     * Converts data represented by this object into a hashmap
     * 
     * @return HashMap object containing data from connectionSettings
     */
    public final HashMap toMap()
    {
        // Empty settings give a new empty map, not null.
        if (isEmpty())
            return new HashMap();

        HashMap map = new HashMap(30);
        String key = "", val = "", data = "";

        //general settings
        for (Iterator i = generalSettings.keySet().iterator(); i.hasNext();)
        {
            key = (String) i.next();
            val = (String) generalSettings.get(key);

            map.put(key, val);
        }

        //proxy settings
        for (Iterator i = proxySettings.keySet().iterator(); i.hasNext();)
        {
            key = (String) i.next();
            val = (String) proxySettings.get(key);

            map.put(key, val);
        }

        //backup set settings and run schedule
        for (Iterator i = backupSets.keySet().iterator(); i.hasNext();)
        {
            key = (String) i.next();
            EncryptionSettings bset = (EncryptionSettings) backupSets.get(key);

            data =
                bset.getAlgorithm() + "," + bset.getMode() + "," + bset.getKey() + "," + bset.getLocation();
            map.put("BSET-" + key, data);

            //run schedule
            String schKey =
                "RUN-SCHEDULE-" + key;
            // Schedules are written only for ids that have a backup set; schedules without one are
            // dropped. A backup set with no schedule gets "N".
            String schValue = (String) runSchedules.get(key);
            if (schValue == null)
                schValue = "N";

            map.put(schKey, schValue);
        }

        return map;
    }

}
