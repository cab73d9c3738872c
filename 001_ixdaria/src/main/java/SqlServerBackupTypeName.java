/*
 * Prompts for a backup type and names choices 1 to 4 DATABASE, LOG, COPY and DIFFERENTIAL; any
 * other number throws BD_INVALID. Only the four-option menu in BackupTypePrompt offers choice 4.
 */
import com.ixdaria.obc.core.JobContext;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.backup.BackupSetInfo;

public class SqlServerBackupTypeName {
    public static String getTypeName(BackupSetInfo pSetInfo) throws Exception {
        ObcRes res = JobContext.getResources();

        switch (BackupTypePrompt.promptBackupType(pSetInfo))
        {
            case 1:
                return "DATABASE";
            case 2:
                return "LOG";
            case 3:
                return "COPY";
            case 4:
                return "DIFFERENTIAL";
            default:
                throw new Exception(res.getMessage("BD_INVALID"));
        }
    }
}
