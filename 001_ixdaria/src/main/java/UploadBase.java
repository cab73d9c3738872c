/*
 * Holds helpers shared by the command-line upload programs. They fetch the account profile with
 * timed retries, pick a backup set from the loaded account by name or ID, and echo the arguments
 * to standard error. The upload programs call loadProfile before they read account info from the
 * same JobContext.
 */
import com.ixdaria.afc.util.Gate;
import com.ixdaria.backup.ProfileConnector;
import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.backup.AccountInfo;
import com.ixdaria.backup.ProfileException;
import com.ixdaria.obc.core.JobContext;

import java.io.IOException;
import java.util.ArrayList;

abstract class UploadBase {
    // Retries fetching the profile every minute for up to 30 minutes
    protected static void loadProfile(JobContext jobContext)
            throws ProfileException, IOException
    {
        long lInterval = 60000L;
        long lMaxWait = 1800000L;
        long lEndTime = System.currentTimeMillis() + lMaxWait;
        Gate gate = new Gate();
        int i = 0;

        while (true)
        {
            try
            {
                new ProfileConnector(jobContext).connect();
                return;
            }
            catch (ProfileException ex)
            {
                // A ProfileException ends the loop at once with no retry. Only other exceptions
                // are retried.
                throw ex;
            }
            catch (Exception e)
            {
                // The deadline is checked only after a failure. A failure at 29 min 59 s still
                // waits 60 s and tries once more, and only the failure of that later attempt gives
                // up.
                if (System.currentTimeMillis() > lEndTime)
                {
                    System.err.println("Maximum retry reached. Giving up !");
                    System.err.flush();
                    throw e;
                }

                System.err.println("Unable to get profile from server! Error=" + e.getMessage());

                System.err.println("Sleeping for " + Long.toString(lInterval / 1000L) + " sec ...");
                System.err.flush();
                gate.awaitOpen(lInterval);
                i += 1;
            }
        }
    }

    /**
     * The first set is returned, and the argument ignored, when backup set selection is turned off
     * or when there is exactly one set and no name given. Otherwise the trimmed text is tried as a
     * name and then as an ID.
     */
    protected static BackupSetInfo findBackupSet(JobContext pc, String strBSetIDOrName) throws Exception
    {
        if (pc == null)
        {
            throw new NullPointerException("ProjectInfo must not be null.");
        }
        AccountInfo accountInfo = pc.getAccountInfo();
        if (accountInfo == null)
        {
            throw new Exception("User profile not found.");
        }
        ArrayList<BackupSetInfo> bsets = accountInfo.getBackupSets();
        if ((bsets == null) || (bsets.size() <= 0))
        {
            throw new Exception("No backup set found.");
        }
        // Null input and blank input both become "", so "  " counts as no name.
        String strNameOrID = (strBSetIDOrName == null) ? "" : strBSetIDOrName.trim();

        if ((!pc.isBackupSetSelectable()) || ((bsets.size() == 1) && ("".equals(strNameOrID))))
        {
            return bsets.get(0);
        }

        if ("".equals(strNameOrID))
        {
            throw new NullPointerException("Backup set name or ID must not be null.");
        }

        BackupSetInfo bset = accountInfo.getBackupSetByName(strNameOrID);
        if (bset == null)
        {
            bset = pc.getAccountInfo().getBackupSetById(strNameOrID);
        }
        if (bset == null)
        {
            throw new Exception(new StringBuffer().append("The backup set '").append(strNameOrID).append("' cannot be found.").toString());
        }
        return bset;
    }

    /**
     * For example, header "[X]" with args {"a"} prints "[X] List of arguments:" and then "[X]
     * args[0]=a".
     */
    protected static void printArguments(String header, String[] ar)
    {
        System.err.println(new StringBuffer().append(header).append(" List of arguments:").toString());
        for (int i = 0; i < ar.length; i++)
        {
            System.err.println(new StringBuffer().append(header).append(" args[").append(i).append("]=").append(ar[i]).toString());
        }
    }
}
