package unnamed;

import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.GeneralBackupException;
import com.ixdaria.backup.ObcConfig;
import com.ixdaria.backup.PauseGate;
import com.ixdaria.backup.LoginException;
import com.ixdaria.backup.PlatformFlags;
import com.ixdaria.backup.ProfileFetchTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

public abstract class ObmCallInterface
{

	/**
	 * Obtains the profile from the server. It will keep retrying until the
	 * maximum retry time is reached.
	 * 
	 * @param anObc the OBC configuration to use
	 * 
	 * @exception GeneralBackupException if any such exceptions occur
	 * @exception LoginException if login to the server fails
	 * @exception IOException if communication with the server fails
	 */
	protected static final void retryGetProfile( ObcConfig anObc )
		throws GeneralBackupException, LoginException, IOException
	{
		// The retry window is 30 minutes with a 60 s pause, so there are about 31 attempts. An
		// attempt that itself runs long shortens that count.
		final long sleep = 60 * 1000; // 60 secs
		final long retry = 30 * 60 * 1000; // 1800 secs
		// The deadline is fixed once, before the first attempt, so time spent inside failed
		// fetches counts against it.
		final long endTime = System.currentTimeMillis()+ retry;
		PauseGate pgen = new PauseGate();

		// The only exits are the break on success and the rethrow once the deadline has passed.
		for( int i=0; true; i++)
		{
			try
			{
				ProfileFetchTask task = new ProfileFetchTask( anObc );
				task.fetchProfile();
				break;
			}
			catch( Exception px)
			{
				// This is checked only after a failure, so the caller receives the last fetch
				// exception itself.
				if( System.currentTimeMillis()> endTime)
				{
					System.err.println("Maximum retry reached. Giving up !");
					System.err.flush();
					throw px;
				}
				
				System.err.println("Unable to get profile from server! Error="+ px.getMessage());
				System.err.println("Sleeping for "+ Long.toString( sleep/ 1000)+ " sec ...");
				System.err.flush();
				pgen.await( sleep);
			}
		}
	}

	/**
	 * Enables the backup privilege and impersonates the backup set's Windows user, if one is set.
	 * This does nothing when the platform flag is not set; errors are ignored.
	 */
	protected static final void impersonateBackupSet( BackupSet bset )
	{
		// The backup privilege is enabled even when no user name is set. Any Throwable is
		// swallowed, so the caller carries on under its current identity.
		if( PlatformFlags.isWindows)
		{
			try
			{
				WindowsUtil wu = new WindowsUtil();
				wu.enableBackupPrivilege();
				String ud = bset.getUserName();
				if( ud!= null && !"".equals( ud))
					wu.impersonate( bset.getDomainName(), ud, bset.getPassword());
			}
			catch( Throwable thr)
			{
			}
		}
	}

	/**
	 * Logs on as the backup set's Windows user, if one is set.
	 * This does nothing when impersonation is not applicable; errors are ignored.
	 */
	protected static final void impersonateLogon( BackupSet bset)
	{
		// As above, a failed logon is swallowed and the current identity is kept.
		if( PlatformFlags.impersonationSupported && !PlatformFlags.impersonationDisabled)
		{
			try
			{
				WindowsUtil wu = new WindowsUtil();
				String ud = bset.getUserName();
				if( ud!= null && !"".equals( ud))
					wu.impersonateLogonUser( bset.getDomainName(), ud, bset.getPassword());
			}
			catch( Throwable thr)
			{
			}
		}
	}
	/**
	 * Impersonate itself. This does nothing when impersonation is not applicable.
	 */
	protected static final void impersonateSelf( )
	{
		// Unlike the two methods above, this has no catch, so errors from impersonateToSelf reach
		// the caller.
		if( PlatformFlags.impersonationSupported && !PlatformFlags.impersonationDisabled)
		{
			WindowsUtil wu = new WindowsUtil();
			wu.impersonateToSelf();
		}
	}


	/**
	 * Produces a timestamp suitable for use in file names.
	 * 
	 * @return the current time as a timestamp
	 */
	protected final static String getTimestamp()
	{
		// The format is year-month-day-hour-minute-second, each part after the year padded to two
		// digits, e.g. month 3 and second 9 become "03" and "09". Only digits and hyphens are
		// used, so the result fits in file names.
		Calendar now = Calendar.getInstance();
	
		int year = now.get( Calendar.YEAR);
		// The range of Calendar month is [0..11]
		int month = now.get( Calendar.MONTH)+ 1;
		int day = now.get( Calendar.DATE);
		int hour = now.get( Calendar.HOUR_OF_DAY);
		int minute = now.get( Calendar.MINUTE);
		int second = now.get( Calendar.SECOND);
	
		return
			Integer.toString( year)+ "-"+
			( month< 10?
					"0":
					"")+ Integer.toString( month)
			+ "-"+
			( day< 10?
					"0":
					"")+ Integer.toString( day)
			+ "-"+
			( hour< 10?
					"0":
					"")+ Integer.toString( hour)
			+ "-"+
			( minute< 10?
					"0":
					"")+ Integer.toString( minute)
			+ "-"+
			( second< 10?
					"0":
					"")+ Integer.toString( second);
	}

	/**
	 * Obtains a BackupSet with a matching name or ID.
	 * 
	 * @param anObc the configuration object to use
	 * @param aBackupSetId_Name the ID or name of the backup set to find
	 * @return the backup set
	 * 
	 * @exception IOException if the backup set could not be found
	 */
	protected final static BackupSet getBackupSet( ObcConfig anObc, String aBackupSetId_Name)
		throws IOException
	{
		BackupSet bset = null;
	
		/*
		 * If we have no backup set specified, and this is not an OBM call, take the default backup set.
		 */
		if( ( aBackupSetId_Name== null|| "".equals( aBackupSetId_Name))&& !anObc.isObm())
		{
			ArrayList bsets = anObc.getSessionInfo().getBackupSets();
	
			if( bsets.size()> 0)
			{
				bset = (BackupSet)bsets.get( 0);
				String msg = "Using backup set '"+ bset.getName3()+ "' ("+ bset.getSessionId()+ ")";
				System.err.println( msg);
				return bset;
			}
		}
	
		/*
		 * Match by name or ID.
		 */
		if( bset== null)
			bset = anObc.getSessionInfo().getBackupSetById( aBackupSetId_Name);
		if( bset== null)
			bset = anObc.getSessionInfo().getBackupSetByName( aBackupSetId_Name);
		if( bset== null)
		{
			String msg = "[OBMCallInterface.getBackupSet] Cannot find Backup Set '"+ aBackupSetId_Name+ "'";
			throw new IOException( msg);
		}
	
		return bset;
	}

	/**
	 * Writes each argument with its index to standard error.
	 */
	protected final static void printArguments( String aPrefix, String[] aArgs)
	{
		System.err.println( aPrefix+ " List of arguments:");
		for( int i=0; i< aArgs.length; i++)
			System.err.println( aPrefix+ " args["+ i+ "]="+ aArgs[ i]);
	}

}
