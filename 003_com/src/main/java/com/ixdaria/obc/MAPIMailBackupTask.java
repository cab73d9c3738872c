/*
 * Turns the mail entries found by a backup scan into upload requests. processNewFiles and
 * processUpdatedFiles walk the scanner's new and updated lists and create the first request
 * reflectively from a task class. Each entry goes either to writeDirectoryEntry, which adds a
 * record with no content for locked entries, or to uploadMessageContent, which has the message
 * manager save the message to a temporary file and streams that file into records. When a record
 * no longer fits the current request's byte budget, the request is queued on the work queue and
 * replaced by a fresh one, and the last request is queued at the end. setMessageBackupManager must
 * be called before any mail entry is processed.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;

public class MAPIMailBackupTask extends RequestGenerator
{
	/**
	 * Saves each message to a temporary file and refreshes the mail session after a message error;
	 * it is set only through setMessageBackupManager.
	 */
	private MAPIExMessageBackupManager messageBackupManager;
	/**
	 * Number of session refreshes used by uploadMessageContent. It is reset only when the limit is
	 * hit, so the three refreshes are shared by all messages of this task, not granted per
	 * message.
	 */
	private int restartCount = 0;

	public MAPIMailBackupTask( BackupFileScanner objBackupFileScanner, BackupSetEvent evtBackupSetEvent, BackupSet objBackupSet, String storageLocation, WorkQueue requestQueue, SequenceCounter sessionInfo, BackupContext objContext )
	{
		super( objBackupFileScanner, evtBackupSetEvent, objBackupSet, storageLocation, requestQueue, sessionInfo, objContext, "F" );
	}

	/**
	 * Process all new files.
	 */
	final protected void processNewFiles() throws IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
	{
		// The instance exists only to supply its class, from which processNewFileList builds every
		// request of this pass.
		NewFileTask currentNewFileTask = new NewFileTask( "", "", "", "", 0, getContext() );

		processNewFileList( currentNewFileTask.getClass() );
	}

	final protected void processNewFileList( Class cls ) throws IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
	{
		// return if the backup has been stopped.
		if( stopped ) return;

		Iterator newFileIterator = nodeSet.getNewFileIterator();
		if( !newFileIterator.hasNext() ) return;

		// getConstructor matches parameter types exactly, so the task class needs a constructor
		// whose last parameter is the runtime class of context, not a supertype of it. Each
		// request takes a fresh value from sessionInfo.
		currentRequest = (BackupBlock)cls.getConstructor( new Class[]{ String.class, String.class, String.class, String.class, Integer.TYPE, context.getClass() } ).newInstance( new Object[]{ serverName, nodeId, storageLocation, destination, new Integer( sessionInfo.nextValue() ), context } );

		// Process each new file.
		while( newFileIterator.hasNext() )
		{
			// stop in the middle of a backup.
			if( stopped ) return;

			// Counts entries started, including ones that later fail. It is shown to the user as
			// the position in totalCount.
			processedCount++;

			// Call Garbage Collector every 128 files processed
			if( LicenseFlags.IS_JAVA_13 && ( ( ++gcCounter & 0x7f ) == 0 ) ) System.gc();

			BackupFile currentFile = (BackupFile)newFileIterator.next();

			String tVaultFile = currentFile.getPath();
			String tRealPsti = currentFile.getFileName();
			// The scanned size is passed twice: as lastSubmittedTime, which uploadMessageContent
			// swaps out of totalBytes, and as currentCount, from which the remaining time is
			// estimated.
			long tLastSubmittedTime = currentFile.getSize();    // use file size by default
			long tCreatedTime = currentFile.getCreatedTime();
			String tMachineName = currentFile.getName4();
			String tSqlServer = currentFile.getHost();
			String tLdapServer = currentFile.getPort();
			String tLogin = currentFile.getPassword();
			String tPassword = currentFile.getSchema();
			String tDomain = currentFile.getUser();
			String tDbType = currentFile.getDatabaseType();

			try
			{
				// Locked entries are written as directory entries with type "T" and carry no
				// message content. All other entries are uploaded as messages with type "F".
				if( currentFile.isLocked() )
				{
					processDirectory( cls, tVaultFile, tRealPsti, "BS_NEW_DIR_PROCESS", "T", tLastSubmittedTime, tCreatedTime, "", tDbType, 0, processedCount, totalCount );
				}
				else
				{
					processMailMessage( cls, tVaultFile, tRealPsti, "BS_NEW_MAIL_PROCESS", "F", tLastSubmittedTime, tCreatedTime, tMachineName, tSqlServer, tLdapServer, tLogin, tPassword, tDomain, "", tDbType, tLastSubmittedTime, processedCount, totalCount );
				}
			}
			catch( Exception e )
			{
				// A failure is logged against this entry's display path and the loop moves on to
				// the next entry, so one bad message does not end the pass.
				String msg = messages.getMessage( "BS_PROCESS_NEW_MAIL_ERROR", MAPINodes.getDisplayPath( tRealPsti ), e.getMessage() );
				eventHandler.fireLogErrorEvent( msg );
			}

			// Increment the cycle position.
			processedFiles++;
			ByteRange event = new ByteRange();
			event.offset = uploadedBytes;
			event.length = dialogBytes;
		}

		// Queue up last request.
		if( !currentRequest.hasNoFiles() )
		{
			// This line is reached only when the loop ran to the end. A stop returns earlier and
			// leaves the partly filled request unqueued.
			requestQueue.enqueue( currentRequest );
		}
	}

	/**
	 * Process all updated files.
	 */
	final protected void processUpdatedFiles() throws IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
	{
		// As with new files, the instance is built only so its class can be handed on for
		// reflective request creation.
		UpdatedFileTask currentUpdatedFileTask = new UpdatedFileTask( "", "", "", "", 0, getContext() );

		processUpdatedFileList( currentUpdatedFileTask.getClass() );
	}

	final protected void processUpdatedFileList( Class cls ) throws IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
	{
		// return if the backup has been stopped.
		if( stopped ) return;

		Iterator updatedFileIterator = nodeSet.getUpdatedFileIterator();
		if( !updatedFileIterator.hasNext() ) return;

		currentRequest = (BackupBlock)cls.getConstructor( new Class[]{ String.class, String.class, String.class, String.class, Integer.TYPE, context.getClass() } ).newInstance( new Object[]{ serverName, nodeId, storageLocation, destination, new Integer( sessionInfo.nextValue() ), context } );

		// Process each updated file.
		while( updatedFileIterator.hasNext() )
		{
			// stop in the middle of a backup.
			if( stopped ) return;

			processedCount++;

			// Call Garbage Collector every 128 files processed
			if( LicenseFlags.IS_JAVA_13 && ( ( ++gcCounter & 0x7f ) == 0 ) ) System.gc();

			BackupFile currentFile = (BackupFile)updatedFileIterator.next();

			String tVaultFile = currentFile.getPath();
			String tRealPsti = currentFile.getFileName();
			long tLastSubmittedTime = currentFile.getSize();    // use file size by default
			long tCreatedTime = currentFile.getCreatedTime();
			String tMachineName = currentFile.getName4();
			String tSqlServer = currentFile.getHost();
			String tLdapServer = currentFile.getPort();
			String tLogin = currentFile.getPassword();
			String tPassword = currentFile.getSchema();
			String tDomain = currentFile.getUser();
			String tDbType = currentFile.getDatabaseType();
			try
			{
				// Unlike the new-file pass, there is no locked or directory branch here. Every
				// updated entry is uploaded as a message of type "F".
				processMailMessage( cls, tVaultFile, tRealPsti, "BS_UPDATE_MAIL_PROCESS", "F", tLastSubmittedTime, tCreatedTime, tMachineName, tSqlServer, tLdapServer, tLogin, tPassword, tDomain, "", tDbType, tLastSubmittedTime, processedCount, totalCount );
			}
			catch( Exception e )
			{
				// The error key differs from the new-file pass, so the log shows which pass the
				// failure came from.
				String msg = messages.getMessage( "BS_PROCESS_UPDATE_MAIL_ERROR", MAPINodes.getDisplayPath( tRealPsti ), e.getMessage() );
				eventHandler.fireLogErrorEvent( msg );
			}

			// Increment the cycle position.
			processedFiles++;
			ByteRange event = new ByteRange();
			event.offset = uploadedBytes;
			event.length = dialogBytes;
		}

		// Queue up last request.
		if( !currentRequest.hasNoFiles() )
		{
			requestQueue.enqueue( currentRequest );
		}
	}

	final protected void processDeletedFiles() throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
	{
		// Only the class token matters. The inherited processDeletedFileList builds its requests
		// from it.
		DeletedFileRecord currentDeletedFileRecord = new DeletedFileRecord( "", "", "", "", 0, getContext() );

		processDeletedFileList( currentDeletedFileRecord.getClass() );
	}

	final protected void processMovedFiles() throws ClassNotFoundException, IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
	{
		// As for deleted files, the instance only provides the class passed to the inherited
		// processMovedFileList.
		MovedFileLog2 currentMovedFileLog = new MovedFileLog2( "", "", "", "", 0, getContext() );

		processMovedFileList( currentMovedFileLog.getClass() );
	}

	/**
	 * Forwards a locked entry to writeDirectoryEntry with checksum and encryption both off.
	 */
	private final void processDirectory( Class cls, String vaultFile, String realPsti, String requestName, String dir, long lastSubmittedTime, long createdTime, String sMachineName, String sDbType, long currentCount, int actualCount, int totalCount ) throws IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
	{
		int numReplication = 0;
		int replicationInterval = 0;
		int FileLevelThrottle = 0;

		// a directory is sent as an entry without content
		writeDirectoryEntry( cls, vaultFile, realPsti, requestName, dir, false, false, lastSubmittedTime, createdTime, sMachineName, sDbType, currentCount, actualCount, totalCount );

	}


	// backup mail messages in database to message files
	private final void processMailMessage( Class cls, String vaultFile, String realPsti, String requestName, String dir, long lastSubmittedTime, long createdTime, String sMachineName, String tSqlServer, String tLdapServer, String tLogin, String tPassword, String tDomain, String tSinceTime, String tDbType, long currentCount, int actualCount, int totalCount ) throws Exception
	{
		int numReplication = 0;
		int replicationInterval = 0;
		int FileLevelThrottle = 0;

		// Both flags are passed as false, and this is the only caller apart from the retry in
		// uploadMessageContent. So the throttled-stream branch is the one taken for every message.
		uploadMessageContent( cls, vaultFile, realPsti, requestName, dir, false, false, lastSubmittedTime, createdTime, sMachineName, tSqlServer, tLdapServer, tLogin, tPassword, tDomain, tSinceTime, tDbType, currentCount, actualCount, totalCount );

	}



	/**
	 * Adds one record with no data to the current request and logs it. If the record does not fit
	 * in the space left, the current request is queued first and a new one is started.
	 */
	private final void writeDirectoryEntry( Class cls, String vaultFile, String realPsti, String requestName, String dir, boolean backupChecksum, boolean needEncryption, long lastSubmittedTime, long createdTime, String sMachineName, String tDbType, long currentCount, int actualCount, int totalCount ) throws IllegalAccessException, InstantiationException, InterruptedException, NoSuchMethodException, InvocationTargetException
	{
		long seq = 1;
		int curFilesNum = 0;
		// The byte budget left in the current request: the batch limit less what the request
		// already holds.
		long maxBlockSize = this.maxBatchSize - currentRequest.getSize();
		int maxRetry = 4;
		if( stopped ) return;
		int FileLevelThrottle = 25;
		long tActualFileSize = "D".equals( dir ) || "I".equals( dir ) ? ( new File(vaultFile) ).length() : lastSubmittedTime;

		byte[] buffer = new byte[ 16384 ];

		Constructor constructor = cls.getConstructor( new Class[]{ String.class, String.class, String.class, String.class, Integer.TYPE, context.getClass() } );

		int compressedSize = -1;
		// The record carries size 0, compression code "0" and compressed size -1, because no
		// content follows it.
		FieldLengthParamList fileRecord = new FieldLengthParamList( realPsti, destination, 0, "0", "400", seq, 0, dir, -1, sMachineName, "", tDbType, currentCount );

		String msg1 = messages.getMessage( "BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage( "BS_NEW_DIR_PROCESS" ) );
		String msg = messages.getMessage( "BS_GENERAL_MSG", msg1, MAPINodes.getDisplayPath( realPsti ) );
		eventHandler.fireLogInfoEvent( messages.getMessage( "BS_COUNT", new Integer( actualCount ), new Integer( totalCount ), msg ) );

		BackupLogEvent backupLogEvent = new BackupLogEvent();
		backupLogEvent.key = msg1;
		backupLogEvent.value = MAPINodes.getDisplayPath( realPsti );
		// The index of -1 marks a log event without a progress percentage, unlike the message
		// uploads, which pass 0 to 100.
		backupLogEvent.index = -1;
		eventHandler.fireLogBackupEvent( backupLogEvent );

		// For example, with maxBatchSize 1,000,000, a request already at 999,900 and a 200-byte
		// record, only 100 bytes are left. The request is queued and the record goes into a new
		// one.
		if( fileRecord.getSize() > maxBlockSize )
		{
			// Queue up this request.
			requestQueue.enqueue( currentRequest );

			// Create a new request and add this file to the new request.
			currentRequest = (BackupBlock)constructor.newInstance( new Object[]{ serverName, nodeId,
				                                                                   storageLocation, destination,
				                                                                   new Integer( sessionInfo.nextValue() ),
				                                                                   context } );

			curFilesNum = 0;
			maxBlockSize = this.maxBatchSize - currentRequest.getSize();
		}
		currentRequest.addFile( fileRecord );
		maxBlockSize = maxBlockSize - fileRecord.getSize();
		curFilesNum++;
	}


	// saves the mail message to a temporary file and uploads its content
	private final void uploadMessageContent( Class cls, String vaultFile, String realPsti, String requestName, String dir, boolean backupChecksum, boolean needEncryption, long lastSubmittedTime, long createdTime, String sMachineName, String tSqlServer, String tLdapServer, String tLogin, String tPassword, String tDomain, String tSinceTime, String tDbType, long currentCount, int actualCount, int totalCount ) throws Exception
	{
		// Part number of the message. The first record is part 1, and each split into a new
		// request adds one.
		long seq = 1;
		int curFilesNum = 0;
		long maxBlockSize = this.maxBatchSize - currentRequest.getSize();
		int maxRetry = 4;
		int FileLevelThrottle = 25;
		if( stopped ) return;
		// The only caller passes "F", so this is always the scanned size and the file is not read
		// here.
		long tActualFileSize = "D".equals( dir ) || "I".equals( dir ) ? ( new File(vaultFile) ).length() : lastSubmittedTime;

		byte[] buffer = new byte[ 16384 ];

		Constructor constructor = cls.getConstructor( new Class[]{ String.class, String.class, String.class, String.class, Integer.TYPE, context.getClass() } );

		ThrottledStream throughStream = null;
		FileInputStream fStream = null;
		File backupMsgFile = null;
		try
		{
			int compressedSize = -1;
			// Path for the temporary file built from the backup set's temp directory and temp file
			// name. It is created if missing before being handed to the message manager.
			File vf = new File( new StringBuffer().append( backupSet.getTempDirectory() ).append( File.separator ).append( backupSet.getTempFileName() ).toString() );

			if( !vf.exists() )
			{
				FileUtil.ensureFile( vf, true );
			}
			// The manager saves the message from the parent folder of realPsti, using the machine
			// name, the temp path and the current time in milliseconds. It returns the name of the
			// file that is then read.
			String backupMsgFileName = messageBackupManager.saveToMessage( new File( realPsti ).getParent() , sMachineName, vf.getAbsolutePath(), Long.toString( System.currentTimeMillis() ) );
			backupMsgFile = new File( backupMsgFileName );
			fStream = new FileInputStream( backupMsgFile );
			// The scanned size is swapped for the saved file's real size. A message scanned at
			// 10,000 bytes and saved as 12,000 raises totalBytes by 2,000.
			totalBytes = totalBytes - lastSubmittedTime + backupMsgFile.length();
			if( backupChecksum )
			{
				throughStream = new ChecksumInputStream( fStream, backupMsgFile.length() );
			}
			else if( needEncryption )
			{
				throughStream = new CheckedStreamReader( fStream, backupMsgFile.length(), context.getEncryptionKey() );
			}
			else
			{
				throughStream = backupSet.createThrottledStream( fStream, backupMsgFile.length() );
			}
			// The compression code must match the stream chosen above: "0" with checksum, "8193"
			// with encryption, otherwise the backup set's configured code.
			String compressionType = backupChecksum ? "0" : ( needEncryption ? "8193" : backupSet.getCompressionConfig().getCode() );
			FieldLengthParamList fileRecord = new FieldLengthParamList( realPsti, destination, createdTime, compressionType, "400", seq, tActualFileSize, dir, compressedSize, tSinceTime, sMachineName, tSqlServer, tLdapServer, tLogin, tPassword, tDomain, "", tDbType, currentCount );
			// startOffset and dataLength track how much of the 16,384-byte buffer is filled. A
			// short read leaves the rest to be filled by the next read.
			int startOffset = 0;
			int dataLength = 16384;
			int last = 0;
			int dataRead;
			// readChunk returns -1 at the end of the stream. Bytes still held in the buffer at
			// that point are appended after the loop.
			while( (dataRead = throughStream.readChunk(buffer,startOffset,dataLength)) !=-1 )
			{
				// When stopped, the method returns without adding the record or queuing the
				// request. The finally block still closes the stream and deletes the temporary
				// file.
				if( stopped )
				{
					dialogBytes = dialogBytes + dataRead;
					uploadedBytes = uploadedBytes + throughStream.getElapsedTime();
					return;
				}

				if( dataRead == 0 ) continue;

				// Call Garbage Collector every 128 parts of the message
				if( LicenseFlags.IS_JAVA_13 && ( (seq & 0x7f) == 0 ) ) System.gc();

				// The data goes into the current request only while the filled buffer is below the
				// remaining budget.
				if( (startOffset+dataRead) < maxBlockSize )
				{
					// keep filling the buffer until it is full
					if( dataRead < dataLength )
					{
						startOffset = startOffset + dataRead;
						dataLength = dataLength - dataRead;
						continue;
					}
					fileRecord.appendData( buffer, 0, startOffset+dataRead );
					fileRecord.setCompressedSize( throughStream.getBytesTransferred() );
					// Full buffers are appended as one block, and the budget shrinks by the same
					// amount.
					maxBlockSize = maxBlockSize - (startOffset+dataRead);
				}
				else
				{
					// the current request is full: queue it and continue in a new one
					float progressAmount = throughStream.getProgress();
					dialogBytes = dialogBytes + dataRead;
					String msg3 = messages.getMessage( requestName );
					int prog = (int)(progressAmount*100);

					String msg = MAPINodes.getDisplayPath( realPsti, tDomain, false );
					String msg2 = MAPINodes.getDisplayPath( realPsti, tDomain );
					String msg1 = messages.getMessage( "BS_GENERAL_PROCESS_SMSG", msg3, new Integer( prog ), msg2 );
					eventHandler.fireLogInfoEvent( messages.getMessage( "BS_COUNT", new Integer( actualCount ), new Integer( totalCount ), msg1 ) );

					BackupLogEvent backupLogEvent = new BackupLogEvent();
					backupLogEvent.key = msg3;
					backupLogEvent.value = msg;
					backupLogEvent.index = prog;
					eventHandler.fireLogBackupEvent( backupLogEvent );

					// The rate is the stream's getElapsedTime value per second since startTime,
					// and is 0 in the first second. For example, currentCount 1,000,000, 400,000
					// done and 20 s give 20,000 per second and 30 remaining.
					long processTime = (System.currentTimeMillis() - startTime) / 1000;
					long totalAvgKbps = processTime > 0 ? (throughStream.getElapsedTime() / processTime) : 0;
					long timeRemaining = currentCount-throughStream.getElapsedTime();
					timeRemaining = totalAvgKbps > 0 ? (timeRemaining / totalAvgKbps) : 0;

					TypeInfo backupTypeInfoEvent = new TypeInfo( msg3, msg, prog, timeRemaining );
					eventHandler.fireDialogMessageEvent( backupTypeInfoEvent );

					ByteRange event = new ByteRange();
					event.offset = uploadedBytes + throughStream.getElapsedTime();
					event.length = dialogBytes;
					eventHandler.fireSetBackupDialogEvent( event );

					currentRequest.addFile( fileRecord );
					requestQueue.enqueue( currentRequest );
					currentRequest = (BackupBlock)constructor.newInstance( new Object[]{ serverName, nodeId,
					                                                                     storageLocation, destination,
					                                                                     new Integer( sessionInfo.nextValue() ),
					                                                                     context } );
					curFilesNum = 0;
					// Each continuation record keeps the same metadata but takes the next part
					// number.
					seq++;

					fileRecord = new FieldLengthParamList( realPsti, destination, createdTime, compressionType, "400", seq, tActualFileSize, dir, compressedSize, tSinceTime, sMachineName, tSqlServer, tLdapServer, tLogin, tPassword, tDomain, "", tDbType, currentCount );

					fileRecord.appendData( buffer, 0, startOffset+dataRead );
					fileRecord.setCompressedSize( throughStream.getBytesTransferred() );
					// Space is measured again from the new request, which so far holds only its
					// own overhead, less the chunk already in the new record.
					maxBlockSize = this.maxBatchSize - currentRequest.getSize() - (startOffset+dataRead);
				}
				// This point is reached only after data was appended, so the next read starts with
				// an empty buffer.
				startOffset = 0;
				dataLength = 16384;
			}// till the end of the file
			// The final progress report repeats the one sent at each split, so the user sees the
			// finished state of this message.
			float progressAmount = throughStream.getProgress();
			int prog = (int)(progressAmount*100);
			String msg3 = messages.getMessage( requestName );
			String msg = MAPINodes.getDisplayPath( realPsti, tDomain, false );
			String msg2 = MAPINodes.getDisplayPath( realPsti, tDomain );
			String msg1 = messages.getMessage( "BS_GENERAL_PROCESS_SMSG", msg3, new Integer( prog ), msg2 );
			eventHandler.fireLogInfoEvent( messages.getMessage( "BS_COUNT", new Integer( actualCount ), new Integer( totalCount ), msg1 ) );
			long processTime = (System.currentTimeMillis() - startTime) / 1000;
			long totalAvgKbps = processTime > 0 ? (throughStream.getElapsedTime() / processTime) : 0;
			long timeRemaining = currentCount-throughStream.getElapsedTime();
			timeRemaining = totalAvgKbps > 0 ? (timeRemaining / totalAvgKbps) : 0;

			TypeInfo backupTypeInfoEvent = new TypeInfo( msg3, msg, prog, timeRemaining );
			eventHandler.fireDialogMessageEvent( backupTypeInfoEvent );

			idMapping.debug( new StringBuffer( "uploading " ).append( msg ).toString(), new Integer( prog ).toString() );

			BackupLogEvent backupLogEvent = new BackupLogEvent();
			backupLogEvent.key = msg3;
			backupLogEvent.value = msg;
			backupLogEvent.index = prog;
			eventHandler.fireLogBackupEvent( backupLogEvent );

			// startOffset holds only the bytes from short reads not yet appended. For example, a
			// 20,000-byte file gives one full 16,384 block in the loop and the last 3,616 bytes
			// here.
			fileRecord.appendData( buffer, 0, startOffset );
			fileRecord.setCompressedSize( throughStream.getBytesTransferred() );

			// The stream's total byte count is stored as the record's checksum value.
			long cl = throughStream.getBytesTotal();
			fileRecord.setChecksum( cl );

			// Only the last part is added here, and the request stays open for later entries. The
			// pass queues it when it ends.
			currentRequest.addFile( fileRecord );
			curFilesNum++;

			ByteRange event = new ByteRange();
			event.offset = uploadedBytes + throughStream.getElapsedTime();
			event.length = dialogBytes;
			eventHandler.fireSetBackupDialogEvent( event );
			// Advanced by the saved file's real size once the whole message has been read.
			uploadedBytes = uploadedBytes + backupMsgFile.length();
		}
		catch( MSExMessageExpt ex )
		{
			// After a message error, the session is refreshed and the same message is tried again
			// by a recursive call. Once three refreshes are used, the counter is reset and the
			// error goes to the caller, which logs it.
			if( restartCount < 3 )
			{
				idMapping.debug( "Request Generator", "Restart MAPI Session" );
				messageBackupManager.refreshSession();
				restartCount++;
				uploadMessageContent( cls, vaultFile, realPsti, requestName, dir, backupChecksum, needEncryption, lastSubmittedTime, createdTime, sMachineName, tSqlServer, tLdapServer, tLogin, tPassword, tDomain, tSinceTime, tDbType, currentCount, actualCount, totalCount );
			}
			else
			{
				restartCount = 0;
				throw new Exception( ex.getMessage() );
			}
		}
		finally
		{
			// The outer call's finally runs only after any retry returns, so each attempt closes
			// its own stream and deletes its own saved file.
			if( throughStream != null )
			{
				throughStream.flushStream();
			}
			if( fStream != null ) fStream.close();
			// delete the temporary message file
			// to release the disk space.
			if( ( backupMsgFile != null ) && FileUtil.canDelete( backupMsgFile ) )
			{
				// The saved message file is deleted, but the temp file vf passed to the manager is
				// left in place.
				FileUtil.deleteFile( backupMsgFile );
			}
		}
	}

	/**
	 * Must be called before processNewFiles or processUpdatedFiles reach a mail entry, since
	 * uploadMessageContent uses the manager with no null check.
	 */
	public final void setMessageBackupManager( MAPIExMessageBackupManager messageBackupManager )
	{
		this.messageBackupManager = messageBackupManager;
	}

}
