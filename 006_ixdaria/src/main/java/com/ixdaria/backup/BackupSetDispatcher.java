/*
 * Drains a queue of request items on its own thread, sending each item's server request and acting
 * on the first line of the server's reply. runDispatch loops until stop is requested, or until
 * input has finished and the queue is empty, sleeping 500 ms after each pass that empties the
 * queue. sendRequest resends on RETRY, deleting and unrecognized replies, and stops the whole
 * dispatch on the three quota replies. stopRequested, inputDone and the sleeper are the state
 * shared with the listener, which is registered only while runDispatch runs. The first checksum
 * failure for a path is turned into a queued message item and the file is reported done; later
 * failures for that path are only logged.
 */
package com.ixdaria.backup;

import com.ixdaria.afc.event.BackupLogInfo;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.Sleeper;
import com.ixdaria.afc.util.XmlUtil;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.bset.file.FileRequestGenerator;
import com.ixdaria.obc.core.bset.file.TransferRateTracker;
import com.ixdaria.obc.core.bset.rpc.FileBlock;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

public class BackupSetDispatcher implements Runnable
{

	/**
	 * Upper bound on how long waitForDeletion keeps polling: 6 × 3600 × 1000 = 21,600,000 ms.
	 */
	private final long timeoutMs = 6 * 3600 * 1000L; // 6 hrs

	private BackupSetListener listener = new BackupSetListener(this);

	private MessageSource manager = AppContext.getMessageSource();

	/**
	 * Set here on quota replies and by the listener on stop, failure or interruption; it is
	 * checked before each poll and before each send attempt.
	 */
	protected boolean stopRequested = false;

	/**
	 * Once the listener sets this, an empty queue ends runDispatch instead of leading to another
	 * 500 ms wait.
	 */
	private boolean inputDone = false;

	private BackupSetEvent event = null;

	/**
	 * The listener calls wakeUp on this same sleeper right after setting stopRequested.
	 */
	private Sleeper timer = new Sleeper();

	protected BackupOptions queue;

	protected RequestItem currentRequest;

	private int attempt = 1;

	private FileRequestGenerator fileSet;

	/**
	 * Paths whose checksum failure was already handled once; values are empty strings, only the
	 * keys matter.
	 */
	private HashMap sentChecksums = new HashMap();

	private TransferRateTracker blockIndex;

	public BackupSetDispatcher(BackupSetEvent event, BackupOptions queue,
							   FileRequestGenerator fileSet)
	{
		this.event = event;
		this.queue = queue;
		this.fileSet = fileSet;
		blockIndex = fileSet.getPermissionList();
	}

	public void run()
	{
		runDispatch();
	}

	/**
	 * The method is synchronized, so a second run() on the same instance waits until the first one
	 * returns.
	 */
	private synchronized void runDispatch()
	{
		// The listener is removed in finally, so it reacts only while this loop is alive.
		event.addListener(listener);
		try
		{
			while(true)
			{
				// Ending normally needs both conditions, input finished and nothing queued;
				// otherwise polling goes on.
				if(inputDone)
				{
					if(queue.isEmpty())
					{
						return;
					}
				}
				if(stopRequested)
				{
					return;
				}

				// Drains everything currently queued; a null poll means the queue is empty and
				// leads to the 500 ms sleep.
				for(;;)
				{
					// Processing is flagged true for each poll and send and reset in finally, even
					// on a throw or an early return.
					fileSet.setProcessing(true);
					try
					{
						currentRequest = (RequestItem)queue.poll();
						if(currentRequest == null)
						{
							break;
						}
						if(stopRequested)
						{
							return;
						}

						sendRequest(currentRequest);
						// complete() also runs when sendRequest returned early on a stop, a null
						// stream or a caught exception.
						currentRequest.complete();
					}
					finally
					{
						fileSet.setProcessing(false);
					}
				}

				timer.sleep(500);
			}
		}
		catch(Throwable t)
		{
			// Any throwable, including the unchecked SERVER_STOPPED one from sendRequest, ends the
			// dispatch and is reported as an interruption by the system.
			t.printStackTrace();
			String s = new StringBuffer().append(Thread.currentThread().getName()).append(
			" ").append(t.getMessage()).toString();

			event.fireLogErrorEvent(s);
			event.fireInterruptedBySystemEvent(s);
		}
		finally
		{
			event.removeListener(listener);
		}
	}

