/*
 * Prints a console report of the first ConnectionSettings in the array and tells the caller
 * whether it was found. getRootKey is the entry point. It checks configs[0] and either prints a
 * not-found notice or has printConfig dump the user, server and backup-set settings. The two
 * ConfigResult fields are created once per report, and one of them is returned on each call, so
 * the outcome is given by which instance comes back.
 */
package com.ixdaria.obc;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;

public class ConfigReport extends KeyedLinkMap {
    public final ConfigResult found;
    public final ConfigResult notFound;
    private ConnectionSettings[] configs;

    public ConfigReport(ConnectionSettings settings[]) {
        found = new ConfigResult(this);
        notFound = new ConfigResult(this);
        configs = settings;
    }

    public final ConfigResult getRootKey() {
        // Only the first element is consulted and later entries are ignored. An empty array throws
        // ArrayIndexOutOfBoundsException here.
        ConnectionSettings current = configs[0];
        if (current == null) {
            System.out.println("Current Configuration NOT Found");
            System.out.println("");
            return notFound;
        }
        // A null result and an empty one print the same notice and return the same notFound
        // instance.
        if (current.isEmpty()) {
            System.out.println("Current Configuration NOT Found");
            System.out.println("");
            return notFound;
        } else {
            printConfig();
            return found;
        }
    }

    private final void printConfig() {
        ConnectionSettings connectionSettings = configs[0];
        HashMap generalSettings = connectionSettings.getGeneralSettings();
        HashMap proxySettings = connectionSettings.getProxySettings();
        HashMap backupSets = connectionSettings.getBackupSets();
        HashMap sourceSchedules = connectionSettings.getRunSchedules();
        System.out.println("Current Configuration");
        // A section, heading included, is printed only when its map has entries. Keys come out in
        // HashMap iteration order, not sorted.
        if (!generalSettings.isEmpty()) {
            Iterator it = generalSettings.keySet().iterator();
            System.out.println("User Config");
            while (it.hasNext()) {
                String key = (String) it.next();
                // Values are cast to String, so a non-String value in these maps raises
                // ClassCastException.
                String value = (String) generalSettings.get(key);
                System.out.println((new StringBuffer()).append("- ").append(key).append("=").append(value).toString());
            }
            System.out.println("");
        }
        if (!proxySettings.isEmpty()) {
            Iterator it1 = proxySettings.keySet().iterator();
            System.out.println("Server Config");
            while (it1.hasNext()) {
                String key = (String) it1.next();
                String value = (String) proxySettings.get(key);
                System.out.println((new StringBuffer()).append("- ").append(key).append("=").append(value).toString());
            }
            System.out.println("");
        }
        if (!backupSets.isEmpty()) {
            Iterator it2 = backupSets.keySet().iterator();
            System.out.println("Backup Set Config");
            int i = 0;
            while (it2.hasNext()) {
                String name = (String) it2.next();
                // Each backup-set value must be an EncryptionSettings; its padding, algorithm,
                // mode and key are printed as stored.
                EncryptionSettings encryption = (EncryptionSettings) backupSets.get(name);
                // Schedules are looked up by the backup set's name. A set with no schedule prints
                // "Scheduled :null", because StringBuffer appends a null String as null.
                String schedule = (String) sourceSchedules.get(name);
                PrintStream out = System.out;
                StringBuffer line = new StringBuffer();
                // The counter is bumped before printing, so the first set prints as "1)Backup
                // Set:" followed by its name.
                i++;
                out.println(line.append(String.valueOf(i)).append(")Backup Set:").append(name).toString());
                System.out.println((new StringBuffer()).append("- Padding   :").append(encryption.getPadding()).toString());
                System.out.println((new StringBuffer()).append("- Algorithm :").append(encryption.getAlgorithm()).toString());
                System.out.println((new StringBuffer()).append("- Mode      :").append(encryption.getMode()).toString());
                System.out.println((new StringBuffer()).append("- Key       :").append(encryption.getKey()).toString());
                System.out.println((new StringBuffer()).append("- Scheduled :").append(schedule).toString());
                System.out.println("");
            }
        }
        System.out.println("End of report");
        System.out.println("");
    }
}
