/*
 * Extracts a tar stream into a destination directory one entry at a time, either on the calling
 * thread or on the thread made by createThread. Each file is written to a temporary file in its
 * target folder and renamed to the real name only after its entry has been read to the end, so a
 * failed or interrupted entry leaves no partial file under the real name. The outcome and any
 * error go into an ExecutionResult, read through getResult. A system property turns on timing
 * output and perf logs, whose counters are shared with helper threads.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.tools.tar.TarEntry;
import org.apache.tools.tar.TarInputStream;

public class UntarWorker
{
	private static final String debugProperty = System.getProperty( "com.ixdaria.obc.core.rset.file.UntarOnTheFly.debug" );
	/**
	 * Read once at class load; only the value "true", in any letter case, enables debug.
	 */
	private static final boolean debug = "true".equalsIgnoreCase( debugProperty );
	protected static final ObcRes res = ObcConfig.getRes();
	protected final String interruptedMessage = res.getMessage( "USER_INTERRUPTED" );
	/**
	 * Checked before each buffered read of a file entry; nothing in this class sets it to true.
	 */
	boolean interrupted = false;
	private PauseGate throttle = new PauseGate();

	private TarInputStream tarInput;

	private int bufferSize;

	private File destDir;

	private String tmpName;

	private FileSizeStats progress;

	private JobListener options;

	private ExecutionResult result;

	/**
	 * Totals are counted only in debug mode, for the perf logger threads.
	 */
	long readBytes = 0;
	long writtenBytes = 0;

	SimpleDateFormat timeFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss:SSS" );

	OutputStreamWriter readLog = null;
	OutputStreamWriter writeLog = null;

	UntarWorker ( InputStream in, int bufferSize, File destDir, String tmpName, FileSizeStats progress, JobListener options )
	{
		tarInput = new TarInputStream( in, bufferSize );
		this.bufferSize = bufferSize;
		this.destDir = destDir;
		this.tmpName = tmpName;
		this.progress = progress;
		this.options = options;
	}

	public final Thread createThread()
	{
		return new Thread( new BackgroundRunner( this ) );
	}

	/**
	 * If either log cannot be opened, the JVM exits with status -31.
	 */
	private final void openPerfLogs()
	{
		if ( !debug )
		{
			return;
		}
		try
		{
			readLog = new OutputStreamWriter( new BufferedOutputStream(
				new FileOutputStream( "c:\\untar_perf_read.log" ), 2 * 1024 * 1024 ) );
			writeLog = new OutputStreamWriter( new BufferedOutputStream(
				new FileOutputStream( "c:\\untar_perf_write.log" ), 2 * 1024 * 1024 ) );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
			System.exit( -31 );
		}
	}

	public final void untar()
	{
		result = new ExecutionResult();
		Calendar start = null;
		byte[] buffer = new byte[bufferSize];
		ReadPerfLogger readPerfLogger = new ReadPerfLogger( this );
		PeriodicFlusher periodicFlusher = new PeriodicFlusher( this );
		if ( debug )
		{
			openPerfLogs();
			Thread t1 = new Thread( readPerfLogger );
			Thread t2 = new Thread( periodicFlusher );
			t1.start();
			t2.start();
		}
		try
		{
			TarEntry tarEntry;
			while ( ( tarEntry = tarInput.getNextEntry() ) != null )
			{
				// Incremented once per entry, directories included.
				result.duration += 1;
				File entryFile = new File( destDir, tarEntry.getName() );
				// Canonical paths stop entries that climb out of destDir. For example, destDir
				// /data/out with entry "../x" resolves to /data/x, which lacks the prefix
				// /data/out/, so extraction ends with an IOException.
				if ( !isWithin( destDir, entryFile ) )
				{
					throw new IOException( "Entry is outside of the destination directory: " + tarEntry.getName() );
				}

				if ( debug )
				{
					System.out.println( "untaring:" + entryFile.getAbsolutePath() );
				}

				if ( tarEntry.isDirectory() )
				{
					entryFile.mkdirs();
				}
				else
				{
					File parentDir = entryFile.getParentFile();
					if ( !parentDir.exists() )
					{
						parentDir.mkdirs();
					}
					// Every file in one folder uses the same temporary name, which works because
					// entries are handled strictly one after another.
					File outputFile = new File( entryFile.getParentFile(), tmpName );
					if ( debug )
					{
						System.out.println( "write tmp file:" + outputFile.getAbsolutePath() );
					}
					OutputStream output = new PreallocatedFileOutputStream( outputFile.getAbsolutePath() );
					int retry = 0;
					boolean success = false;

					// Each pass copies one buffer; a read of -1 marks the entry's end and sets
					// success.
					while ( true )
					{
						if ( interrupted )
						{
							// The temporary file is closed and removed, and the ObcException ends
							// the whole run through the outer catch.
							output.close();
							if ( FileUtil.exists( outputFile ) )
							{
								FileUtil.delete( outputFile );
							}
							throw new ObcException( interruptedMessage );
						}

						try
						{
							if ( debug )
							{
								start = Calendar.getInstance();
							}
							if ( debug )
							{
								System.out.print( "R\t" + timeFormat.format( start.getTime() ) );
							}
							int n = tarInput.read( buffer, 0, bufferSize );
							if ( debug )
							{
								readBytes += n;
							}
							if ( debug )
							{
								start = Calendar.getInstance();
							}
							if ( debug )
							{
								System.out.println( "\t" + timeFormat.format( start.getTime() ) + "\t" + n );
							}

							if ( n != -1 )
							{
								if ( debug )
								{
									start = Calendar.getInstance();
								}
								if ( debug )
								{
									System.out.print( "W\t" + timeFormat.format( start.getTime() ) );
								}
								output.write( buffer, 0, n );
								if ( debug )
								{
									writtenBytes += n;
								}
								if ( debug )
								{
									start = Calendar.getInstance();
								}
								if ( debug )
								{
									System.out.println( "\t" + timeFormat.format( start.getTime() ) + "\t" + n );
								}
								if ( progress != null )
								{
									// Feeds the tracker its own current size, timestamp and count
									// again after each chunk.
									long size = progress.getSizeBytes();
									long mtime = progress.getTimestamp();
									progress.handle( mtime, size );
									int count = progress.getFileCount();
									progress.handle( count );
								}
								continue;
							}
							success = true;
						}
						catch ( Exception e )
						{
							if ( debug )
							{
								System.out.println( "Exception1791:" + e.getMessage() );
							}
							// A failing read or write is retried up to 101 times, waiting on
							// throttle.await(500) between tries, before the error is recorded and
							// the entry is given up.
							if ( retry <= 100 )
							{
								retry++;
								throttle.await( 500 );
								continue;
							}
							result.error = e;
						}
						output.close();
						// Once any entry fails, success stays false for the rest of the run.
						result.success &= success;
						if ( success )
						{
							// Any old file must be removed before the rename; the entry's tar
							// modification time is then applied.
							if ( FileUtil.exists( entryFile ) )
							{
								FileUtil.delete( entryFile );
							}
							FileUtil.rename( outputFile, entryFile );
							FileUtil.setLastModified( entryFile, tarEntry.getModTime().getTime() );
						}
						else
						{
							FileUtil.delete( outputFile );
						}
						break;
					}
					// Reaching a restore temporary file ends extraction early and leaves later
					// entries unread; the finally block still closes the stream.
					if ( entryFile.getName().equals( "_restoreFull.tmp" ) || entryFile.getName().startsWith( "_restoreDelta" ) )
					{
						return;
					}
				}
			}
		}
		catch ( Exception e )
		{
			result.error = e;
		}
		finally
		{
			if ( debug )
			{
				readPerfLogger.shutdown();
			}
			if ( debug )
			{
				periodicFlusher.stop();
			}
			try
			{
				tarInput.close();
			}
			catch ( IOException ignored )
			{}
		}
	}

	public final ExecutionResult getResult()
	{
		return result;
	}

	/**
	 * Counts the base directory itself as inside. The appended separator keeps a sibling such as
	 * /data/outside from matching the base /data/out.
	 */
	private static boolean isWithin( File baseDir, File file ) throws IOException
	{
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		if ( filePath.equals( basePath ) )
		{
			return true;
		}
		String prefix = basePath.endsWith( File.separator ) ? basePath : basePath + File.separator;
		return filePath.startsWith( prefix );
	}

	final static boolean isDebug()
	{
		return debug;
	}
}
