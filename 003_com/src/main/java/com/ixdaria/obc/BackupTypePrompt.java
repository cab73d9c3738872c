/*
 * Reads a backup type choice for one backup set from standard input and maps it to the type string
 * used elsewhere: 1 gives "DATABASE", 2 "DIFFERENTIAL" and 3 "LOG".
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class BackupTypePrompt
{
    /**
     * One reader wraps System.in for the whole class, so input buffered during one prompt stays
     * available to the next call.
     */
    private static final BufferedReader STDIN_READER = new BufferedReader(new InputStreamReader(System.in));

    public static final String promptBackupType(BackupSet backupSet)
        throws Exception
    {
        // Asks on the console which backup type to run
        ObcRes res = BackupContext.getObcRes();
        BufferedReader stdInReader = STDIN_READER;
        int tempInt;
        System.out.print(
                backupSet.getDisplayName()
                    + "\n"
                    + "Please select the backup type."
                    + " \n"
                    + "1."
                    + "Volume - Complete"
                    + " 2."
                    + "Volume - Differential"
                    + " 3."
                    + "Volume - Incremental"
                    + "  >>");
        try
        {
            // At end of input readLine returns null and parseInt throws, which reaches the catch
            // below like any non-numeric reply.
            tempInt = Integer.parseInt(stdInReader.readLine());
            if (tempInt == 1)
            {
                return "DATABASE";
            }
            else if (tempInt == 2)
            {
                return "DIFFERENTIAL";
            }
            else if (tempInt == 3)
            {
                return "LOG";
            }
            else
            {
                // Numbers outside 1 to 3 are thrown here only to reach the shared catch.
                throw new Exception("");
            }
        }
        catch (Exception e)
        {
            // Parse errors, out-of-range choices and read errors all become the one localized
            // BD_INVALID message, and the original cause is not kept.
            throw new Exception(res.getMessage("BD_INVALID"));
        }
    }
}