	/**
	 * Each pass of the loop is one send attempt; continue re-tests the while condition, and a stop
	 * request then returns at the top of the next pass.
	 */
	protected void sendRequest(RequestItem item)
	{
		ServerRequest request = item.getRequest();

		if(request == null)
		{
			item.release();
			return;
		}

		// Fixed back-off for RETRY replies; the log shows it as 5000 / 1000 = 5 seconds.
		long period = 5000;

		do
		{
			if(stopRequested)
			{
				return;
			}

			BufferedReader reader = null;

			try
			{
				TransferRateMeter m = TransferRateMeter.getInstance();
				long t1 = System.currentTimeMillis();
									
				InputStream in = new ProcessHelper(request, event).send();
				
				// A null stream ends this request with no log and no resend.
				if(in == null)
				{
					return;
				}
				
				long t2 = System.currentTimeMillis();
				// Records the request's computed size against the t1..t2 send time in the shared
				// rate meter.
				m.addSample(request.computeSize(), t1, t2);

				try
				{
					reader = new BufferedReader(new InputStreamReader(in));
					String response = reader.readLine();

					// release() runs after every reply is read, so a resent request releases
					// again.
					item.release();

					if("<Reply><OK/></Reply>".equals(response))
					{
						break;
					}
					// Each quota reply stops the dispatcher, logs the localized message and fires
					// both quota events with the reply text.
					if("<Reply><QUOTA_EXCEEDED/></Reply>".equals(response))
					{
						stopRequested = true;
						String s = manager.getMessage("BS_QUOTA_EXCEEDED");
						event.fireLogErrorEvent(s);

						String response_local = "<Reply><QUOTA_EXCEEDED/></Reply>";
						event.fireInterruptedByQuotaEvent(response_local);
						event.fireQuotaExceededEvent(response_local);
						break;
					}
					if("<Reply><GROUP_QUOTA_EXCEEDED/></Reply>".equals(response))
					{
						stopRequested = true;
						String s = manager.getMessage("BS_GROUP_QUOTA_EXCEEDED");
						event.fireLogErrorEvent(s);

						String response_local = "<Reply><GROUP_QUOTA_EXCEEDED/></Reply>";
						event.fireInterruptedByQuotaEvent(response_local);
						event.fireQuotaExceededEvent(response_local);
						break;
					}

					if("<Reply><GROUP_TOTAL_QUOTA_EXCEEDED/></Reply>".equals(response))
					{
						stopRequested = true;
						String s = manager.getMessage("GROUP_TOTAL_QUOTA_EXCEEDED");
						event.fireLogErrorEvent(s);

						String response_local = "<Reply><GROUP_TOTAL_QUOTA_EXCEEDED/></Reply>";
						event.fireInterruptedByQuotaEvent(response_local);
						event.fireQuotaExceededEvent(response_local);
						break;
					}

					if("<Reply><RETRY/></Reply>".equals(response))
					{
						// wait, then send the same request again
						String s = manager.getMessage("BS_RETRY_SENDING_BLOCK", new Long(period / 1000));
						event.fireLogInfoEvent(s);
						timer.sleep(period);
						continue;
					}
					if("<ROOT><USER ERROR=\"SERVER_STOPPED\"/></ROOT>".equals(response))
					{
						String s = manager.getMessage("SERVER_STOPPED");
						// A plain Throwable is not an Exception, so it escapes the catch below and
						// reaches runDispatch's catch.
						throw sneakyThrow(new Throwable(s));
					}
					if("<Reply><deleting/></Reply>".equals(response))
					{
						// wait for deletion of version dir is done, then send again
						waitForDeletion(request);
						// waitForDeletion returns on finish, timeout, stop or error; in every case
						// the request is then sent again.
						continue;
					}

					// Shutdown stop by deleted the user
					if("<ROOT><USER ERROR=\"USER_NOT_EXIST\"/></ROOT>".equals(response))
					{
						// The deleted-user and locked-user replies fire their stop event with an
						// empty message and drop this request without setting stopRequested.
						event.fireStopByDeleteUserEvent("");
						break;
					}

					// Shutdown stop by locked the user
					if("<ROOT><USER ERROR=\"USER_LOCKED\"/></ROOT>".equals(response))
					{
						event.fireStopByLockUserEvent("");
						break;
					}

					// Other Reply or ROOT replies are parsed for an error; only a checksum error
					// whose path is in this item gets special handling.
					if(response != null && (response.startsWith("<Reply>") || response.indexOf("<ROOT>") > -1))
					{
						String sError = ProfileReply.parseError(response);
						if("".equals(sError))
						{							
							event.fireLogErrorEvent(response);
							break;
						}

						// extract the local path
						String sServerPath = parseChecksumPath(sError);
						// Despite its name, sServerPath holds the text found between the
						// sClientPath and sServerPath markers.
						if("".equals(sServerPath))
						{							
							event.fireLogErrorEvent(sError);
							break;
						}
						
						// error clue
						String clue = manager.getMessage("RETRY_CHECKSUM_INCORRECT_UPLOAD");
						String clue1 = manager.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", clue, sServerPath);
						// find the matching item in current queue
						BackupFileLocal file = item.findFile(sServerPath);
						if(file != null)
						{
							if(request instanceof NewFileRequest)
							{
								// new file
								if(sentChecksums.containsKey(sServerPath))
								{
									event.fireLogErrorEvent(sError);
									break;
								}

								sentChecksums.put(sServerPath, "");

								BackupLogInfo log = new BackupLogInfo();
								log.message = clue;
								log.path = sServerPath;
								log.code = -1;
								event.fireLogBackupEvent(log);

								RequestItem skipItem = new RequestItem("MESSAGE_TYPE", event);
								MessageInfo msgInfo = new MessageInfo("info", clue1, "new", true);
								MessageBlock blk = new MessageBlock(msgInfo, null, null);
								skipItem.addBlock(blk);
								queue.add(skipItem);

								fileSet.onNewFileDone(file);
								break;
							}
							else if(request instanceof UpdatedFile)
							{
								// Same handling as the new-file branch, with the message tagged
								// upd and onUpdateFileDone called.
								if(sentChecksums.containsKey(sServerPath))
								{
									event.fireLogErrorEvent(sError);
									break;
								}

								sentChecksums.put(sServerPath, "");

								BackupLogInfo log = new BackupLogInfo();
								log.message = clue;
								log.path = sServerPath;
								log.code = -1;
								event.fireLogBackupEvent(log);

								RequestItem skipItem = new RequestItem("MESSAGE_TYPE", event);
								MessageInfo msgInfo = new MessageInfo("info", clue1, "upd", true);
								MessageBlock blk = new MessageBlock(msgInfo, null, null);
								skipItem.addBlock(blk);
								queue.add(skipItem);

								fileSet.onUpdateFileDone(file);
								break;
							}
							// A matching file under any other request type ends here without a
							// log.
							break;
						}

						// No file in this item matches the path, so the error is logged and the
						// request dropped.
						event.fireLogErrorEvent(sError);
						break;
					}

					// unexpected reply: print it and send the request again
					do
					{
						// For an unrecognized reply, all lines go to stderr and the request is
						// resent; an empty stream gives a null first line, prints null once and is
						// resent too.
						System.err.println(response);
					}
					while((response = reader.readLine()) != null);
					continue;
				}
				finally
				{
					// in is closed even when handling throws; reader is closed afterwards if it
					// was created.
					in.close();
					if(reader != null)
					{
						reader.close();
					}
				}
			}
			catch(Exception ex)
			{
				// Any Exception from sending, reading or closing skips this request without a
				// resend.
				event.fireLogErrorEvent(new StringBuffer().append("[BackupSetDispatcher.sendRequest][UnknownException] Skip uploading current block. Error='").append(
				ex.getMessage()).append("'").toString());
				return;
			}
		}
		while(!stopRequested || !queue.isEmpty());
	}

