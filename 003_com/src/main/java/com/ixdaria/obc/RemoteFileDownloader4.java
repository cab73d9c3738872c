/*
 * Background task that downloads the remote file list for an Oracle backup job and builds the
 * job's tree from it. It retries until it succeeds, the job is cancelled, or the wait limit
 * passes. Each attempt sends a new request with the next sequence value and passes the response
 * stream, through a passthrough wrapper, to the tree builder. On success it marks remote files as
 * done and logs completion. Each failure logs a retry message and sleeps for a delay that doubles
 * each time, and running out of time fires an interrupted-by-system event.
 */
package com.ixdaria.obc;

import java.io.InputStream;

import org.xml.sax.SAXException;

class RemoteFileDownloader4
	implements Runnable
{
	private final OracleBackupJob owner;

	RemoteFileDownloader4(OracleBackupJob job)
	{
		owner = job;
	}

	public final void run()
	{
		// The delay starts at five seconds. The overall limit is six hours, cut to one minute when
		// debugging is on.
		long delay = 5000L;
		long totalDelay = 0L;
		long maxWait = 21600000L;
		if(BackupTask.debugEnabled)
			maxWait = 60000L;
		long start = System.currentTimeMillis();
		String sDownloadRemoteFileList = owner.messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES");
		owner.event.fireLogInfoEvent(sDownloadRemoteFileList);
		KeyValueEntry log = new KeyValueEntry();
		log.key = sDownloadRemoteFileList;
		log.value = "";
		log.index = -1;
		owner.event.fireLogBackupEvent(log);
		if(OracleBackupJob.isCancelled(owner))
			return;
		
		// The limit is checked only between attempts, so a slow attempt or a long sleep can run
		// past it.
		while ((System.currentTimeMillis() - start) <= maxWait){			
			if(OracleBackupJob.isCancelled(owner))
				return;
			try
			{
				RemoteFileEntry remoteFileEntry = owner.context.getRemoteAccount();
				String userName = remoteFileEntry.getUserName();
				String uuid = remoteFileEntry.getDomainName();
				// Each attempt takes the next value from the job's counter instead of reusing the
				// last one.
				RemoteFileListRequest remotefilelistrequest = new RemoteFileListRequest(userName, uuid, OracleBackupJob.getBackupSet(owner).getBackupSetId(), OracleBackupJob.getBackupDir(owner), OracleBackupJob.getStats(owner).nextValue(), owner.context);
				BlockRequestSender requestsender = new BlockRequestSender(remotefilelistrequest, owner.event);
				InputStream in = requestsender.getBlockStream();
				InputStream passthrough = new PassthroughInputStream(in);
				try
				{
					OracleBackupJob.getTreeBuilder(owner).buildTree(passthrough);
					OracleBackupJob.setRemoteFilesDone(owner, true);
					String sDownloadRemoteFileList2 = owner.messages.getMessage("BS_START_DOWNLOAD_REMOTE_FILES");
					String sMessage = owner.messages.getMessage("BS_COMPLETE");
					sDownloadRemoteFileList2 = owner.messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL_IN_CENTER", sDownloadRemoteFileList2, sMessage);
					owner.event.fireLogInfoEvent(sDownloadRemoteFileList2);
					log.key = sDownloadRemoteFileList2;
					log.value = "";
					log.index = -1;
					owner.event.fireLogBackupEvent(log);
				}
				finally{
					if(passthrough != null)
						passthrough.close();
				}
				return;
			}
			catch(SAXException e)
			{
				// A SAX failure and any other exception are handled the same way. When the job is
				// cancelled the sleep is skipped, and the loop check then returns.
				if(!OracleBackupJob.isCancelled(owner))
				{
					log.key = owner.messages.getMessage("BS_RETRY_SENDING_BLOCK", new Long(delay / 1000L));
					log.value = "";
					log.index = -1;
					owner.event.fireLogBackupEvent(log);
					OracleBackupJob.getSleeper(owner).sleep(delay);
					totalDelay += delay;
					// Doubles the delay after each failure, giving 5000, 10000 and 20000 ms and so
					// on, and holds it at the fixed cap once it is reached.
					if(delay != 0x493e0L)
						if((delay *= 2L) > 0x493e0L)
							delay = 0x493e0L;
				}
			}
			catch(Exception e)
			{
				if(!OracleBackupJob.isCancelled(owner))
				{
					log.key = owner.messages.getMessage("BS_RETRY_SENDING_BLOCK", new Long(delay / 1000L));
					log.value = "";
					log.index = -1;
					owner.event.fireLogBackupEvent(log);
					OracleBackupJob.getSleeper(owner).sleep(delay);
					totalDelay += delay;
					if(delay != 0x493e0L)
						if((delay *= 2L) > 0x493e0L)
							delay = 0x493e0L;
				}
			}
		}
		// Reached only when the time limit expires, and a cancelled job ends without the event.
		if(!OracleBackupJob.isCancelled(owner))
			owner.event.fireInterruptedBySystemEvent(owner.messages.getMessage("GET_REMOTE_LIST_ERROR"));
	}
}
