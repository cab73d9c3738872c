/*
 * Asks on the console which volume backup type to run for a backup set and returns the matching
 * type string. Any input other than 1, 2 or 3 ends in the localized invalid-input error.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class BackupTypePrompt
{
    /**
     * Shared across calls so input already read ahead into the buffer is not lost between prompts.
     */
    private static final BufferedReader STDIN_READER = new BufferedReader(new InputStreamReader(System.in));

    public static final String promptBackupType(BackupSetInfo backupSetInfo) {
        try {
        ObcRes obcRes=AppContext.getObcRes();
        BufferedReader bufReader = STDIN_READER;

        System.out.print(backupSetInfo.getName() + "\n" + "Please select the backup type."+" \n"+ "1."+"Volume - Complete"+" 2."+"Volume - Differential"+" 3."+"Volume - Incremental"+"  >>");


        int inputInt =1;
        try {
            // End of input gives null and non-numeric text fails to parse, so both reach the catch
            // just like an out-of-range choice.
            inputInt = Integer.parseInt(bufReader.readLine());

            if(inputInt == 1){
                return "DATABASE";
            } else if(inputInt == 2){
                return "DIFFERENTIAL";
            } else if(inputInt == 3){
                return "LOG";
            } else {
                throw new Exception("");
            }

        } catch (Exception e) {
            throw new Exception(obcRes.getMessage("BD_INVALID"));
        }
        } catch (Throwable t) {
            // Passes the invalid-input exception on unchanged without a throws clause.
            throw rethrowUnchecked(t);
        }

    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
