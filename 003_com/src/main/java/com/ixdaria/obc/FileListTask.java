/*
 * Runs a file search in the background and sends its results in rounds to an event dispatcher. run
 * starts a BackupFileFinder and then loops: it waits on a latch, gathers the finder's directory
 * and file matches into one list and fires them as a show-search-file event. The loop ends when
 * the finder reports it is finished or stopTask is called, and a completion event follows. Each
 * round opens a read-write backup set session to decide which files are pending and closes it
 * again.
 */
package com.ixdaria.obc;

import com.ixdaria.encryptedio.Base64Codec;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

public class FileListTask
  implements Runnable
{
  private BackupFileFinder connector;
  private String jobName;
  private BackupContext session;
  /**
   * Set by stopTask, and by collectFiles once the finder is done; checked between rounds and
   * between result entries.
   */
  private boolean stopped = false;
  private EncryptionEventDispatcher listener;
  private BackupInfo target;
  /**
   * Created in runLoop only after the worker starts; stopTask releases it, so stopTask needs run
   * to have reached that point.
   */
  private TimedLatch waiter;

  public FileListTask(BackupContext owner, BackupInfo target, String jobName, EncryptionEventDispatcher listener)
  {
    this.jobName = jobName;
    this.session = owner;
    this.target = target;
    this.listener = listener;
  }

  public final void run()
  {
    runLoop();
  }

  public final void runLoop() {
    try {
      if (startWorker(this.target)) {
        this.waiter = new TimedLatch();

        // One list is reused: it is cleared at the start of every round, so listeners receive the
        // same object each time.
        ArrayList holder = new ArrayList();
        while (!this.stopped) {
          // Waits on the latch (5000) before collecting and (10000) after firing; stopTask
          // releases it so a shutdown does not sit out the wait.
          this.waiter.await(5000L);

          holder.clear();
          try {
            // A failed collection is only printed; the round still fires whatever entries were
            // added before the failure.
            collectFiles(holder);
          } catch (Exception e) {
            e.printStackTrace();
          }
          this.listener.fireShowSearchFile(holder);

          this.waiter.await(10000L);
        }

        // Fired once the loop ends, whether the finder finished or the task was stopped.
        this.listener.fireCompleteSearchFile("");
      }
    } catch (Exception e) {
      System.out.println(e.getMessage());
    }
  }

  public final boolean startWorker(BackupInfo info) {
    // Clears the stop flag so a stopped task can run again, then starts a new finder; the result
    // is always true.
    if (this.stopped)
      this.stopped = false;
    this.connector = new BackupFileFinder(this.session, info, this.jobName, this.listener);
    this.connector.start();

    return true;
  }

  public final void collectFiles(ArrayList holder) throws BfsException, BackupInitException, UnsupportedEncodingException, InterruptedException {
    FileSearch search = this.connector.getResult();
    BlockDB searchDirs = this.connector.getDirSearch();
    BlockDB srcFiles = this.connector.getFileSearch();
    // The session is opened at the search result's location and closed in the finally block, even
    // on the early return taken when stopped.
    BackupSetSession resource = (BackupSetSession)BackupContext.sessionManager.openSession(this.jobName, search.getLocation(), "", "rw", this.listener, null);
    try
    {
      if (searchDirs != null) {
        Iterator iter = searchDirs.iterateAll();
        while (iter.hasNext()) {
          if (this.stopped) {
            return;
          }
          SearchDirBean wrapper = (SearchDirBean)iter.next();
          BackupFile file = wrapper.getSearchDir();

          String path = file.getClientPath();
          // A client path that needs encoding is replaced by the Base64 form of its UTF-8 bytes.
          if (StringUtil.needsEncoding(path)) {
            file.setClientPath(toEncodedName(path));
          }
          String from = file.getEmailFrom();
          if (StringUtil.needsEncoding(from)) {
            file.setEmailFrom(from);
          }
          String to = file.getEmailTo();
          if (StringUtil.needsEncoding(to)) {
            file.setEmailTo(to);
          }
          String subj = file.getEmailSubject();
          if (StringUtil.needsEncoding(subj)) {
            file.setEmailSubject(subj);
          }
          // Directory matches are always marked pending.
          file.setPending(true);
          holder.add(file);
        }
      }

      if (srcFiles != null) {
        Iterator iter = srcFiles.iterateAll();
        while (iter.hasNext()) {
          if (this.stopped) {
            return;
          }
          SearchFileBean wrapper = (SearchFileBean)iter.next();
          BackupFile file = wrapper.getCriteria();
          String path = file.getClientPath();
          if (StringUtil.needsEncoding(path)) {
            file.setClientPath(toEncodedName(path));
          }
          String from = file.getEmailFrom();
          if (StringUtil.needsEncoding(from)) {
            file.setEmailFrom(from);
          }
          String to = file.getEmailTo();
          if (StringUtil.needsEncoding(to)) {
            file.setEmailTo(to);
          }
          String subj = file.getEmailSubject();
          if (StringUtil.needsEncoding(subj)) {
            file.setEmailSubject(subj);
          }

          int delta = 0;
          // A file match is pending unless the session reports that its copy can be skipped.
          file.setPending(!resource.canSkipCopy(file));
          holder.add(file);
        }

      }

      // Once the finder has finished this round is the last; the loop exits after its trailing
      // wait.
      if (this.connector.isFinished()) {
        this.stopped = true;
      }
    }
    finally {
      BackupContext.sessionManager.closeSession(resource);
      this.connector.releaseSearches();
    }
  }

  public final void stopTask()
  {
    // Interrupts the finder, flags the loop to stop and wakes it from its current wait.
    this.connector.interrupt();
    this.stopped = true;
    this.waiter.release();
  }

  private static final String toEncodedName(String value)
    throws UnsupportedEncodingException
  {
    // null encodes to the empty string.
    if (value == null)
      return "";
    return Base64Codec.encode(value.getBytes("UTF8"));
  }

}
