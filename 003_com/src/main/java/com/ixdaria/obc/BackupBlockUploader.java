/*
 * A Runnable that queues every file in the "block" subdirectory of the backup root for upload. The
 * files are sorted with the shared comparator. Each regular file gets a buffered input stream and
 * a BackupBlock, which is built by reflection from a seven-parameter constructor. Each block also
 * gets login details before it is added to uploadTarget. A failure on one file is reported through
 * fireLogErrorEvent and the loop moves on. When the listing ends, normally or not, the listener
 * gets fireNoMoreRequestEvent. This class does not change the status field.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Comparator;

public class BackupBlockUploader
        implements Runnable
{

    /**
     * One comparator instance shared by all uploaders; it fixes the order in which blocks are
     * queued.
     */
    private static final Comparator blockOrder = new BlockFileComparator();

    private EventPipe uploadTarget;

    /**
     * Supplies one sequence number per block through nextValue(), passed as the int constructor
     * argument.
     */
    private SequenceCounter uploadSession;

    private String domainName;

    private String backupSetName;

    private String userName;

    private String password;

    private File blockDir;

    private BackupSetEvent eventListener;

    private String serverAddress;

    private String clientId;

    public String status = "BS_STOP_SUCCESS";

    private BackupContext encryptionKey;

    public BackupBlockUploader(final String serverAddress, final String clientId, final String backupSetName,
                               final String domainName,
                               final EventPipe uploadTarget, final SequenceCounter uploadSession, final String userName,
                               final String password, final File backupRoot,
                               final BackupSetEvent eventListener, final BackupContext encryptionKey)
    {
        this.domainName = domainName;
        this.uploadSession = uploadSession;
        this.userName = userName;
        this.password = password;
        blockDir = new File(backupRoot, "block");
        this.backupSetName = backupSetName;
        this.uploadTarget = uploadTarget;
        this.eventListener = eventListener;
        this.serverAddress = serverAddress;
        this.clientId = clientId;
        this.encryptionKey = encryptionKey;
    }

    public final String getStatus()
    {
        return status;
    }

    /**
     * Any exception that escapes the upload is printed, so the thread ends without propagating it.
     */
    public final void run()
    {
        try
        {
            uploadAllBlocks();
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
    }

    private final void uploadAllBlocks()
    {
        try
        {
            uploadBlockFiles();
        }
        finally
        {
            // In a finally block, so the end-of-requests event is sent even if listing or sorting
            // the directory throws.
            eventListener.fireNoMoreRequestEvent("");
        }
    }

    private final void uploadBlockFiles()
    {
        final File[] blockFileArray = blockDir.listFiles();
        // File.listFiles returns null when blockDir is not a directory or cannot be read; in that
        // case nothing is queued apart from the final event.
        if (blockFileArray != null)
        {
            Arrays.sort(blockFileArray, BackupBlockUploader.blockOrder);
            for (int fileCounter = 0; blockFileArray != null && fileCounter < blockFileArray.length; fileCounter++)
            {
                try
                {

                    final File currentBlock = blockFileArray[fileCounter];
                    // Subdirectories are skipped; only plain files become blocks.
                    if (!currentBlock.isDirectory())
                    {
                        System.out.println("[" + backupSetName + "] Uploading BackupBlock :" + currentBlock.getName());

                        final BufferedInputStream blockData = new BufferedInputStream(new FileInputStream(currentBlock),
                                32768);
                        // The signature is String, String, String, String, int, String, String.
                        // cachedClass holds String's Class and is loaded through classForName the
                        // first time it is found null.
                        final Class[] constructorArgTypes = {
                                BackupBlockUploader.cachedClass == null ? (BackupBlockUploader.cachedClass = classForName(
                                        "java.lang.String")) : BackupBlockUploader.cachedClass,
                                BackupBlockUploader.cachedClass == null ? (BackupBlockUploader.cachedClass = classForName(
                                        "java.lang.String")) : BackupBlockUploader.cachedClass,
                                BackupBlockUploader.cachedClass == null ? (BackupBlockUploader.cachedClass = classForName(
                                        "java.lang.String")) : BackupBlockUploader.cachedClass,
                                BackupBlockUploader.cachedClass == null ? (BackupBlockUploader.cachedClass = classForName(
                                        "java.lang.String")) : BackupBlockUploader.cachedClass,
                                Integer.TYPE,
                                BackupBlockUploader.cachedClass == null ? (BackupBlockUploader.cachedClass = classForName(
                                        "java.lang.String")) : BackupBlockUploader.cachedClass,
                                BackupBlockUploader.cachedClass == null ? (BackupBlockUploader.cachedClass = classForName(
                                        "java.lang.String")) : BackupBlockUploader.cachedClass};
                        // The arguments match the signature in order: user, password, set name,
                        // domain, sequence number, server, client id. nextValue() runs here,
                        // before construction, so a block whose construction fails still uses up a
                        // number.
                        final Object[] constructorArgs = {
                                userName, password, backupSetName,
                                domainName, Integer.valueOf(uploadSession.nextValue()), serverAddress, clientId};
                        // This instance only provides its runtime class. The block that is queued
                        // is a separate instance, made reflectively with the real login values.
                        final NewFileItemBase blockHandler = new NewFileItemBase("", "", "", "", 0
                                , serverAddress, clientId, encryptionKey);
                        // Throws NoSuchMethodException, caught below, unless the class has a
                        // public constructor with exactly this signature; the cast that follows
                        // requires the class to be a BackupBlock.
                        final Constructor backupBlockConstructor = blockHandler.getClass().getConstructor(
                                constructorArgTypes);

                        final BackupBlock uploadBlock = (BackupBlock) backupBlockConstructor.newInstance(
                                constructorArgs);

                        uploadBlock.setInputStream(blockData);
                        uploadBlock.setLoginInfo(userName, password, backupSetName, domainName);

                        uploadTarget.addRequest(uploadBlock);
                    }
                }
                catch (final Exception e)
                {
                    // The error message is logged and the loop continues with the next file.
                    eventListener.fireLogErrorEvent(e.getMessage());
                }
            }
        }
        else
        {
            System.out.println("No Files in " + blockDir.getAbsolutePath());
        }
    }

    static Class cachedClass;
  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the lazy
   * lookups above need no try block.
   */
  static final Class classForName(final String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (final ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