	/**
	 * Polls the server after a <code>&lt;deleting/&gt;</code> reply until the deletion is done.
	 * 
	 * @param request
	 */
	private void waitForDeletion(ServerRequest request)
	{
		// Only BackupBlock requests are polled; for any other type the caller resends at once.
		if(request instanceof BackupBlock)
		{
			BackupBlock block = (BackupBlock)request;
			int count = 0;
			int NOT_YET_STARTED_COUNT_MAX = 2;
			long time = System.currentTimeMillis();
			// The first file is used only for the progress message; an empty block makes next()
			// throw, which reaches sendRequest's catch.
			FileBlock blockFile = (FileBlock)block.fileIterator().next();

			while(true)
			{
				// Stops polling on a stop request or after timeoutMs since the wait began.
				if(stopRequested || System.currentTimeMillis() - time > timeoutMs)
				{
					break;
				}
				// After the first minute, each 5 s pass logs a waiting message.
				if(System.currentTimeMillis() - time > 60000)
				{
					String clue = new StringBuffer().append("Waiting for deleting directory ").append(
					blockFile.getPath()).toString();
					event.fireLogInfoEvent(clue);
				}

				ServerRequest dsr = new DeleteStatusRequest(
				block.getUserName(), block.getClientId(), block.getBackupSet(), block.getBackupJob(), 0,
				block.getCoreHandle());

				BufferedReader reader = null;

				try
				{
					InputStream is = dsr.openBlockStream();

					try
					{
						reader = new BufferedReader(new InputStreamReader(is));
						String response = reader.readLine();

						// finished ends the wait; notYetStarted ends it on the fourth in a row
						// (count 0, 1, 2 pass, then 3 > 2), and any other reply resets count to 0.
						if("<Reply><finished/></Reply>".equals(response))
						{
							break;
						}
						else if("<Reply><notYetStarted/></Reply>".equals(response))
						{
							if(count > NOT_YET_STARTED_COUNT_MAX)
							{
								break;
							}
							count++;
						}
						else
						{
							count = 0;
						}
					}
					finally
					{
						is.close();
						reader.close();
					}
				}
				catch(Exception ex)
				{
					// Any failure while polling ends the wait, so the caller resends the block.
					break;
				}

				timer.sleep(5000);
			}
		}
	}

