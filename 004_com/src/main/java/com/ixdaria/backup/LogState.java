/*
 * Holds the persistent state of the log: sequence counters, sync and logging flags, a
 * clean-shutdown marker and its directories. The constructor loads the state from an XML file
 * through LogStateHandler, which fills this object, and save writes it back as attributes of a
 * single element. Saving writes a temporary file first, rotates the existing file, then renames
 * the temporary file into place.
 */
package com.ixdaria.backup;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

class LogState implements LogStateStore {

	private File logFile;

	private File logDir;

	private File syncDir;

	private File archiveDir;

	/**
	 * Next value given out by nextLogSeq; saved as log-seq.
	 */
	private long logSeq;

	private short logFileSeq;

	private short syncLogFileSeq;

	private long syncLogSeq;

	private boolean cleanShutdown;

	private boolean syncing;

	private boolean logging;

	private long checkpointSeq;

	private BlockFileRegistry blockFileRegistry;

	public LogState(File logFile, BlockFileRegistry blockFileRegistry, File logDir)
		throws IndexWriteException
	{
		this.logFile = logFile;
		this.blockFileRegistry = blockFileRegistry;
		this.checkpointSeq = 0;
		// Load runs before the directory argument is applied, so a non-null logDir replaces any
		// directory set during loading and derives archiveDir inside it, e.g. /var/logs gives
		// /var/logs/archive; a null argument keeps what load set.
		this.load();

		if (logDir != null) {
			this.logDir = logDir;
			this.archiveDir = new File(this.logDir, "archive");
		}
	}

	private final void load() throws IndexWriteException {
		try {
			// A missing state file fails here, and the IOException is turned into an
			// IndexWriteException.
			FileInputStream in = new FileInputStream(logFile);
			try {
				// Read as UTF-8, the same encoding save writes.
				InputSource src = new InputSource(new InputStreamReader(in, "UTF8"));
				DefaultHandler handler = new LogStateHandler(this, null);
				SAXParserFactory factory = SAXParserFactory.newInstance();
				// the state file never needs external entities
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				SAXParser parser = factory.newSAXParser();
				parser.parse(src, handler);
			} finally {
				// Closed in finally, so the stream is released even when parsing fails.
				in.close();
			}
		} catch (ParserConfigurationException x) {
			// All three failure kinds become an IndexWriteException that keeps only the message.
			throw new IndexWriteException(x.getMessage());
		} catch (SAXException x) {
			throw new IndexWriteException(x.getMessage());
		} catch (IOException x) {
			throw new IndexWriteException(x.getMessage());
		}
	}

	public final void save() throws IOException {
		// Parent directories are created only when the state file does not exist yet.
		if (!logFile.exists()) {
			File dir = logFile.getParentFile();
			if (dir != null) dir.mkdirs();
		}

		// The whole state is written to a ".tmp" sibling and the writer closed before the live
		// file is touched, so an exception while writing leaves the existing file as it was.
		File tmpFile = new File(logFile.getPath() + ".tmp");
		FileOutputStream fos = new FileOutputStream(tmpFile.getPath(), false);
		Writer w = new BufferedWriter(new OutputStreamWriter(fos, "UTF8"));
		try {
			this.writeXml(w);
		} finally {
			w.close();
		}

		FileUtil.rotateFiles(logFile, 10);
		// A failed rename throws an IOException naming both paths.
		if (!tmpFile.renameTo(logFile)) {
			throw new IOException("Could not rename " + tmpFile.getPath() + " to " + logFile.getPath());
		}
	}

	public final File getLogDir() {
		return logDir;
	}

	public final void setLogDir(File logDir) {
		this.logDir = logDir;
	}

	public final File getSyncDir() {
		if (syncDir == null) {
			// Derived lazily as a "sync" sibling of the log directory, e.g. /data/logs gives
			// /data/sync, and cached until setSyncDir replaces it; logDir must be set by then.
			syncDir = new File(logDir.getParentFile(), "sync");
		}
		return syncDir;
	}

