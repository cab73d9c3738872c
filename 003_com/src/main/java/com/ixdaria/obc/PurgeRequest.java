/*
 * Sends a purge request for one user's backup set and checks the server's reply. The request path
 * joins a fixed endpoint with user and backupSetID query parameters. purgeBackupSet waits on a
 * TimedLatch, opens the response stream through the inherited openResponseStream, and compares the
 * first reply line with the expected OK element. An unexpected reply is reported as a log error
 * event and not thrown. An IOException leads to one more attempt, and a second IOException becomes
 * an exception thrown to the caller.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PurgeRequest extends AdTask {
   private String user;
   private String backupSetId;

   /**
    * Uses an empty string as the option passed to the full constructor.
    */
   public PurgeRequest(String user, String password, String backupSetId, String host, String port, BackupContext context) {
      this(user, password, backupSetId, "", host, port, context);
   }

   public PurgeRequest(String user, String password, String backupSetId, String option, String host, String port, BackupContext context) {
      super(user, password, host, port, backupSetId, option, context);
      this.user = user;
      this.backupSetId = backupSetId;
   }

   /**
    * For user u1 and backup set 42 this yields /obs/debug/bfs/purge.do?user=u1&backupSetID=42.
    */
   public final String getRequestPath() {
      return "/obs/debug/bfs/purge.do" + this.getQueryString();
   }

   protected final String getQueryString() {
      return "?user=" + this.user + "&backupSetID=" + this.backupSetId;
   }

   public final void purgeBackupSet(BackupSetEvent event) {
      try {
         TimedLatch latch = new TimedLatch();
         latch.await(500L);

         try {
            InputStream stream = this.openResponseStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

            try {
               String reply = reader.readLine();
               // Only the first line is compared. If the stream is empty, readLine returns null,
               // which also fails the match and is logged.
               if(!"<Reply><OK/></Reply>".equals(reply)) {
                  event.fireLogErrorEvent(BackupContext.getMessageResource().getMessage("BS_LOG_SERVER_ERROR", reply));
               }
            } finally {
               reader.close();
            }
         } catch (IOException firstFailure) {
            // retry once before reporting the failure
            try {
               InputStream stream = this.openResponseStream();
               BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

               try {
                  String reply = reader.readLine();
                  if(!"<Reply><OK/></Reply>".equals(reply)) {
                     event.fireLogErrorEvent(BackupContext.getMessageResource().getMessage("BS_LOG_SERVER_ERROR", reply));
                  }
               } finally {
                  reader.close();
               }
            } catch (IOException retryFailure) {
               String message = BackupContext.getMessageResource().getMessage("BS_LOG_SERVER_ERROR", retryFailure.getMessage());
               // The message carries only the second failure's text; the first IOException is
               // dropped.
               throw new Exception(message);
            }
         }
      } catch (Throwable thrown) {
         // Rethrows any Throwable, including checked ones, without wrapping, so callers see the
         // original exception type even though the method declares none.
         throw sneakyThrow(thrown);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
