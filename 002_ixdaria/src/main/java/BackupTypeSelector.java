/*
 * Prompts on standard output for the backup type of one backup set and reads the numbered answer
 * from standard input. The set's type and application version decide whether four choices or two
 * are offered. Any bad or unreadable answer surfaces to the caller as one exception carrying the
 * localized BD_INVALID message.
 */
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.ExchangeBackup;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class BackupTypeSelector
{
    public BackupTypeSelector()
    {
    }

    /**
     * Shows the backup type(s) that the backup set supports and
     * asks the user select a backup type.
     */
    public static int selectBackupType(BackupSet backupSet)
        throws Exception
    {
        ObcRes res = BackupContext.getRes();
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            int iChoice;
            // && binds tighter than ||, so the four-choice menu appears for any virtualization
            // set, and for an Exchange set only when isVersion14 accepts its application version;
            // every other set gets the two-choice menu.
            if (("Microsoft Windows Virtualization").equals(backupSet.getType())
                || ("Microsoft Exchange Server").equals(backupSet.getType())
                && ExchangeBackup.isVersion14(backupSet.getAppVersion()))
            {
                System.out.print(backupSet.getName() + "\n" +
                                 res.getMessage("UI_M_INF_SELECTTYPE") + " \n" +
                                 "1." + res.getMessage("UI_V_BACKUP_DB_FULL_BACKUP") + " \n" +
                                 "2." + res.getMessage("UI_V_BACKUP_DB_INCREMENTAL_BACKUP") + " \n" +
                                 "3." + res.getMessage("UI_V_BACKUP_DB_COPY_BACKUP") + " \n" +
                                 "4." + res.getMessage("UI_V_BACKUP_DB_DIFFERENTIAL_BACKUP") + " \n" +
                                 "  >>");
                String sChoice = in.readLine();
                // readLine returns null at end of input, and parseInt throws NumberFormatException
                // on null or on text such as "2a"; like an out-of-range number, that reaches the
                // catch below.
                iChoice = Integer.parseInt(sChoice);
                if ( (iChoice == 1) || (iChoice == 2) || (iChoice == 3) || (iChoice == 4))
                    return iChoice;
                else throw new Exception("");
            }
            else
            {
                System.out.print(backupSet.getName() + "\n" +
                                 res.getMessage("UI_M_INF_SELECTTYPE") + " \n" +
                                 "1." + res.getMessage("UI_V_BACKUP_DBFULL") + " 2." +
                                 res.getMessage("UI_V_BACKUP_TL") + "  >>");
                String sChoice = in.readLine();
                iChoice = Integer.parseInt(sChoice);
                // Only 1 or 2 is returned here; for example input "3" is rejected in this menu
                // even though the four-choice menu accepts it.
                if (iChoice == 1 || iChoice == 2)
                    return iChoice;
                else throw new Exception("");
            }
        }
        catch (Exception e)
        {
            // Every failure in the try, including the empty-message exceptions for out-of-range
            // choices and I/O errors while reading, is replaced by this one message without the
            // cause, so callers cannot tell the cases apart.
            throw new Exception(res.getMessage("BD_INVALID"));
        }
    }
}
