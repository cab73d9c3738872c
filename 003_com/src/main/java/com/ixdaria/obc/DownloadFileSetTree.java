/*
 * Loads the list of files to download from an XML description into a keyed index file. parse
 * decodes the stream as UTF-8, reads it with a SAX parser, and hands this tree to a
 * FileSetXmlHandler as the handler's owner and target. Entries can also be added directly under
 * the set id, and each one adds its byte count to a static total that all instances share until
 * resetTotalBytes clears it. Static accessors give package code the filter, base path, index file
 * and progress listener. Debug output goes to a rotating log that is started when first needed and
 * closed after a successful parse.
 */
package com.ixdaria.obc;

import com.ixdaria.obc.core.ObcRes;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Collection;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DownloadFileSetTree implements FileListNode
{
	private static final ObcRes resources = BackupContext.getResources();
	/**
	 * Read once when the class loads, and only the value true, in any letter case, turns on debug
	 * logging.
	 */
	public static boolean restoreTreeDebug =
		"true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.RestoreFileTree"));
	private static RotatingLogWriter debugLogger = null;

	private SftIndexFile fileSet;
	private String setId;
	private String lastXmlDir;
	private String lastXmlFile;
	private RestoreConfig progressListener;
	/**
	 * Static, so addEntry on any instance adds to this single counter and getTotalBytes returns
	 * the sum for every tree.
	 */
	private static long totalBytes;

	FileSetXmlHandler handler = null;
	private CopyConfig filter;
	private String interruptMessage = BackupContext.getResources().getMessage("USER_INTERRUPTED");
	private String basePath = "";

	public DownloadFileSetTree(SftIndexFile fileSet, String setId, RestoreConfig progressListener, CopyConfig filter, String basePath)
	{
		this.fileSet = fileSet;
		this.setId = setId;
		this.progressListener = progressListener;
		this.filter = filter;
		this.basePath = basePath;
	}

	/**
	 * This constructor leaves progressListener null, so getProgressListener returns null for trees
	 * made this way.
	 */
	public DownloadFileSetTree(SftIndexFile fileSet, String setId, CopyConfig filter, String basePath)
	{
		this.fileSet = fileSet;
		this.setId = setId;
		this.filter = filter;
		this.basePath = basePath;
	}

	public static final SftIndexFile createFileSet(File tmpDir, BackupSetRecord content)
		throws BackupException
	{
		return new SftIndexFile(tmpDir, "DownloadSetTree", content, 15);
	}

	public final SftIndexFile getDirectory()
	{
		return fileSet;
	}

	public final String getName3()
	{
		return setId;
	}

	public final void addEntry(BackupSetRecord entry)
		throws IOException
	{
		fileSet.putEntry(setId, entry);
		totalBytes += entry.getTotalBytes();
	}

	public final Collection listChildren()
		throws IOException
	{
		return fileSet.findByKey(setId);
	}

	public final void removeChild(FileListNode child)
	{
		// unsupported method, no-op
	}

	public final void addFile(BackupFile file)
	{
		// unsupported method, no-op
	}

	public final void addChild(FileListNode child)
	{
		// unsupported method, no-op
	}

	public final long getTotalBytes()
	{
		return totalBytes;
	}

	public static final void resetTotalBytes()
	{
		totalBytes = 0;
	}

	public final synchronized void lockFileSet()
		throws IOException
	{
		fileSet.lock();
	}

	public final synchronized void unlockFileSet()
		throws IOException
	{
		fileSet.unlock();
	}

	/**
	 * Parse the information (from input stream) about the files to download into memory
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws ParserConfigurationException
	 * @throws SAXException
	 */
	public final void parse(InputStream in)
		throws IOException, InterruptedException, ParserConfigurationException, SAXException
	{
		if(!fileSet.isEmpty())
			fileSet.open();

		try
		{
			// The stop request is checked both before and after parser setup, so a cancel throws
			// InterruptedException with the localized interrupt message before any XML is read.
			if(RestoreJob.isStopRequested())
				throw new InterruptedException(interruptMessage);

			// The reader fixes the decoding to UTF-8, so any encoding named in the XML declaration
			// does not change how the bytes are read.
			BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF8"));
			InputSource source = new InputSource(br);
			handler = new FileSetXmlHandler(this, this);

			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setValidating(false);

			try
			{
				// The secure processing feature is found by reflection. The field is static, so
				// the object passed to get is ignored, and any failure leaves the factory without
				// that feature and parsing continues.
				Class	 xmlConstants = Class.forName("javax.xml.XMLConstants");
				if(xmlConstants != null)
				{
					Field secureProcessingFeature = xmlConstants.getField("FEATURE_SECURE_PROCESSING");
					Object obj = new String();
					factory.setFeature((String) secureProcessingFeature.get(obj), true);
				}
			}
			catch(Exception ex)	{}

			// external entities are never resolved
			try
			{
				// All three features share one try block, so if the parser rejects one of them,
				// the rest of the block is skipped and the exception is ignored.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			catch(Exception ex)	{}

			SAXParser parser = factory.newSAXParser();

			if(RestoreJob.isStopRequested())
				throw new InterruptedException(interruptMessage);

			parser.parse(source, handler);

			// The index is flushed and the debug log closed only after a successful parse, and
			// neither step runs when a SAXException is thrown.
			fileSet.flush();
			closeLog();
		}
		catch(SAXException se)
		{
			// Only the message of a SAX error is carried into the new exception. The last XML
			// directory and file are added only when no stop was requested, and IOException and
			// InterruptedException pass through unchanged.
			String emsg = se.getMessage();
			if(!RestoreJob.isStopRequested())
			{
				emsg += new StringBuffer(" LastXMLDir='").append(StringUtil.encodePath(lastXmlDir)).append("'").
							append(" LastXMLFile='").append(StringUtil.encodePath(lastXmlFile)).append("'").toString();
			}

			throw new SAXException(emsg);
		}
	}

	public final Iterator iterateChildren()
	{
		return fileSet.keyIterator(setId);
	}

	public final int getEntryCount()
	{
		return fileSet.countEntries();
	}

	public final boolean isLoaded()
	{
		return fileSet.isEmpty();
	}

	/**
	 * The tree acts as a root node with no path, name, size or time of its own, so these methods
	 * return empty or zero values.
	 */
	public final String getPath()
	{
		return "";
	}

	public final String getDisplayName()
	{
		return "";
	}

	public final void setDisplayName(String newName)
	{
		// not used;
	}

	public final long getSize()
	{
		return 0L;
	}

	public final long getModifiedTime()
	{
		return 0L;
	}

	public final void logDebug(String content)
	{
		if(restoreTreeDebug)
		{
			if(debugLogger == null)
			{
				// The logger is created on the first debug write and runs on its own thread.
				// Because it is static, every instance writes to the same file until closeLog
				// stops and clears it.
				debugLogger = new RotatingLogWriter(
					new File(".\\DownloadFileSetTree.log"), 256 * 1024L, 10, 5000L);
				(new Thread(debugLogger, "[Thread][Logger]")).start();
			}
			debugLogger.log(content);
		}
	}

	public final void closeLog()
	{
		if(debugLogger != null)
		{
			// The static logger is stopped and cleared, so a later write creates a new one.
			debugLogger.stop();
			debugLogger = null;
		}
	}

	// accessors for the XML handler

	static final String getInterruptMessage(DownloadFileSetTree tree)
	{
		return tree.interruptMessage;
	}

	static final CopyConfig getFilter(DownloadFileSetTree tree)
	{
		return tree.filter;
	}

	static final String getBasePath(DownloadFileSetTree tree)
	{
		return tree.basePath;
	}

	static final SftIndexFile getFileSet(DownloadFileSetTree tree)
	{
		return tree.fileSet;
	}

	static final RestoreConfig getProgressListener(DownloadFileSetTree tree)
	{
		return tree.progressListener;
	}

	static final ObcRes getResources()
	{
		return resources;
	}
}
