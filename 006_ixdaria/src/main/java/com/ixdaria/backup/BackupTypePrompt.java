/*
 * Asks on the console which volume backup type to run for a backup set and maps the numeric answer
 * to a type string: 1 gives DATABASE, 2 gives DIFFERENTIAL and 3 gives LOG. Any other number,
 * non-numeric text or read failure ends in an exception carrying the BD_INVALID message, which
 * rethrow throws without it being declared.
 */
package com.ixdaria.backup;

import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class BackupTypePrompt
{
    /**
     * Shared by every call, so console input that one prompt has buffered ahead is not lost to the
     * next prompt.
     */
    private static final BufferedReader STDIN_READER = new BufferedReader(new InputStreamReader(System.in));

    public static String promptBackupType(BackupSet backupSet)
    {
        ObcRes res = AppContext.getObcRes();
        BufferedReader bReader;
        bReader = STDIN_READER;
        System.out.print(backupSet.getLabel() + "\n" + "Please select the backup type." + " \n" + "1." + "Volume - Complete"
                + " 2." + "Volume - Differential" + " 3." + "Volume - Incremental" + "  >>");
        try
        {
            String choice = bReader.readLine();
            int index = Integer.parseInt(choice);
            if (index == 1)
            {
                return "DATABASE";
            }
            else if (index == 2)
            {
                return "DIFFERENTIAL";
            }
            else if (index == 3)
            {
                return "LOG";
            }
            else
            {
                // Sends an out-of-range number into the catch below, so it gets the same
                // BD_INVALID error as unreadable text.
                throw new Exception("");
            }
        }
        catch (Exception e)
        {
            throw BackupTypePrompt.<RuntimeException>rethrow(new Exception(res.getMessage("BD_INVALID")));
        }
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
