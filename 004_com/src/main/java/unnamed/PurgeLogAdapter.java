/*
 * Prints each info, warning and error log event from a purge to standard output, prefixing
 * warnings with [Warn] and errors with [Error].
 */
package unnamed;

import com.ixdaria.backup.LogEventAdapter;
import com.ixdaria.backup.ValueEvent;

/**
* Prints the log events of a purge to standard output.
*
*/
public class PurgeLogAdapter
	extends LogEventAdapter
{
	private final PurgeBackupSetCmd owner;

	/**
	 * Package-private, so only this package can create it.
	 */
	PurgeLogAdapter( PurgeBackupSetCmd anOwner)
	{
		super();
		owner= anOwner;
	}

	public final void doLogInfo( ValueEvent anEv)
	{
		System.out.println( anEv.toString());
	}

	public final void doLogWarn( ValueEvent anEv)
	{
		System.out.println( "[Warn] "+ anEv.toString());
	}

	public final void doLogError( ValueEvent anEv)
	{
		System.out.println( "[Error] "+ anEv.toString());
	}
}