	/**
	 * Returns the text between the XML-escaped delimiters of a Checksum incorrect error, or empty
	 * when the marker or either delimiter is missing.
	 */
	public static String parseChecksumPath(String response)
	{
		if(response.indexOf("Checksum incorrect") != -1)
		{
			String leftDelimiter = "sClientPath='";
			String rightDelimiter = "' sServerPath='";
			leftDelimiter = XmlUtil.escape(leftDelimiter);
			rightDelimiter = XmlUtil.escape(rightDelimiter);
			int leftPos = response.indexOf(leftDelimiter);
			int rightPos = response.indexOf(rightDelimiter);
			// The strict < check rejects an empty path and a right delimiter found before the left
			// one.
			if(leftPos != -1 && rightPos != -1 && leftPos + leftDelimiter.length() < rightPos)
			{
				return response.substring(leftPos + leftDelimiter.length(), rightPos);
			}

		}
		return "";
	}

	// Accessors for BackupSetListener
	static Sleeper getTimer(BackupSetDispatcher dispatcher)
	{
		return dispatcher.timer;
	}

	static boolean setInputDone(BackupSetDispatcher dispatcher, boolean done)
	{
		dispatcher.inputDone = done;
		return done;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The unchecked cast lets a checked Throwable leave without a throws clause; the
		// RuntimeException return is never reached.
		throw (T)thrown;
	}
}
