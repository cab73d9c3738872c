/*
 * Validator step that removes a backup file from the server during validation. deleteBackupFile
 * first announces the deletion as an info event, then builds a delete request from the entry's
 * jobs, path and type plus the server, user and set name held here. It sends the request through a
 * retrying sender and reads a single reply line, and only an exact OK reply counts as success.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.EventHandler;
import com.ixdaria.afc.event.TemplateEvent;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.core.bset.rpc.DeleteFileRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

public class ValidationDeleteTask extends FileBSetValidator {

	private BackupContext context;
	private String serverUrl;
	private String userName;
	private BackupSetEvent backupSetEvent;
	private String backupSetName;

	public ValidationDeleteTask(String description, String destinationFolder, String fsName, boolean isEncryptedFs,
			EventHandler eventHandler, BackupFileSystem fileSystem, Iterator iterator, String backupParms,
			BackupContext context, String serverUrl, String userName, BackupSetEvent backupSetEvent) {
		super(description, destinationFolder, fsName, isEncryptedFs, eventHandler, fileSystem, iterator, backupParms);
		// The destination folder given to the validator is also the backup set name sent in delete
		// requests.
		this.backupSetName = destinationFolder;
		this.serverUrl = serverUrl;
		this.userName = userName;
		this.context = context;
		this.backupSetEvent = backupSetEvent;
	}

	public void deleteBackupFile(BackupFileSystem bfileSystem, FileEntry fileEntry, String localFilePath)
			throws IOException {
		try {
			String backupJob = fileEntry.getInBackupJob();
			String fullPath = fileEntry.getFullPath();
			String fileType = fileEntry.getType();
			String parentBackupJob = fileEntry.getBackupJob();
			Object[] messages = { localFilePath, "", getDescription(), backupJob, fullPath, fileType,
					parentBackupJob };
			TemplateEvent infoEvent = new TemplateEvent("DELETING_FILE_TPLATE", messages);
			getEventSource().fireInfoEvent(infoEvent);

			DeleteFileRequest request = new DeleteFileRequest(serverUrl, userName, backupSetName,
					parentBackupJob, backupJob, fileType, context, fullPath);
			RetryingSender sender = new RetryingSender(request);
			InputStream is = sender.openStream();
			try {
				BufferedReader br = new BufferedReader(new InputStreamReader(is));
				try {
					String reply = br.readLine();
					if ("<Reply><OK/></Reply>".equals(reply)) {
						return;
					}
					else if (reply.startsWith("<Reply>") || reply.indexOf("<ROOT>") > -1) {
						String errMsg = Reply.parseErrorReason(reply);
						if ("".equals(errMsg)) {
							errMsg = reply;
						}
						throw new IOException(errMsg);
					}
					else {
						throw new IOException("Unexpected reply: " + reply);
					}
				}
				finally {
					// The reader is closed first and the stream after it in the outer finally, so
					// the stream is closed even when reading or closing the reader fails.
					br.close();
				}
			}
			finally {
				is.close();
			}

		}
		catch (Exception e) {
			// Every failure, including the IOExceptions thrown above, is rewrapped so the message
			// names the file path and its backup job.
			throw new IOException("Fail to delete " + fileEntry.getFullPath() + " BackupJob="
					+ fileEntry.getBackupJob() + " during validation, reason =" + e.getMessage());
		}
	}

}
