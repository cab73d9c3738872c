package unnamed;

import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.ObcConfig;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Console question of a database set's backup type: 1 for a full database backup, 2 for the
 * logs. The subclasses turn the number into their type names.
 */
public class DBBackupTypeConsole
{
	// One reader for every question: lines a reader has read ahead are lost to another.
	static final BufferedReader sInBufReader = new BufferedReader(new InputStreamReader(System.in));

	/**
	 * The number the user typed; 0 for anything that is not a number, or no input.
	 */
	protected static final int inputBackupType(BackupSet pBs)
	{
		ObcRes lRes = ObcConfig.getRes();
		BufferedReader InBufReader = sInBufReader;
		System.out.print(pBs.getName3() + "\n" + lRes.getMessage("UI_M_INF_SELECTTYPE") + " \n" + "1." + lRes.getMessage("UI_V_BACKUP_DBFULL") + " 2." + lRes.getMessage("UI_V_BACKUP_TL") + "  >>");
		try
		{
			return Integer.parseInt(InBufReader.readLine());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
		catch (IOException e)
		{
			return 0;
		}
	}
}
