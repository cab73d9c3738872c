/*
 * Prints the first ConfigMap of the given array to standard output as a text report.
 * getCurrentConfig returns notFoundResult when that map is null or empty, and otherwise prints the
 * report and returns foundResult. The report lists user and server settings as key=value lines
 * and, for each backup set in the crypto map, its padding, algorithm, mode, password and the
 * schedule label stored under the same key.
 */
package com.ixdaria.backup;

import java.util.HashMap;
import java.util.Iterator;

public class ConfigReport extends ReportBase {
    public final ReportResult foundResult = new ReportResult(this);

    public final ReportResult notFoundResult = new ReportResult(this);

    private ConfigMap[] configs;

    public ConfigReport(ConfigMap[] configs) {
        super();
        this.configs = configs;
    }

    public final ReportResult getCurrentConfig() {
        // Only index 0 is read; an empty array throws ArrayIndexOutOfBoundsException.
        ConfigMap config = configs[0];

        if (config == null) {
            System.out.println("Current Configuration NOT Found");
            System.out.println("");
            return notFoundResult;
        }

        if (config.isEmpty()) {
            System.out.println("Current Configuration NOT Found");
            System.out.println("");
            return notFoundResult;
        }
        printConfigReport();
        return foundResult;
    }

    private void printConfigReport() {
        String key, value;

        ConfigMap config = configs[0];
        HashMap UserConfig = config.getUserConfig();
        HashMap ServerConfig = config.getServerConfig();
        HashMap CryptoMap = config.getCryptoConfig();
        HashMap ScheduledBackupSet = config.getScheduleConfig();
        // Numbers backup sets from 1 through the pre-increment in the heading line.
        int i = 0;
        System.out.println("Current Configuration");
        // A section with an empty map is left out, heading included, and lines within a section
        // follow HashMap order, which is unspecified.
        if (!UserConfig.isEmpty()) {
            Iterator iter = UserConfig.keySet().iterator();
            System.out.println("User Config");
            while (iter.hasNext()) {
                key = (String) iter.next();
                value = (String) UserConfig.get(key);

                System.out.println("- " + key + "=" + value);

            }
            System.out.println("");
        }
        if (!ServerConfig.isEmpty()) {
            Iterator iter = ServerConfig.keySet().iterator();
            System.out.println("Server Config");
            while (iter.hasNext()) {
                key = (String) iter.next();
                value = (String) ServerConfig.get(key);

                System.out.println("- " + key + "=" + value);

            }
            System.out.println("");
        }
        if (!CryptoMap.isEmpty()) {
            Iterator iter = CryptoMap.keySet().iterator();
            System.out.println("Backup Set Config");
            while (iter.hasNext()) {
                key = (String) iter.next();
                CryptoSettings cs = (CryptoSettings) CryptoMap.get(key);

                // Null when the schedule map has no entry for this set, which prints as the text
                // null.
                String label =  (String) ScheduledBackupSet.get(key);
                System.out.println(++i + ")Backup Set:" + key);
                System.out.println("- Padding   :" + cs.getPadding());
                System.out.println("- Algorithm :" + cs.getAlgorithm());
                System.out.println("- Mode      :" + cs.getMode());
                System.out.println("- Key       :" + cs.getPassword());
                System.out.println("- Scheduled :" + label);
                System.out.println("");

            }
        }
        System.out.println("End of report");
        System.out.println("");
    }

}
