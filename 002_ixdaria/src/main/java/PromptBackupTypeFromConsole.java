/*
 * Prints the set's name and a localized menu of three backup types to standard output, reads one
 * line from standard input and returns the matching type name; any other input fails with the
 * localized BD_INVALID message.
 */
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.encryptedio.BackupSet;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class PromptBackupTypeFromConsole {
    public static String promptBackupType(BackupSet backupSet) {
        try {
            ObcRes res = BackupContext.getResource();
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            System.out.print(backupSet.getName() + "\n" + res.getMessage("UI_M_INF_SELECTTYPE") + " \n" + "1." + res.getMessage("UI_V_BACKUP_DBFULL") + " 2." + res.getMessage("UI_V_BACKUP_DBDIFF") + " 3." + res.getMessage("UI_V_BACKUP_TL") + "  >>");

            boolean idOK = true;
            try {
                // The menu order differs from the 1 to 4 type codes: 2 here means DIFFERENTIAL.
                // Non-numeric text, or null at end of input, makes parseInt throw.
                int option = Integer.parseInt(br.readLine());
                if (option == 1)
                    return "DATABASE";
                if (option == 2)
                    return "DIFFERENTIAL";
                if (option == 3)
                    return "LOG";
                // Sends out-of-range numbers to the same BD_INVALID error as non-numbers.
                throw new Exception("");
            } catch (Exception e) { throw new Exception(res.getMessage("BD_INVALID")); }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
