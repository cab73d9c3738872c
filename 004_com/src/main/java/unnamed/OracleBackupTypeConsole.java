package unnamed;

import com.ixdaria.backup.BackupSet;

public class OracleBackupTypeConsole extends DBBackupTypeConsole
{
	public static final String getBackupType(BackupSet pBs)
	{
		int iBackupType = 1;
		// Ask the user to choose a backup type
		iBackupType = inputBackupType(pBs);

		if (iBackupType == 1)
		{
			return "DATABASE";
		}
		else if (iBackupType == 2)
		{
			return "LOG";
		}

		// Any choice other than 1 or 2 gives null, which callers must handle.
		return null;
	}

}
