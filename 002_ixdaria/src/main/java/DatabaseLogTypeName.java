/*
 * Turns the code from selectBackupType into a name: 1 is DATABASE, 2 is LOG, any other code null;
 * @SneakyThrows lets checked exceptions pass undeclared.
 */
import com.ixdaria.encryptedio.BackupSet;

import lombok.SneakyThrows;

public class DatabaseLogTypeName extends BackupTypeSelector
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
    else
      selectName = null;
    return selectName;
  }
}
