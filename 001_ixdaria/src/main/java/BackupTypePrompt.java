/*
 * Shows a console menu of backup types for one backup set and returns the number typed. The menu
 * depends on the set's product name, but the number is not checked against it here; the callers
 * map it to a type name and reject any number they do not list.
 */
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.backup.BackupSetInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class BackupTypePrompt
{
  private static final BufferedReader STDIN_READER = new BufferedReader(new InputStreamReader(System.in));

  public static int promptBackupType(BackupSetInfo backupSet) throws Exception
  {
    ObcRes res = JobContext.getResources();

    try
    {
      // System.in is wrapped once in a shared reader that is never closed, so lines buffered by
      // one prompt stay available to later prompts.
      BufferedReader reader = STDIN_READER;

      // Exchange sets get the four-option menu only when their VSS type passes the Exchange
      // manager's check; other Exchange sets fall through to the two-option menu.
      if ("Microsoft Windows Virtualization".equals(backupSet.getProductName())
              || ("Microsoft Exchange Server".equals(backupSet.getProductName()) && MSExchangeBackupManager.isExchangeVSSType(backupSet.getVssType()))) {
        System.out.print(backupSet.getDisplayName() + "\n" + res.getMessage("UI_M_INF_SELECTTYPE") + " \n" +
         "1." + res.getMessage("UI_V_BACKUP_DB_FULL_BACKUP") + " \n" +
         "2." + res.getMessage("UI_V_BACKUP_DB_INCREMENTAL_BACKUP") + " \n" +
         "3." + res.getMessage("UI_V_BACKUP_DB_COPY_BACKUP") + " \n" +
         "4." + res.getMessage("UI_V_BACKUP_DB_DIFFERENTIAL_BACKUP") + " \n" +
         "  >>");
      }
      else if ("Microsoft SQL Server".equals(backupSet.getProductName()))
      {
        System.out.print(backupSet.getDisplayName() + "\n" + res.getMessage("UI_M_INF_SELECTTYPE") + " \n" +
                " 1." + res.getMessage("UI_V_BACKUP_DBFULL") + " \n" +
                " 2." + res.getMessage("UI_V_BACKUP_DBDIFF") + " \n" +
                " 3." + res.getMessage("UI_V_BACKUP_TL") + " \n" +
                "  >>");
      }
      else if ("ShadowProtect Bare Metal".equals(backupSet.getProductName()))
      {
        // These three labels are fixed English text, not resource messages.
        System.out.print(backupSet.getDisplayName() + "\n" + res.getMessage("UI_M_INF_SELECTTYPE") + " \n" +
                " 1." + "Volume - Complete" + " \n" +
                " 2." + "Volume - Differential" + " \n" +
                " 3." + "Volume - Incremental" + " \n" +
                "  >>");
      }
      else
      {
        System.out.print(backupSet.getDisplayName() + "\n" + res.getMessage("UI_M_INF_SELECTTYPE") + " \n" +
                " 1." + res.getMessage("UI_V_BACKUP_DBFULL") + " \n" +
                " 2." + res.getMessage("UI_V_BACKUP_TL") + " \n" +
                "  >>");
      }
      
      // parseInt throws on a non-numeric line, on a line with spaces around the number such as "
      // 2", and on null at end of input.
      return Integer.parseInt(reader.readLine());
    }
    catch (Exception e)
    {
      // Every failure inside the try is replaced by an exception that carries only the BD_INVALID
      // message.
      throw new Exception(res.getMessage("BD_INVALID"));
    }
  }
}
