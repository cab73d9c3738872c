/*
 * Prompts on standard output for a database backup type and maps the reply to DATABASE,
 * DIFFERENTIAL or LOG. The reply is read from the reader shared through DBBackupTypeConsole. Any
 * other reply, a non-number or a read error becomes one exception carrying the localized
 * BD_INVALID message.
 */
package unnamed;

import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.ObcConfig;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;

public class MSSQLBackupTypeConsole
{
	public static final String getBackupType(BackupSet pBs) throws Exception
	{

		ObcRes lRes = ObcConfig.getRes();
		BufferedReader InBufReader = DBBackupTypeConsole.sInBufReader;

		System.out.print(pBs.getName3() + "\n" + lRes.getMessage("UI_M_INF_SELECTTYPE") + " \n" + "1." + lRes.getMessage("UI_V_BACKUP_DBFULL") + " 2." + lRes.getMessage("UI_V_BACKUP_DBDIFF") + " 3." + lRes.getMessage("UI_V_BACKUP_TL") + "  >>");

		int iGet1time = 1;

		try
		{
			// At end of input readLine gives null, which parseInt also rejects.
			int iBackupType = Integer.parseInt(InBufReader.readLine());

			if (iBackupType == 1)
			{
				return "DATABASE";
			}
			else if (iBackupType == 2)
			{
				return "DIFFERENTIAL";
			}
			else if (iBackupType == 3)
			{
				return "LOG";
			}

			// Any other choice is reported as invalid input below
			throw new Exception("");
		}
		catch (Exception ex)
		{
			throw new Exception(lRes.getMessage("BD_INVALID"));
		}
	}

}
