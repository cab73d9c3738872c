/*
 * Prompts for a backup type and turns choice 1, 2 or 3 into DATABASE, DIFFERENTIAL or LOG, which
 * is the order of the three-option SQL Server menu. Any other number throws BD_INVALID.
 */
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.backup.BackupSetInfo;

public class DatabaseDiffLogLabel {
    public static String getTypeName(BackupSetInfo pSetInfo) throws Exception
    {
        ObcRes res = JobContext.getResources();

        switch (BackupTypePrompt.promptBackupType(pSetInfo))
        {
            case 1:
                return "DATABASE";
            case 2:
                return "DIFFERENTIAL";
            case 3:
                return "LOG";
            default:
                throw new Exception(res.getMessage("BD_INVALID"));
        }
    }
}
