/*
 * Turns backup entries into numbered BackupBlock objects and puts them on a shared WorkQueue for
 * upload, with one public entry point per kind of change: new, updated, permission-changed,
 * deleted and moved files. Each entry point passes the class of a block type to a private worker,
 * which builds blocks reflectively from the server, client and set names, the destination, a fresh
 * sequence number and the context. New and updated files go through sendFile, sendEntry, sendDelta
 * or sendChecksum into uploadEntry, which streams the data and splits it across blocks no larger
 * than the set's capacity. Updated files may instead be sent as a delta against checksum data
 * fetched from the server. A stop flag, set from listener classes through the static accessors, is
 * checked before and during the work, and running size totals are reported through the
 * BackupSetEvent.
 */
package com.ixdaria.obc;

import javax.crypto.NoSuchPaddingException;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class BackupSetProcessor implements Runnable
{
	private BackupListener listener=null;
	private DeltaListener deltaListener=null;
	private BackupSet settings;
	private String serverName;
	private String clientName;
	private String sessionName;
	private String destination;
	private WorkQueue queue;
	/**
	 * Maximum size of a block. Each worker subtracts a fresh block's own size from it to get the
	 * room left for entries. setSettings refreshes it.
	 */
	private long capacity;
	/**
	 * Each nextValue call gives one newly built block its number.
	 */
	private SequenceCounter config;
	private BackupSetEvent event;
	/**
	 * Checked at the start of each worker, again after its first block is built, and on every
	 * chunk in uploadEntry. setStopped and clearStopped change it.
	 */
	private boolean stopped = false;
	/**
	 * Public, and also read and written through getStatus and setStatus. Nothing else in this
	 * class changes it.
	 */
	public String status = "BS_STOP_SUCCESS";
	/**
	 * Call counter shared by the workers for the periodic garbage collection. When
	 * SystemFlags.IS_JAVA_13 is set, System.gc runs on every 128th increment, when the low seven
	 * bits are zero (128 & 127 = 0).
	 */
	private int gcCounter=0;
	private BackupContext context;
	/**
	 * Mode "F" sends a full copy even when a delta was chosen. "D" is logged as differential and
	 * any other value as incremental. doUpdatedFile replaces an empty string with the set default.
	 */
	private String deltaMode;
	/**
	 * Running total of bytes expected to upload, reported through fireSetTotalSizeEvent after each
	 * change.
	 */
	private long totalSize=0;
	/**
	 * Running total of bytes uploaded so far. uploadEntry grows it as data is read, and the
	 * metadata-only workers add unitSize to it.
	 */
	private long totalUploadSize=0;
	private long unitSize=0;
	private ObcRes resource;
	/**
	 * Index used by the current delta generation. It is kept in a field so that getDeltaGenerator
	 * can hand it out while generation runs.
	 */
	private BackupIndex deltaGenerator=null;
	
	/**
	 * Copies the settings' capacity and takes the server and client names from the context config.
	 * A null context or null settings fails here.
	 */
	public BackupSetProcessor(BackupSetEvent event,BackupSet settings
			,String destination,WorkQueue queue,SequenceCounter config,BackupContext _context,String mode,ObcRes res)
	{
		// Both listeners are given this processor. The first is added to the event at the end of
		// the constructor. The second is attached to each BackupIndex during delta generation and
		// removed afterwards.
		this.listener = new BackupStopListener2(this);
		this.deltaListener=new DeltaEventAdapter(this);
		this.settings = settings;
		this.capacity = settings.getCapacity();
		this.event = event;
		this.queue = queue;
		this.context=_context;
		this.serverName = this.context.getConfig().getServerName();
		this.clientName = this.context.getConfig().getClientName();
		this.sessionName = settings.getName();
		this.destination = destination;
		this.config = config;
		this.event.addListener(this.listener);
		this.deltaMode=mode;
		this.resource=res;
	}
	
	public final void run()
	{
	}
	
	public final String getStatus()
	{
		return(this.status);
	}
	
	public final void setStatus(String status)
	{
		this.status = status;
	}
	
	/**
	 * Backs up a new file. The CdpAddFileCommand instance is built only for its runtime class,
	 * which doFileBackup and the send methods use to construct blocks reflectively.
	 */
	public final void backupFile(String targetPath,BackupFile entry) 
		throws NoSuchPaddingException,EncryptionException,IOException,IllegalAccessException,InstantiationException
		,InterruptedException,NoSuchMethodException,InvocationTargetException,InvalidKeyException
		,NoSuchAlgorithmException
	{	
		this.doFileBackup(new CdpAddFileCommand("","","","",0,context).getClass(),targetPath,entry);
	}
	
	/**
	 * Sends a new file either as a plain streamed entry or through a temporary file followed by a
	 * checksum entry. Locked entries become "T" entries, which uploadEntry queues as a single
	 * block without reading data. A FileNotFoundException is logged as the file vanishing and
	 * swallowed; other exceptions reach the caller.
	 */
	private final void doFileBackup(Class blockGenerator,String targetPath,BackupFile entry) 
		throws NoSuchPaddingException,EncryptionException,IOException,IllegalAccessException,InstantiationException
		,InterruptedException,NoSuchMethodException,InvocationTargetException,InvalidKeyException
		,NoSuchAlgorithmException
	{
		String blockType;
		String fileName;
		long fileSize;
		String fileType;
		String deltaInfo;
		long total;
		File tempFile = null;

		// Timestamp shared by every entry of this file. uploadEntry stores it on each part with
		// setDeltaJob.
		String now = DateUtil.format(new Date(),"yyyy-MM-dd-HH-mm-ss");
		
		if (this.stopped)
			return;
		
		// periodically request a garbage collection
		if (SystemFlags.IS_JAVA_13 && ((++this.gcCounter & 127) == 0))
		{
			System.gc();	
		}
		
		fileName = entry.getFileName();
		this.event.fireSetCurrentFilenameEvent(fileName);
		
		blockType = entry.getDatabaseType();

		if (entry.isLocked())
		{
			// A locked entry is reported under the new-directory message with type "T", zero
			// length and date, and zero size.
			this.sendEntry(blockGenerator,targetPath,fileName,"BS_NEW_DIR_PROCESS","T",0,0,"",entry.getInstance(),blockType,0,now);
		}
		else//BS_NEW_FILE_PROCESS
		{
			total = entry.getSize();
			fileSize = entry.getSize();
			try
			{
				fileType="F";
				deltaInfo = "";
				boolean generateDelta = this.settings.isDeltaEnabled();
				boolean logicEnabled = context.getJobConfig().isDeltaEnabled();
				// The file must be strictly larger than the set minimum and not empty. For
				// example, with a minimum of 1024, a 1024-byte file is sent as a plain entry.
				boolean largeEnough = (total > this.settings.getMinDeltaSize())
							&& (total > 0);
				// The job-level switch, the set-level switch and the size test must all pass.
				generateDelta = logicEnabled && generateDelta && largeEnough;
				try
				{
					if (generateDelta)
					{	
						// The temporary file receives what the upload stream in uploadEntry writes
						// and is then itself sent as a checksum entry. The finally block deletes
						// it even if either send fails.
						File deltaContents = this.settings.createTempFile();

						try
						{
							// Adds the temp file's length as it stands before sendFile fills it.
							this.totalSize+=deltaContents.length();
							event.fireSetTotalSizeEvent(new Long(totalSize));
							sendFile(blockGenerator,targetPath,fileName,"BS_NEW_FILE_PROCESS",generateDelta,deltaContents
									,fileType,total,entry.getLastModified(),deltaInfo=""
									,entry.getInstance(),blockType,fileSize,now);
							// Runs after sendFile has closed its output, so the checksum entry
							// reads the finished temp file. Because deltaInfo is not "DeltaChk",
							// the entry gets type "C".
							sendChecksum(blockGenerator,deltaContents.getPath()
									,fileName,deltaContents.length(),deltaContents.lastModified(),deltaInfo="",now);
						}
						finally
						{
							deltaContents.delete();
						}
					}
					else
					{
						// The notice is logged only when the job-level switch is off. If the
						// set-level switch is off or the file is too small, the file goes straight
						// to a plain entry without a log line.
						if (!logicEnabled)
						{
							String message = this.resource.getMessage("BS_DELTA_BLOCK_NOT_ENABLED");
							this.event.fireLogInfoEvent(message);
							this.event.fireLogServerInfoEvent(message);
						}
						// Streams targetPath through settings.openStream without writing a local
						// copy.
						sendEntry(blockGenerator,targetPath,fileName,"BS_NEW_FILE_PROCESS",fileType,total,entry.getLastModified(),deltaInfo=""
								,entry.getInstance(),blockType,fileSize,now);
					}
				}	
				catch(FileNotFoundException fne)
				{
					// The file disappeared between listing and reading. This is logged and the
					// entry is skipped without failing the backup.
					String message = this.resource.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED",fileName);
					this.event.fireLogInfoEvent(message);
					this.event.fireLogServerInfoEvent(message);
				}
			}
			finally
			{
				if ((tempFile != null))
				{
					IdMapping.debug("Request generator",new StringBuffer().append("delete ").append(tempFile.getAbsolutePath()).toString());
					tempFile.delete();
				}		
			}
		}
	}
	
	/**
	 * Backs up a changed file. DirectoryBackupTask is instantiated only for its runtime class,
	 * which becomes the block type.
	 */
	public final void backupUpdatedFile(String targetPath,BackupFile entry) 
		throws NoSuchPaddingException,EncryptionException,IOException,IllegalAccessException,InstantiationException
		,InterruptedException,NoSuchMethodException,InvocationTargetException,InvalidKeyException
		,NoSuchAlgorithmException
	{
		
		this.doUpdatedFile(new DirectoryBackupTask("","","","",0,context).getClass(),targetPath,entry);
	}
	
	/**
	 * Chooses between a plain entry, a full upload through a temp file, or a delta against the
	 * server's stored checksum data, and logs why a delta was not used.
	 */
	private final void doUpdatedFile(Class blockGenerator,String targetPath,BackupFile entry) 
		throws NoSuchPaddingException,EncryptionException,IOException,IllegalAccessException,InstantiationException
		,InterruptedException,NoSuchMethodException,InvocationTargetException,InvalidKeyException
		,NoSuchAlgorithmException
	{
		String blockType;
		String fileName;
		long fileSize;
		String fileType;
		String deltaInfo;
		long total;
		File tempFile = null;
		
		String now = DateUtil.format(new Date(),"yyyy-MM-dd-HH-mm-ss");
		
		if (this.stopped)
			return;
		
		// periodically request a garbage collection
		if (SystemFlags.IS_JAVA_13 && ((++this.gcCounter & 127) == 0))
		{
			System.gc();	
		}
		
		fileName = entry.getFileName();
		this.event.fireSetCurrentFilenameEvent(fileName);
		
		blockType = entry.getDatabaseType();
		
		fileSize = entry.getSize();
		total = entry.getSize();
		try
		{
			fileType = "F";
			deltaInfo = "";
			
			boolean generateDelta = this.settings.isDeltaEnabled();
			// A delta requires entry.isDeleted() to be true. When it is false and the switch and
			// size tests pass, the BS_DELTA_BLOCK_NO_CHECKSUM notice is logged.
			boolean chkExists = entry.isDeleted();
			// Unlike new files, a file equal to the minimum qualifies: with a minimum of 1024, a
			// 1024-byte file passes and a 1023-byte file does not. Requiring fileSize > 0 keeps
			// the ratio division further down from dividing by zero.
			boolean largeEnough = (fileSize >= this.settings.getMinDeltaSize())
						&& (fileSize > 0);
			// A maximum of -1 disables the limit. Otherwise reaching the limit blocks a delta; for
			// example, a maximum of 10 and a retention of 10 give true.
			boolean tooManyDelta = (entry.getRetention() >= this.settings.getMaxDeltaCount()) && (this.settings.getMaxDeltaCount() != -1);
			// delta needs every condition, while newer needs only the switch and the size test. A
			// file refused a delta for count or checksum reasons therefore still takes the
			// temp-file upload.
			boolean delta = generateDelta && (!tooManyDelta) && (chkExists) && (largeEnough);
			boolean newer = generateDelta && largeEnough;
			boolean logicEnabled = context.getJobConfig().isDeltaEnabled();
			// The default is written back into the field, so later calls keep using it until
			// setSettings replaces it.
			if("".equals(this.deltaMode))
				this.deltaMode=this.settings.getDefaultDeltaMode();
			
			try
			{	
				// The job-level switch is consulted here only when a delta would otherwise be
				// made, and it then also cancels the temp-file upload, leaving a plain entry. Only
				// the first matching reason is logged.
				if (delta && !logicEnabled)
				{
					delta = false;
					newer = false;
					String message = this.resource.getMessage("BS_DELTA_BLOCK_NOT_ENABLED");
					this.event.fireLogInfoEvent(message);
					this.event.fireLogServerInfoEvent(message);
				}
				else if (generateDelta && largeEnough && tooManyDelta)
				{
					Object[] arguments = new Object[]{fileName,Integer.toString(this.settings.getMaxDeltaCount())};
					String message = this.resource.getMessage("BS_DELTA_BLOCK_EXCEEDED_MAX_DELTA",arguments);
					this.event.fireLogInfoEvent(message);
					this.event.fireLogServerInfoEvent(message);
				}
				else if (generateDelta && largeEnough && !chkExists)
				{
					Object[] arguments = new Object[]{fileName};
					String message = this.resource.getMessage("BS_DELTA_BLOCK_NO_CHECKSUM",arguments);
					this.event.fireLogInfoEvent(message);
					this.event.fireLogServerInfoEvent(message);
				}
				
				// Update the entire file
				if (!delta)
				{
					// Reached when a delta is ruled out. newer decides between the temp-file
					// upload and a plain entry.
					if (newer)
					{
						File deltaContents = this.settings.createTempFile();
						
						try
						{
							this.totalSize+=deltaContents.length();
							event.fireSetTotalSizeEvent(new Long(totalSize));
														
							sendFile(blockGenerator,targetPath,fileName,"BS_UPDATED_FILE_PROCESS",newer,deltaContents
									,fileType,fileSize,entry.getLastModified(),deltaInfo=""
									,entry.getInstance(),blockType,total,now);
							sendChecksum(blockGenerator,deltaContents.getPath(),fileName
									,deltaContents.length(),deltaContents.lastModified(),deltaInfo="",now);
						}
						finally
						{
							deltaContents.delete();
						}
					}
					else
					{
						sendEntry(blockGenerator,targetPath,fileName,"BS_UPDATED_FILE_PROCESS",fileType,fileSize
								,entry.getLastModified(),deltaInfo="",entry.getInstance(),blockType,total,now);
					}
				}
				// Generate a delta
				else
				{
					// Receives the generated delta output through out. Afterwards it is either
					// sent as the "DeltaChk" checksum entry or reused as the temp file for the
					// fallback upload.
					File deltaContents = this.settings.createTempFile(); 
					DataOutputStream out = null;
					
					// Mode "F" uploads the whole file as the newer path does, without fetching any
					// checksum. The return still runs the outer finally blocks.
					if("F".equals(deltaMode))
					{
						boolean forceDelta = true;
						try
						{
							this.totalSize+=deltaContents.length();
							event.fireSetTotalSizeEvent(new Long(totalSize));
							sendFile(blockGenerator,targetPath,fileName,"BS_UPDATED_FILE_PROCESS",forceDelta,deltaContents
									,fileType,fileSize,entry.getLastModified(),deltaInfo=""
									,entry.getInstance(),blockType,total,now);
							sendChecksum(blockGenerator,deltaContents.getPath(),fileName
									,deltaContents.length(),deltaContents.lastModified(),deltaInfo="",now);
						}
						finally
						{
							deltaContents.delete();	
						}
						return;
					}
					String errorMessage = "";
					// Passed to DeltaFileGenerator. Its length after generation is compared with
					// the original size, and sendDelta uploads its path.
					File sigContents = this.settings.createDeltaFile();
					String base=deltaInfo="";
					// A new index is made per file. deltaListener is attached for the generation
					// and removed in the finally block below, and the field lets getDeltaGenerator
					// reach the index meanwhile.
					deltaGenerator=new BackupIndex();
					deltaGenerator.addListener(this.deltaListener);
					try
					{	
						InputStream baseStream=null;	
						try
						{			
							// If either server call throws, baseStream stays null, generation is
							// skipped, and errorMessage sends the file to the full upload below.
							base=computeChecksum(fileName,entry.getDescription(),deltaMode);
							baseStream=this.openDeltaStream(fileName,entry.getDescription(),deltaMode);
						}
						catch(Exception je)
						{
							errorMessage=this.resource.getMessage("BS_DELTA_BLOCK_NO_CHECKSUM",fileName);
						}
						
						if(baseStream!=null)
						{
							String options;
							// Only the log label depends on the mode here: "D" is reported as
							// differential and anything else as incremental.
							if("D".equals(deltaMode))
								options=this.resource.getMessage("DELTA_DIFFERENTIAL");
							else
								options=this.resource.getMessage("DELTA_INCREMENTAL");
							
							String message = this.resource.getMessage("DELTA_GEN_DELTA_FILE",options,base);
							this.event.fireLogInfoEvent(message);
							this.event.fireLogServerInfoEvent(message);
                            
                            try
							{
								//Ensure directory to contain the file exists
								File parent = deltaContents.getParentFile();
								// Creates the temp file's missing parent directory before
								// FileOutputStream opens the file, since the stream does not
								// create directories.
								if(!parent.exists())
								{	
									FileUtil.makeDirs(parent,true);
								}
															
								// The entry's version number serves as the minimum block size for
								// the delta writer.
								int minBlockSize = entry.getVersion();
								out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(deltaContents),16384));
								BlockSizeSetting blockSizeSetting = new BlockSizeSetting(minBlockSize,out);
								DeltaFileGenerator deltaFileGenerator = new DeltaFileGenerator(blockSizeSetting,deltaGenerator,targetPath
									,fileSize,fileName,sigContents,baseStream);
								deltaFileGenerator.execute();
							}
							catch(ObcMessageException ome)
							{
								// stop here without sending anything for this file
								return;
							}
							catch(DeltaException de)
							{
								// A corrupt delta does not fail the call: errorMessage sends the
								// file down the full-upload path.
								errorMessage = resource.getMessage("DS_DELTA_CORRUPT",fileName);
							}
							finally
							{
								// Closing here, before the size checks below, flushes buffered
								// delta output into deltaContents and releases the server stream,
								// including when generation fails.
								baseStream.close();
								if (out != null)
									out.close();
							}
						}
						// Defaults to a full upload. Only a successful generation under the ratio
						// limit sets it to true.
						boolean sendDelta=false;
						Object[] arguments;
						long ratio=0;
						long blockfileSize=0;
						String sigInfo="";
						if (errorMessage.equals(""))
						{	
							blockfileSize = sigContents.length();
							// Size of sigContents as a truncated whole percentage of the original.
							// For example, 300 bytes against 1000 gives 30, which is sent as a
							// delta only if the limit is above 30.
							ratio = blockfileSize*100/fileSize;
							arguments = new Object[]{SizeFormatter2.formatBinarySizeAuto(blockfileSize)
													,SizeFormatter2.formatBinarySizeAuto(fileSize)
													,Long.toString(ratio)};
							sigInfo=this.resource.getMessage("DB_DELTA_GENERATE_SUMMARY",arguments);
							
							this.event.fireLogInfoEvent(sigInfo);
							this.event.fireLogServerInfoEvent(sigInfo);	
							if(ratio < this.settings.getDeltaRatioLimit())
								sendDelta=true;
						}
						if(!sendDelta)
						{	
							// A ratio refusal builds its own message. An earlier checksum or
							// corruption message is logged instead when one exists.
							if (errorMessage.equals(""))
							{
								arguments=new Object[]{fileName,Integer.toString(this.settings.getDeltaRatioLimit())
									,Long.toString(ratio)};
								errorMessage=this.resource.getMessage("DB_OVER_DELTA_RATIO",arguments);
							}
							this.event.fireLogInfoEvent(errorMessage);
							this.event.fireLogServerInfoEvent(errorMessage);
							
							// Failures of this fallback upload are logged as warnings and
							// rethrown to the caller. sendFile reopens deltaContents
							// for writing, replacing what the delta step wrote.
							try
							{
								boolean forceDelta = true;
								long newer1=deltaContents.length();
								this.totalSize+=newer1;
								
								event.fireSetTotalSizeEvent(new Long(totalSize));
								
								sendFile(blockGenerator,targetPath,fileName,"BS_UPDATED_FILE_PROCESS",forceDelta,deltaContents
											,fileType,fileSize,entry.getLastModified(),deltaInfo = ""
											,entry.getInstance(),blockType,total,now);
								sendChecksum(blockGenerator,deltaContents.getPath(),fileName,deltaContents.length(),deltaContents.lastModified(),"",now);									
							}
							catch(Exception e)
							{
								this.event.fireLogWarnEvent(e.getMessage());
								throw e;
							}
						}
						else
						{
							// The expected total swaps the whole file's size for the two files
							// actually sent. With a 1000-byte file, a 300-byte sigContents and a
							// 40-byte deltaContents, the total drops by 660.
							this.totalSize-=entry.getSize();
							this.totalSize+=sigContents.length();
							this.totalSize+=deltaContents.length();
							
							event.fireSetTotalSizeEvent(new Long(totalSize));
							
							try
							{
								// The mode becomes the entry's file type and the server checksum
								// base fills its checksum field. For modes "D" and "I",
								// uploadEntry reads the original length from disk.
								sendDelta(blockGenerator,sigContents.getPath(),fileName
										,sigContents.length(),entry.getLastModified(),deltaMode,base,entry.getInstance(),blockType,total,now);
								// Tagged "DeltaChk", so sendChecksum uses type "CD" rather than
								// "C".
								sendChecksum(blockGenerator,deltaContents.getPath(),fileName,deltaContents.length()
										,deltaContents.lastModified(),"DeltaChk",now);
							}
							finally
							{
								deltaContents.delete();	
							}
						}
					}
					finally
					{
						// Runs on every exit from the delta path, including the early return after
						// ObcMessageException, so the temp files are deleted and the listener is
						// detached on each exit.
						sigContents.delete();	
						deltaContents.delete();
						deltaGenerator.removeListener(this.deltaListener);
					}
				}
			}
			catch(FileNotFoundException fne)
			{
				// As for new files, a file that vanished during the update is logged and skipped.
				String message = this.resource.getMessage("BS_FILE_REMOVED_AFTER_BACKUP_STARTED",fileName);
				this.event.fireLogInfoEvent(message);
				this.event.fireLogServerInfoEvent(message);
			}
		}
		finally
		{
			if (tempFile != null)
				tempFile.delete();
		}
	}
	
	/**
	 * Sends only metadata for a permission change. CdpUpdatePermission's constructor takes an
	 * extra String, so its parameter list differs from the other block types.
	 */
	public final void updatePermission(BackupFile entry) 
			throws IllegalAccessException,InstantiationException,InterruptedException,NoSuchMethodException
			,InvocationTargetException
	{
		this.doUpdatePermission(new CdpUpdatePermission("","","","",0,"",context).getClass(),entry);		
	}
	
	private final void doUpdatePermission(Class blockGenerator,BackupFile entry) 
			throws IllegalAccessException,InstantiationException,InterruptedException,NoSuchMethodException
			,InvocationTargetException
	{
		if (this.stopped)
			return;
			
		// getConstructor matches exact parameter types, so the block class must declare a public
		// constructor whose last parameter is the runtime class of context, not a supertype.
		Class[] params = new Class[]
		{
			String.class,
			String.class,
			String.class,
			String.class,
			int.class,
			String.class,
			context.getClass()
		};

		Object[] arguments = new Object[]
		{
			this.serverName,
			this.clientName,
			this.sessionName,
			this.destination,
			new Integer(this.config.nextValue()),
			"",
			context
		};


		Constructor construct;
		BackupBlock blockToSend;

		construct = blockGenerator.getConstructor(params);

		// Start a new block to store the comming files
		blockToSend = (BackupBlock)(construct.newInstance(arguments));
		int count = 0;
		// Room left for entries in the new block.
		long remaining = this.capacity - blockToSend.getSize();

		if (this.stopped)
			return;

		// periodically request a garbage collection
		if (SystemFlags.IS_JAVA_13 && ((++this.gcCounter&127) == 0))
		{
			System.gc();	
		}
		
		String instance = entry.getInstance();
		long total = entry.getLastModified();
		String fileType;

		// Locked entries are tagged "T" and others "F".
		if (entry.isLocked())
		{
			fileType = "T";
		}
		else
		{
			fileType = "F";
		}

		String databaseType = entry.getDatabaseType();
		long fileSize = entry.getTotalSize();
		String fileName = entry.getFileName();
		String label = this.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",this.resource.getMessage("BS_UPDATED_PERMISSION_PROCESS"));
		// On Mac the label names a resource update instead of a permission update.
		if(SystemFlags.IS_MAC)
			label = this.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",this.resource.getMessage("BS_UPDATED_RESOURCE_PROCESS"));
		
		String message = this.resource.getMessage("BS_GENERAL_MSG",label,fileName);
		
		this.event.fireLogInfoEvent(message);
		this.event.fireDialogMessageEvent(new TypeInfo(label,fileName,100,0));
		// Metadata-only entry built from the destination and the entry's fields. No file data is
		// read.
		FieldLengthParamList param_161 = new FieldLengthParamList(this.destination,instance,fileType,fileName,total,databaseType,fileSize);
		totalUploadSize+=unitSize;
		event.fireSetTotalUploadSizeEvent(new Long(totalUploadSize));
		// count is 0 at this point, so only the size test can trigger. When the entry is larger
		// than the room left, the current block is queued and a newly numbered one is started.
		if ((param_161.getSize() > remaining) || (((count%5) == 0) && (count != 0)))
		{
			this.queue.add(blockToSend);

			blockToSend = (BackupBlock)(construct.newInstance(this.serverName,this.clientName,this.sessionName
					,this.destination,new Integer(this.config.nextValue()),"",context));

			// reset count
			count = 0;
			remaining = this.capacity - blockToSend.getSize();
		}

		// Add the new file
		blockToSend.addFile(param_161);
		remaining = remaining - param_161.getSize();
		count++;

		// Queues the block holding the entry if it reports any files.
		if (!blockToSend.hasNoFiles())
		{
			this.queue.add(blockToSend);		
		}
	}
	
	/**
	 * Records a deletion, using CdpDeletedFileSource's class as the block type.
	 */
	public final void backupDeletedFile(BackupFile entry) throws ClassNotFoundException,IllegalAccessException,InstantiationException
		,InterruptedException,NoSuchMethodException,InvocationTargetException
	{
		this.doDeletedFile(new CdpDeletedFileSource("","","","",0,context).getClass(),entry);
	}
	
	private final void doDeletedFile(Class blockGenerator,BackupFile entry) throws ClassNotFoundException,IllegalAccessException,InstantiationException
		,InterruptedException,NoSuchMethodException,InvocationTargetException
	{	
		if (this.stopped)
			return;

		// Class.forName for String yields String.class. The six types must exactly match a public
		// constructor of the block class.
		Class[] params = new Class[]
		{
			Class.forName("java.lang.String"),
			Class.forName("java.lang.String"),
			Class.forName("java.lang.String"),
			Class.forName("java.lang.String"),
			int.class,
			context.getClass()
		};
		
		Object[] arguments = new Object[]
		{
			this.serverName,
			this.clientName,
			this.sessionName,
			this.destination,
			new Integer(this.config.nextValue()),
			context
		};

		Constructor construct;
		BackupBlock blockToSend;

		construct = (Constructor) blockGenerator.getConstructor(params);

		// Start a new block to store the comming files
		blockToSend = (BackupBlock)(construct.newInstance(arguments));
		int count = 0;
		long remaining = this.capacity - blockToSend.getSize();

		if (this.stopped)
			return;

		// periodically request a garbage collection
		if (SystemFlags.IS_JAVA_13 && ((++this.gcCounter&127) == 0))
		{
			System.gc();	
		}

		String path = entry.getPath();
		String fileType = "F";
		this.event.fireSetCurrentFilenameEvent(path);
		String label = this.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",this.resource.getMessage("BS_DELETED_FILE_PROCESS"));
		// Locked entries are reported and sent as deleted directories with type "T".
		if (entry.isLocked())
		{
			fileType = "T";
			label = this.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",this.resource.getMessage("BS_DELETED_DIRECTORY_PROCESS"));
		}
		this.event.fireLogInfoEvent(this.resource.getMessage("BS_GENERAL_MSG",label,path));
		this.event.fireDialogMessageEvent(new TypeInfo(label,path,100,0));
		// The same label and path go to the info log, the dialog and the backup log, each at 100
		// percent because no data is streamed.
		BackupLogEvent backupLogEvent = new BackupLogEvent();
		backupLogEvent.message = label;
		backupLogEvent.detail = path;
		backupLogEvent.percent = 100;
		this.event.fireLogBackupEvent(backupLogEvent);
		
		// Deletion entry built from the path, the destination, a zero value, the "400" literal and
		// the type. It carries no file data.
		FieldLengthParamList param_172 = new FieldLengthParamList(path,this.destination,0,"400",fileType);
		totalUploadSize+=unitSize;
		event.fireSetTotalUploadSizeEvent(new Long(totalUploadSize));
		// With count at 0, a new block is started only when this entry does not fit in the room
		// left.
		if ((param_172.getSize() > remaining) || (((count%25) == 0) && (count != 0)))
		{
			this.queue.add(blockToSend);
			blockToSend = (BackupBlock)(construct.newInstance(this.serverName,this.clientName,this.sessionName
				,this.destination,new Integer(this.config.nextValue()),context));
			// reset count
			count = 0;
			remaining = this.capacity - blockToSend.getSize();
		}

		// Add the new file
		blockToSend.addFile(param_172);
		remaining = remaining - param_172.getSize();
		count++;

		if (!blockToSend.hasNoFiles())
		{
			this.queue.add(blockToSend);		
		}
	}
	
	/**
	 * Records a move. ownerPhysicalRoot is shown as the source and fileLocation as the target in
	 * every message.
	 */
	protected final void moveFile(String ownerPhysicalRoot,BackupFile entry) throws ClassNotFoundException,IllegalAccessException
		,InstantiationException,InterruptedException,NoSuchMethodException,InvocationTargetException
	{
		this.doMoveFile(new CdpMovedFileLocation("","","","",0,context).getClass(),ownerPhysicalRoot,entry);
	}
	
	protected final void doMoveFile(Class blockGenerator,String ownerPhysicalRoot,BackupFile entry) throws ClassNotFoundException,IllegalAccessException
		,InstantiationException,InterruptedException,NoSuchMethodException,InvocationTargetException
	{	
		if (this.stopped)
			return;

		Constructor construct;
		BackupBlock blockToSend;
		Object[] arguments;
		Class[] params = new Class[]{
			Class.forName("java.lang.String"),
			Class.forName("java.lang.String"),
			Class.forName("java.lang.String"),
			Class.forName("java.lang.String"),
			int.class,
			context.getClass()
		};
		
		construct = (Constructor) blockGenerator.getConstructor(params);
		
		arguments = new Object[]{
			serverName,clientName,sessionName
			,destination
			,new Integer(config.nextValue()),
			context
		};
		
		// Start a new block to store the comming files
		blockToSend = (BackupBlock)(construct.newInstance(arguments));
		int count = 0;
		long remaining = this.capacity - blockToSend.getSize();

		if (this.stopped)
			return;

		// periodically request a garbage collection
		if (SystemFlags.IS_JAVA_13 && ((++this.gcCounter&127) == 0))
		{
			System.gc();	
		}
		
		String fileLocation = entry.getPath();
		// The instance, database type and total size travel in the entry as shortName, shortSize
		// and longSize.
		String shortName = entry.getInstance();
		String shortSize = entry.getDatabaseType();
		long longSize = entry.getTotalSize();
		String label = this.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",this.resource.getMessage("BS_MOVED_FILE_PROCESS"));
		String message = this.resource.getMessage("BS_GENERAL_MSG",label,new StringBuffer().append(ownerPhysicalRoot).append(" -> ").append(fileLocation).toString());
		
		this.event.fireLogInfoEvent(message);
		this.event.fireDialogMessageEvent(new TypeInfo(label,new StringBuffer().append(ownerPhysicalRoot).append(" -> ").append(fileLocation).toString(),100,0));
		BackupLogEvent backupLogEvent = new BackupLogEvent();
		backupLogEvent.message = label;
		backupLogEvent.detail = new StringBuffer().append(ownerPhysicalRoot).append(" -> ").append(fileLocation).toString();
		backupLogEvent.percent = 100;
		this.event.fireLogBackupEvent(backupLogEvent);
		this.event.fireSetCurrentFilenameEvent(fileLocation);
		
		long modifiedTime = entry.getLastModified();
		
		FieldLengthParamList param_200 = new FieldLengthParamList(this.destination
				,ownerPhysicalRoot,fileLocation,modifiedTime,"400",shortName,shortSize,longSize);
		totalUploadSize+=unitSize;
		event.fireSetTotalUploadSizeEvent(new Long(totalUploadSize));
		// Same block-splitting test as the other metadata workers, with 10 as the count interval.
		// count is 0, so only the size test applies.
		if ((param_200.getSize() > remaining) || (((count%10) == 0) && (count != 0)))
		{
			this.queue.add(blockToSend);
			// Start a new block to store the comming files
			blockToSend = (BackupBlock)(construct.newInstance(this.serverName,this.clientName,this.sessionName
					,this.destination,new Integer(this.config.nextValue()),context));
			// reset count
			count = 0;
			remaining = this.capacity - blockToSend.getSize();
		}

		// Add the new file
		blockToSend.addFile(param_200);
		remaining = remaining - param_200.getSize();
		count++;

		if (!blockToSend.hasNoFiles())
		{
			this.queue.add(blockToSend);		
		}
	}
	

	
	/**
	 * Uploads a finished file as a checksum entry through the checksum-buffer path. In uploadEntry
	 * this selects CheckedStreamReader and the fixed compression code "8193". The file's length
	 * also serves as the size for time estimates.
	 */
	private final void sendChecksum(Class blockGenerator, String checkedFile, String blockName, long checkLength,long checkDate
			, String deltaType, String now)
		throws NoSuchPaddingException, EncryptionException, IOException,IllegalAccessException,InstantiationException
		,InterruptedException,NoSuchMethodException,InvocationTargetException,InvalidKeyException
		,NoSuchAlgorithmException
	{
	    boolean specialCDPBlock = false;
        long timeSequence = 1;
		if ("DeltaChk".equals(deltaType))
			uploadEntry(blockGenerator,checkedFile,blockName,"BS_CHECKSUM_FILE_PROCESS"
					,false,null,"CD",specialCDPBlock,true,checkLength,checkDate,"","",""
					,checkLength,now);
		else 
			uploadEntry(blockGenerator,checkedFile,blockName,"BS_CHECKSUM_FILE_PROCESS"
					,false,null,"C",specialCDPBlock,true,checkLength,checkDate,"","",""
					,checkLength,now);
	}
	
	
	/**
	 * Uploads the delta file through settings.openStream, with the delta mode as the file type and
	 * the server checksum base in the checksum field.
	 */
	private final void sendDelta(Class blockGenerator,String deltaFile, String blockName, long deltaLength
		,long deltaDate,String deltaType,String checksum,String instance,String databaseType,long size,String now)
		throws NoSuchPaddingException, EncryptionException, IOException,IllegalAccessException,InstantiationException
		,InterruptedException,NoSuchMethodException,InvocationTargetException,InvalidKeyException
		,NoSuchAlgorithmException
	{	    
        boolean specialCDPBlock = false;
        long timeSequence = 1;

        uploadEntry(blockGenerator, deltaFile, blockName, "BS_DELTA_FILE_PROCESS", false, null
				, deltaType, specialCDPBlock, false, deltaLength, deltaDate, checksum, instance
				, databaseType,size,now);
	}
	
	/**
	 * Streams the source directly without a local output file. A "T" type short-circuits to a
	 * data-less entry in uploadEntry.
	 */
	private final void sendEntry(Class blockGenerator,String directoryName,String labelName,String message
			,String fileType,long fileLength,long fileDate,String deltaInfo
			,String instance,String databaseType,long size,String now) throws NoSuchPaddingException,EncryptionException
			,IOException,IllegalAccessException,InstantiationException,InterruptedException,NoSuchMethodException
			,InvocationTargetException,InvalidKeyException,NoSuchAlgorithmException
	{	    
	    boolean specialCDPBlock = false;
        long timeSequence = 0;

        uploadEntry(blockGenerator, directoryName, labelName, message, false, null, fileType, specialCDPBlock, false, fileLength,
                fileDate, deltaInfo, instance, databaseType, size,now);
	}
	
	/**
	 * When binaryFile is true, uploadEntry opens gzipFile for writing and hands it to
	 * settings.createUploadStream, so gzipFile is overwritten with what that stream writes. The
	 * callers then send that file with sendChecksum.
	 */
	private final void sendFile(Class blockGenerator,String sourceFile,String labelName,String message,boolean binaryFile
			,File gzipFile,String fileType,long gzipLength,long fileDate,String deltaInfo
			,String instance,String databaseType,long size,String now) throws NoSuchPaddingException,EncryptionException
			,IOException,IllegalAccessException,InstantiationException,InterruptedException,NoSuchMethodException
			,InvocationTargetException,InvalidKeyException,NoSuchAlgorithmException
	{	    
	    boolean specialCDPBlock = false;
        long timeSequence = 0;

        uploadEntry(blockGenerator, sourceFile, labelName, message, binaryFile, gzipFile, fileType,
                specialCDPBlock, false, gzipLength, fileDate, deltaInfo, instance, databaseType, size,now);
	}

	// Sends an entry to the queue, splitting its data over as many blocks as needed
    private final void uploadEntry (Class blockGenerator, String sourceFile, String labelName, String message, boolean binaryFile
            , File gzipFile, String fileType, boolean isTimeOption, boolean isUseChecksumBuffer, long gzipLength, long fileDate, String checksumInfo, String instance
            , String databaseType, long size, String now)
		throws NoSuchPaddingException, EncryptionException, IOException,IllegalAccessException, InstantiationException
		,InterruptedException,NoSuchMethodException,InvocationTargetException,InvalidKeyException
		,NoSuchAlgorithmException
	{
		// Each part of the entry is a FieldLengthParamList numbered by sizeSoFar. Numbering starts
		// at 1 and rises by one whenever a full block is queued.
		ThrottledStream throttler=null;
		final int arrayLength=4;
		if (this.stopped)
			return;
		
		long preTime=0;
		long sizeSoFar=1;
		long origLength = gzipLength;
		long startTime;
		DataOutputStream gzipStream=null;
		
		// For types "D" and "I", the original length comes from the file on disk rather than from
		// the passed length.
		if ("D".equals(fileType) ||	"I".equals(fileType))
		{
			origLength = new File(sourceFile).length();
		}
		
		// Chunk buffer. pos and read below track how much of it is filled, so data is appended in
		// whole 16384-byte buffers except for a partial fill that does not fit or the final
		// remainder.
		byte[] data = new byte[16384];
		
		Class[] params = new Class[]
		{
			String.class,
			String.class,
			String.class,
			String.class,
			int.class,
			context.getClass()
		};

		Object[] arguments = new Object[]
		{
			this.serverName,
			this.clientName,
			this.sessionName,
			this.destination,
			new Integer(this.config.nextValue()),
			context
		};
		
		Constructor construct;
		BackupBlock blockToSend;

		// Looked up once per call and reused for every extra block the loop starts.
		construct = (Constructor) blockGenerator.getConstructor(params);
		// Start a new block to store the comming files
		blockToSend = (BackupBlock)(construct.newInstance(arguments));
		// Stays -1 except on the binary path, where BlockSizeSetting computes it from the set's
		// block size and the length.
		int blocksize = -1;
		
		try
		{
			startTime = System.currentTimeMillis();
			int percent=0;
			// Read all data from the file
			
			if ("T".equals(fileType))
			{
				// A "T" entry is a single part with no data. It is logged at 100 percent and
				// queued in its own block, and the method returns with the finally block still
				// running.
				FieldLengthParamList param_=new FieldLengthParamList(labelName,this.destination,0
						,"0","400",sizeSoFar,0,fileType,blocksize,checksumInfo,instance,databaseType,0);
				String label = this.resource.getMessage("BS_GENERAL_MSG_WITH_SYMBOL",this.resource.getMessage(message));
				String messagesString = this.resource.getMessage("BS_GENERAL_MSG",label,labelName);
		
				this.event.fireLogInfoEvent(messagesString);
				this.event.fireDialogMessageEvent(new TypeInfo(label,labelName,100,0));
				blockToSend.addFile(param_);
				this.queue.add(blockToSend);
				return;
			}
			
			else if(binaryFile)
			{
				int blockSize = this.settings.getBlockSize();
				BlockSizeSetting blockSizeSetting = new BlockSizeSetting(blockSize);
				blocksize=blockSizeSetting.getBlockSizeForLength(gzipLength);
				// Ensure directory to contain the file exists
				
				File parent=gzipFile.getParentFile();
				// getParentFile returns null for a bare file name, and directory creation is
				// skipped in that case.
				if(parent!=null && !parent.exists())
				{	
					FileUtil.makeDirs(parent,true);
				}
				gzipStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(gzipFile),16384));
				// isTimeOption and isUseChecksumBuffer each pick a dedicated reader over the
				// source. Otherwise the set's upload stream is used, which on this path also
				// writes to gzipStream.
				if(isTimeOption)
						throttler=new ChecksumInputStream(sourceFile,gzipLength,this.context.getSecurity());
				else if(isUseChecksumBuffer)
					throttler=new CheckedStreamReader(sourceFile,gzipLength,this.context.getSecurity());
				else
					throttler = this.settings.createUploadStream(sourceFile,gzipLength,gzipStream,blocksize);
			}			
			
			else
			{
				if(isTimeOption)
						throttler=new ChecksumInputStream(sourceFile,gzipLength,this.context.getSecurity());
				else if(isUseChecksumBuffer)
						throttler=new CheckedStreamReader(sourceFile,gzipLength,this.context.getSecurity());
				else	
					throttler=this.settings.openStream(sourceFile,gzipLength);
			}
				
			int pos = 0;
			int skipped=0;
			int read = 16384;
			String compression="8193";
			
			// Compression code recorded on each part: "0" for the time option, the set's own code
			// for normal uploads, and the "8193" default for checksum-buffer uploads.
			if(isTimeOption)
				compression="0";
			else if (!isUseChecksumBuffer)
				compression=settings.getCompression().getCode();
				
			
			FieldLengthParamList param=new FieldLengthParamList(labelName,this.destination,fileDate,compression
					,"400",sizeSoFar,origLength,fileType,blocksize
					,checksumInfo,instance,databaseType,size);
			param.setDeltaJob(now);
			long remaining = this.capacity - blockToSend.getSize();
			//start
			while((skipped=throttler.readChunk(data,pos,read))!=-1)
			{
				if (this.stopped)
					return;
				if (skipped == 0)
					continue;
				// periodically request a garbage collection
				if (SystemFlags.IS_JAVA_13 && (sizeSoFar&127) == 0)
				{
					// The test uses sizeSoFar, the part number, rather than gcCounter, so
					// collection runs when the part number is a multiple of 128.
					System.gc();		
				}

				// The chunk fits in the current block. Partial reads accumulate: reads of 10000
				// and then 6384 give pos 10000 and read 6384, after which a full 16384-byte buffer
				// is appended.
				if(pos+skipped<remaining)
				{
					if(skipped<read)
					{
						// keep filling the buffer before appending it
						pos+=skipped;
						read-=skipped;
						continue;
					}
					param.appendData(data,0,pos+skipped);
					param.setCompressedSize(throttler.getBytesTransferred());
					remaining-=pos+skipped;	
				}
				else
				{
					// The chunk does not fit. After progress is reported, the current part is
					// closed into its block and queued, and the chunk opens the next part in a
					// fresh block.
					if(this.stopped)
						return;
					
					percent = (int) (throttler.getProgress() * 100);			
					
					// Elapsed seconds. Under one second this is 0, and both the rate and the
					// remaining-time estimate fall back to 0. Example: 5000 from getElapsedTime
					// after 10 s gives a rate of 500, and with a size of 20000 the estimate is
					// (20000 - 5000) / 500 = 30.
					long x=(System.currentTimeMillis()-startTime)/1000;
												
					long rate=(x>0) ? throttler.getElapsedTime()/x : 0;
					
					long motto1=size-throttler.getElapsedTime();
					long deadline = (rate > 0) ? (motto1/rate) : 0;
					
					String info = this.resource.getMessage(message);
					IdMapping.debug(new StringBuffer().append("uploading ").append(labelName).toString(),new Integer(percent).toString());
					
					String messageString = this.resource.getMessage("BS_GENERAL_PROCESS_SMSG",info,new Integer(percent),labelName);					
					
					this.event.fireLogInfoEvent(messageString);
					this.event.fireDialogMessageEvent(new TypeInfo(info,labelName,percent,deadline));
					BackupLogEvent backupLogEvent = new BackupLogEvent();
					backupLogEvent.message = info;
					backupLogEvent.detail = labelName;
					backupLogEvent.percent = percent;
					this.event.fireLogBackupEvent(backupLogEvent);
					
					// Adds only the growth since the previous report, tracked in preTime, so no
					// amount is added to the total twice.
					totalUploadSize+=throttler.getElapsedTime()-preTime;
					preTime=throttler.getElapsedTime();
					event.fireSetTotalUploadSizeEvent(new Long(totalUploadSize));
															
					blockToSend.addFile(param);

					this.queue.add(blockToSend);					

					// Start a new block to store the coming files

					blockToSend = (BackupBlock)(construct.newInstance(this.serverName,this.clientName,this.sessionName
							,this.destination,new Integer(this.config.nextValue()),context));

					// Part number for the new part that the current chunk starts.
					sizeSoFar++;
					param=new FieldLengthParamList(labelName,this.destination,fileDate,compression,"400"
						,sizeSoFar,origLength,fileType,blocksize,checksumInfo,instance,databaseType,size);
					param.setDeltaJob(now);
					param.appendData(data,0,pos+skipped);
					param.setCompressedSize(throttler.getBytesTransferred());
					remaining = this.capacity - blockToSend.getSize();
				}
				
				// Resets the buffer after each full append or block change, so only a partial fill
				// carries over to the next read.
				pos=0;
				read = 16384;
			}
		// end
		
			percent = (int) (throttler.getProgress() * 100);
			
			IdMapping.debug(new StringBuffer().append("uploading ").append(labelName).toString(),new Integer(percent).toString());		
						
			String info = this.resource.getMessage(message);
			String messageString = this.resource.getMessage("BS_GENERAL_PROCESS_SMSG",info,new Integer(percent),labelName);	
			this.event.fireLogInfoEvent(messageString);
			
			IdMapping.debug(new StringBuffer().append("uploading ").append(labelName).toString(),new Integer(percent).toString());
			
			// Send over the remaining data in the block
			
			long d=(System.currentTimeMillis()-startTime)/1000;
			
			
			long speed=(d>0) ? throttler.getElapsedTime()/d : 0;
			
			long motto2=size-throttler.getElapsedTime();
			
			long deadLine=(speed>0) ? motto2/speed : 0;
			this.event.fireDialogMessageEvent(new TypeInfo(info,labelName,percent,deadLine));
			BackupLogEvent backupLogEvent2 = new BackupLogEvent();
			backupLogEvent2.message = info;
			backupLogEvent2.detail = labelName;
			backupLogEvent2.percent = percent;
			this.event.fireLogBackupEvent(backupLogEvent2);
			
			// Appends the final partial buffer, which is empty when the data ended on a buffer
			// boundary. The last part also receives its checksum from getBytesTotal.
			param.appendData(data,0,pos);			
			param.setCompressedSize(throttler.getBytesTransferred());
			param.setChecksum(throttler.getBytesTotal());
			blockToSend.addFile(param);

			// This may result in the end packet with partial chunk
			this.queue.add(blockToSend);
			
			totalUploadSize+=throttler.getElapsedTime()-preTime;
			preTime=throttler.getElapsedTime();
			event.fireSetTotalUploadSizeEvent(new Long(totalUploadSize));
		}
		
		finally
		{
			// Runs on every exit, including stops and the "T" return, flushing the reader and
			// closing the local output file.
			if(throttler!=null)
				throttler.flushStream();

			if (gzipStream != null)
			{
				gzipStream.close();
			}
		}
	}
	
	/**
	 * Opens the server's stored data for the file's "Current" version in the given delta mode,
	 * wrapped in a PassthroughInputStream. Any failure becomes an IOException carrying the
	 * DELTA_CHK_ERROR message, which doUpdatedFile catches. The caller closes the stream.
	 */
	private final InputStream openDeltaStream(String fileName,String description,String deltaMode) throws IOException
	{
		GetChecksumRequest handler = new GetChecksumRequest(serverName,clientName,sessionName
				,"Current",fileName,1,context,deltaMode);
		try
		{
			InputStream chkStream = new PassthroughInputStream(handler.open());
			return chkStream;
		}
		catch(Exception je)
		{
			
			throw new IOException(this.resource.getMessage("DELTA_CHK_ERROR",je.getMessage()));
		}
	}
	
	/**
	 * Fetches the server's checksum info for the same version and reads the base checksum from it,
	 * closing the stream even if parsing fails. Failures are rethrown as an IOException with the
	 * DELTA_CHK_ERROR message.
	 */
	private final String computeChecksum(String fileName,String description,String deltaMode) throws IOException
	{
		ChecksumInfoLog chkInfo= new ChecksumInfoLog(serverName,clientName,sessionName
				,"Current",fileName,1,context,deltaMode);
		try
		{
			InputStream chkStream=chkInfo.open();
			try
			{
				return readChecksum(chkStream);
			}
			finally
			{
				chkStream.close();
			}
		}
		catch(Exception je)
		{
			throw new IOException(this.resource.getMessage("DELTA_CHK_ERROR",je.getMessage()));
		}
	}

	/**
	 * Parses the XML reply and looks only at its first name entry, whose title must be "F". A
	 * non-empty "CDPJ" value takes priority over "J"; for example, J="a" with CDPJ="" returns "a".
	 * Any other title throws an IOException naming the tag.
	 */
	private final String readChecksum(InputStream stream) throws UnspecifiedException,IOException
	{
		XmlDecoder xmlDecoder= new XmlDecoder();
		ConfigSource newConfigSource = (ConfigSource)xmlDecoder.parse(stream).getNames().nextElement();
		String blockType=newConfigSource.getTitle();
		if("F".equals(blockType))	
		{
			String chkChecksum=newConfigSource.getValue("J");
			String combinedChecksum=newConfigSource.getValue("CDPJ");
			if(combinedChecksum!=null && !"".equals(combinedChecksum))
			{
				chkChecksum = combinedChecksum;
			}
			return chkChecksum;			
		}
		else
			throw new IOException(new StringBuffer().append("[ChecksumInfo.add] Tag='").append(blockType).append("' encountered.").toString());

	}
	
	public final void clearStopped()
	{
		// Resets the flag set through setStopped so that the workers proceed again.
		this.stopped=false;
	}
	
	public final void setDestination(String destination)
	{
		 // Affects only blocks built after the call.
		 this.destination=destination;
	}
	
	public final void setSettings(BackupSet settings)
	{
		// Also refreshes capacity and resets deltaMode to the new set's default, replacing any
		// mode passed to the constructor.
		this.settings=settings;
		this.capacity = settings.getCapacity();
		this.deltaMode=settings.getDefaultDeltaMode();
	}
	
	// Accessors used by the listener classes
	static final boolean setStopped(BackupSetProcessor processor,boolean stopped)
	{
		// Returns the value it set, so a caller can use the call inside an expression.
		processor.stopped=stopped;
		return stopped;
	}
	
	static final WorkQueue getQueue(BackupSetProcessor processor)
	{
		return processor.queue;
	}
	
	static final BackupIndex getDeltaGenerator(BackupSetProcessor processor)
	{
		// Null until the first delta generation. Afterwards it keeps the last index, even after
		// its listener has been removed.
		return processor.deltaGenerator;
	}
	
	static final BackupSetEvent getEvent(BackupSetProcessor processor)
	{
		return processor.event;
	}
	
	static final ObcRes getResource(BackupSetProcessor processor)
	{
		return processor.resource;
	}
}