	public final void setSyncDir(File syncDir) {
		this.syncDir = syncDir;
	}

	public final void setArchiveDir(File archiveDir) {
		this.archiveDir = archiveDir;
	}

	public final synchronized long nextLogSeq() {
		// The mask clears the sign bit, so the counter never returns a negative value: at
		// Long.MAX_VALUE it returns that value, the field wraps to Long.MIN_VALUE, and the next
		// call returns 0.
		return logSeq++ & Long.MAX_VALUE;
	}

	public final synchronized short getLogFileSeq() {
		return logFileSeq;
	}

	public final synchronized void setLogFileSeq(short startLogFileSeq) {
		this.logFileSeq = startLogFileSeq;
	}

	public final synchronized short getSyncLogFileSeq() {
		return syncLogFileSeq;
	}

	public final synchronized void setSyncLogFileSeq(short syncLogFileSeq) {
		this.syncLogFileSeq = syncLogFileSeq;
	}

	public final void setSyncLogSeq(long syncLogSeq) {
		this.syncLogSeq = syncLogSeq;
	}

	public final boolean isCleanShutdown() {
		return cleanShutdown;
	}

	public final void setCleanShutdown(boolean cleanShutdown) {
		this.cleanShutdown = cleanShutdown;
	}

	public final synchronized boolean isSyncing() {
		return syncing;
	}

	public final synchronized void setSyncing(boolean syncing) {
		this.syncing = syncing;
	}

	public final synchronized boolean isLogging() {
		return logging;
	}

	public final synchronized void setLogging(boolean logging) {
		this.logging = logging;
	}

	public final void setCheckpointSeq(long checkpointSeq) {
		this.checkpointSeq = checkpointSeq;
	}

	// Default accessor method for the state file handler

	static final void setLogSeq(LogState state, long logSeq) {
		state.logSeq = logSeq;
	}

	/**
	 * Serialises the state as attributes of one empty lfs element through a SAX transformer, with
	 * booleans written as "Y" or "N".
	 */
	private final void writeXml(Writer w) throws IndexWriteException {
		try {
			Result result = new StreamResult(w);

			SAXTransformerFactory factory =
				(SAXTransformerFactory)SAXTransformerFactory.newInstance();
			TransformerHandler hd = factory.newTransformerHandler();
			Transformer serializer = hd.getTransformer();
			// Matches the UTF8 writer save passes in, so the declared and actual encodings agree.
			serializer.setOutputProperty("encoding", "UTF8");
			hd.setResult(result);

			hd.startDocument();
			AttributesImpl a = new AttributesImpl();

			a.addAttribute("", "", "log-dir", "CDATA", logDir.getPath());
			a.addAttribute("", "", "archive-dir", "CDATA", archiveDir.getPath());
			a.addAttribute("", "", "log-seq", "CDATA", Long.toString(logSeq));

			a.addAttribute("", "", "log-file-seq", "CDATA", Short.toString(logFileSeq));
			a.addAttribute("", "", "sync-log-file-seq", "CDATA", Short.toString(syncLogFileSeq));
			a.addAttribute("", "", "sync-log-seq", "CDATA", Long.toString(syncLogSeq));

			a.addAttribute("", "", "clean-shutdown", "CDATA", cleanShutdown ? "Y" : "N");

			a.addAttribute("", "", "syncing", "CDATA", syncing ? "Y" : "N");
			a.addAttribute("", "", "logging", "CDATA", logging ? "Y" : "N");

			hd.startElement("", "", "lfs", a);
			hd.endElement("", "", "lfs");
			hd.endDocument();
		} catch (TransformerConfigurationException x) {
			throw new IndexWriteException(x.getMessage());
		} catch (SAXException x) {
			throw new IndexWriteException(x.getMessage());
		}
	}
}
