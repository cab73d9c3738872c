/*
 * Turns the code from selectBackupType into a name: 1 DATABASE, 2 LOG, 3 COPY, 4 DIFFERENTIAL, any
 * other code null. @SneakyThrows lets checked exceptions from that call escape without a throws
 * clause.
 */
import com.ixdaria.encryptedio.BackupSet;

import lombok.SneakyThrows;

public class FourTypeBackupTypeName extends BackupTypeSelector
{
  @SneakyThrows
  public static String getBackupTypeName(BackupSet backupSet)
  {
    String selectName = null;
    int selectTypeConstant = selectBackupType(backupSet);
    if (selectTypeConstant == 1)
      selectName = "DATABASE";
    else if (selectTypeConstant == 2)
      selectName = "LOG";
    else if (selectTypeConstant == 3)
      selectName = "COPY";
    else if (selectTypeConstant == 4)
      selectName = "DIFFERENTIAL";
    else
      selectName = null;
    return selectName;
  }
}
