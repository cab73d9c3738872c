/*
 * Decrypts a sorted list of encrypted delta backup files into temporary files, then runs a merge
 * of those files and a second decrypt task on two parallel threads. Inherited state (backupFiles,
 * tempDirectory, mergeTarget, listener, messages) comes from DeltaApplier. run wraps
 * DecryptAndMerge and reports any exception through the listener. Temporary files are removed both
 * when decryption fails and after the merge thread finishes.
 */
package com.ixdaria.obc;

import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;

public class DeltaDecryptMergeTask extends DeltaApplier
{

    /**
     * The first list and the first two files go to the superclass; the second list, the third file
     * and the last two arguments are kept here for the DeltaDecryptTask and DeltaMergeTask built
     * later.
     */
    public DeltaDecryptMergeTask(ArrayList arraylist, ArrayList arraylist1, File file, File file1, File file2, TaskOptions taskoptions, FileRestoreTask filerestoretask, EventDispatcher eventdispatcher)
    {
        super(arraylist, file, file1, taskoptions);
        fileList = arraylist1;
        targetDirectory = file2;
        keyInfo = filerestoretask;
        cryptoContext = eventdispatcher;
    }

    public final void run()
    {
        try
        {
            DecryptAndMerge();
        }
        catch (Exception exception)
        {
            listener.logError(exception.getMessage());
        }
    }

    public final void DecryptAndMerge()
        throws NoSuchPaddingException, UtilException.NotInGZIPFormatException, CipherException, CancelException, BackupException, IOException, InvalidKeyException, NoSuchAlgorithmException
    {
        ArrayList arraylist = new ArrayList();
        // An empty backup list returns before any message is logged or any thread is started.
        if (backupFiles.size() == 0)
            return;
        // Sorting first fixes the order: temp file N holds the Nth backup in fileComparator order,
        // and the merge receives the files in that order.
        Collections.sort(backupFiles, fileComparator);
        listener.logMessage(decryptNotice);
        boolean flag = false;
        try
        {
            for (int i1 = 0; i1 < backupFiles.size(); i1++)
            {
                BackupFileInfo backupfileinfo = (BackupFileInfo) backupFiles.get(i1);
                backupfileinfo.init();
                String s = backupfileinfo.getEncryptKey();
                long l1 = Long.parseLong(backupfileinfo.getLength());
                // Each temp name carries the loop index, so names within one run never collide.
                File file = new File(tempDirectory, "_DecryptDelta" + i1 + ".tmp");
                arraylist.add(file);
                decryptFile(backupfileinfo.getFile(), file, s, 1536, l1, keyInfo, backupfileinfo.getAttributes());
            }
            // This is set only after every file has been decrypted. An exception leaves it false,
            // the finally block deletes the temp files made so far, and the exception propagates
            // to run.
            flag = true;
        }
        finally
        {
            if (!flag)
                for (int k1 = 0; k1 < arraylist.size(); k1++)
                    ((File) arraylist.get(k1)).delete();
        }

        // The merge proceeds only when every backup file has a temp file; otherwise a corruption
        // warning is logged.
        if (backupFiles.size() == arraylist.size())
        {
            listener.logMessage(messages.getMessage("DELTA_MERGE"));
            listener.logMessage(mergeNotice);
            DeltaMergeTask deltamergetask = new DeltaMergeTask(cryptoContext, arraylist, mergeTarget);
            Thread thread = new Thread(deltamergetask, "[Thread][LocalDecryptCmd][Full]");
            DeltaDecryptTask deltadecrypttask = new DeltaDecryptTask(fileList, tempDirectory, targetDirectory, listener, keyInfo);
            Thread thread1 = new Thread(deltadecrypttask, "[Thread][LocalDecryptCmd][Full]");
            // Priority 10 is Thread.MAX_PRIORITY.
            thread1.setPriority(10);
            try
            {
                thread.start();
                thread1.start();
                thread.join();
                thread1.join();
            }
            catch (Exception exception)
            {
                listener.logError(exception.getMessage());
            }
            finally
            {
                // Keeps joining until the merge thread ends, swallowing interrupts, so the temp
                // files it was handed are not deleted while it still runs.
                while (thread.isAlive())
                    try
                    {
                        thread.join();
                    }
                    catch (InterruptedException interruptedexception) { }
                if (thread1.isAlive());
                // Remove the temporary decrypted delta files
                for (int j1 = 0; j1 < arraylist.size(); j1++)
                    ((File) arraylist.get(j1)).delete();

            }
        } else
        {
            listener.logWarning(messages.getMessage("DELTA_CORRUPT"));
        }
    }

    private ArrayList fileList;
    private File targetDirectory;
    private FileRestoreTask keyInfo;
    private EventDispatcher cryptoContext;
}
