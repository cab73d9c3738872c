import com.ixdaria.backup.ProfileLoadException;
import com.ixdaria.obc.core.BackupContext;

import java.io.IOException;

/**
 * The command-line tools' base under the names the tools of part 006 call it by: the profile fetch
 * and the argument list of {@link BackupSetUtils}.
 */
abstract class ToolBase extends BackupSetUtils
{
	/**
	 * Fetches the user's profile from the server (fetchProfileWithRetry); a failed login or fetch is
	 * a ProfileLoadException.
	 */
	protected static void initProfile(BackupContext settings) throws ProfileLoadException, IOException
	{
		try
		{
			fetchProfileWithRetry(settings);
		}
		catch (IOException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			ProfileLoadException ex = new ProfileLoadException(e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}

	protected static void logArguments(String prefix, String[] args)
	{
		printArgs(prefix, args);
	}
}
