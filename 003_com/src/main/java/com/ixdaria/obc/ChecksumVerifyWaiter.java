/*
 * Adapts a LogFileRedoThread to the RedoManager hooks: paths are resolved through the thread, and
 * each redo event blocks until the thread's config no longer names the given file as being
 * verified or a stop is requested.
 */
package com.ixdaria.obc;

class ChecksumVerifyWaiter extends RedoManager
{
  private final LogFileRedoThread logThread;

  // ===========================================================
  ChecksumVerifyWaiter(LogFileRedoThread logThread)
  {
    this.logThread = logThread;
  }

  // ===========================================================
  public final String translatePath(String relSrcPath)
  {
    return LogFileRedoThread.resolveDirOf(logThread, relSrcPath);
  }

  // ===========================================================
  public final void logRedoEvent(String directory)
  {
    int count = 0;

    try
    {
      while (directory.equals(LogFileRedoThread.getConfigOf(logThread).getVerifyingFile()) && !LogFileRedoThread.isStopRequestedOf(logThread))
      {
        Thread.sleep(1000);

        // Logs on the first poll and then once every 256 polls, which is about every four minutes
        // at one-second sleeps.
        if ((count++ & 0xff) == 0)
        {
          LogFileRedoThread.getLoggerOf(logThread).logInfo("Checksum of file '" + directory + "' is being verified.");
        }
      }
    }
    catch (InterruptedException e)
    {
    }
  }

} // end class ChecksumVerifyWaiter
