/*
 * Static helpers for the command-line tools: fetching the user profile from the server with timed
 * retries, formatting the current time, picking a backup set from the loaded profile, and dumping
 * arguments to standard error. findBackupSet only reads the profile the BackupContext already
 * holds, and it fails when there is none. findBackupSet and the private sneakyThrow helper let
 * checked exceptions leave without a throws clause.
 */
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.encryptedio.BackupException;
import com.ixdaria.encryptedio.ProfileFetcher;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.encryptedio.CdpUtil;
import com.ixdaria.encryptedio.LoginException;
import com.ixdaria.encryptedio.AcbNotSupportedException;
import com.ixdaria.encryptedio.AddOnModulesExceededException;
import com.ixdaria.encryptedio.ClientTypeException;
import com.ixdaria.encryptedio.PasswordIncorrectException;
import com.ixdaria.encryptedio.ServerStoppedException;
import com.ixdaria.encryptedio.UserLockedException;
import com.ixdaria.encryptedio.UserNotExistException;
import com.ixdaria.encryptedio.UserQuotaExceededException;
import com.ixdaria.encryptedio.UserSuspendedException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

abstract class BackupSetUtils {
    /**
     * Fetches the profile, retrying any other failure every 60000 ms until 1800000 ms (30 minutes)
     * have passed, then rethrowing the last failure. The deadline is checked only after a failure,
     * so an attempt started just before endTS still runs.
     */
    protected static void fetchProfileWithRetry(BackupContext backupContext) throws BackupException, AcbNotSupportedException, AddOnModulesExceededException, ClientTypeException, PasswordIncorrectException, ServerStoppedException, UserLockedException, UserNotExistException, UserQuotaExceededException, UserSuspendedException, IOException {
        long waitTime = 60000L;
        long maxRetry = 1800000L;
        long endTS = System.currentTimeMillis() + maxRetry;
        SignalGate signal = new SignalGate();
        int nTry = 0;

        while (true)
        {
            try
            {
                new ProfileFetcher(backupContext).fetch();
                break;
            }
            catch (LoginException pe) {
                // Must stay ahead of catch (Exception), or login failures would be retried for the
                // full 30 minutes.
                throw pe;
            }
            catch (Exception ex) {
                if (System.currentTimeMillis() > endTS) {
                    System.err.println("Maximum retry reached. Giving up !");
                    System.err.flush();
                    throw ex;
                }
                System.err.println("Unable to get profile from server! Error=" + ex.getMessage());
                System.err.println("Sleeping for " + Long.toString(waitTime / 1000L) + " sec ...");
                System.err.flush();
                signal.awaitSignal(waitTime);
            }

            nTry++;
        }
    }

    /**
     * Builds year-month-day-hour-minute-second joined by dashes, padding every field but the year
     * to two digits. Calendar.MONTH counts from 0, so index 2 becomes 3 and prints as 03.
     */
    protected static String currentTimestamp() {
        Calendar currentDate = Calendar.getInstance();
        int year = currentDate.get(Calendar.YEAR);
        int month = currentDate.get(Calendar.MONTH) + 1;
        int date = currentDate.get(Calendar.DATE);
        // HOUR_OF_DAY is the hour on a 24-hour clock.
        int hour = currentDate.get(Calendar.HOUR_OF_DAY);
        int minutes = currentDate.get(Calendar.MINUTE);
        int seconds = currentDate.get(Calendar.SECOND);

        return Integer.toString(year) + "-" + (month < 10 ? "0" : "") + Integer.toString(month) + "-" + (date < 10 ? "0" : "") + Integer.toString(date) + "-" + (hour < 10 ? "0" : "") + Integer.toString(hour) + "-" + (minutes < 10 ? "0" : "") + Integer.toString(minutes) + "-" + (seconds < 10 ? "0" : "") + Integer.toString(seconds);
    }

    /**
     * Picks the backup set to use. If sets are selectable and there are several sets or a name was
     * given, the trimmed name is matched by name, then by ID, and a blank name throws. Otherwise
     * the first set is returned and the name is ignored. Example: selectable, three sets, name "
     * Daily " becomes Daily and is looked up that way.
     */
    protected static BackupSet findBackupSet(BackupContext backupContext, String bsetName)
    {
        try {
            if (backupContext == null)
                throw new NullPointerException("ProjectInfo must not be null.");
            com.ixdaria.encryptedio.CdpUtil cdpUtil = backupContext.getUserProfile();
            if (cdpUtil == null) {
                throw new Exception("User profile not found.");
            }
            ArrayList bsetList = cdpUtil.getBackupSets();
            if ((bsetList == null) || (bsetList.size() <= 0)) {
                throw new Exception("No backup set found.");
            }
            String aBsetName = bsetName;
            if (aBsetName != null)
                aBsetName = aBsetName.trim();
            else
                aBsetName = "";
            if ((backupContext.isBackupSetSelectable()) && ((bsetList.size() != 1) || (!"".equals(aBsetName)))) {
                if ("".equals(aBsetName))
                    throw new NullPointerException("Backup set name or ID must not be null.");
                BackupSet backupSet = null;

                backupSet = cdpUtil.getBackupSetByName(aBsetName);
                if (backupSet == null) {
                    backupSet = backupContext.getUserProfile().getBackupSetById(aBsetName);
                }
                if (backupSet == null) {
                    throw new Exception("The backup set '" + aBsetName + "' cannot be found.");
                }

                return backupSet;
            }

            return (BackupSet)bsetList.get(0);
        } catch (Throwable t) {
            // Every failure, checked or not, is rethrown unchanged and undeclared.
            throw sneakyThrow(t);
        }
    }

    /**
     * Prints a header, then one line per argument: prefix [X] with args {a} gives [X] args[0]=a. A
     * null array throws NullPointerException.
     */
    protected static void printArgs(String prefix, String[] args) {
        System.err.println(prefix + " List of arguments:");
        for (int i = 0; i < args.length; i++)
            System.err.println(prefix + " args[" + i + "]=" + args[i]);
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates as is; the return type only
        // lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }
}
