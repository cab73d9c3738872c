package com.ixdaria.backup;

import java.io.File;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the "lfs" element of a log state file back into its LogState, attribute by attribute as
 * LogState writes them; flags are "Y"/"N" and an attribute that is missing leaves its value as it is.
 */
class LogStateHandler extends DefaultHandler
{
	private final LogState state;

	LogStateHandler(LogState state, Object ignored)
	{
		this.state = state;
	}

	public final void startElement(String uri, String localName, String qName, Attributes attributes)
	{
		if (!"lfs".equals(qName) && !"lfs".equals(localName))
		{
			return;
		}
		String value = attributes.getValue("log-dir");
		if (value != null) state.setLogDir(new File(value));
		value = attributes.getValue("archive-dir");
		if (value != null) state.setArchiveDir(new File(value));
		value = attributes.getValue("log-seq");
		if (value != null) LogState.setLogSeq(state, Long.parseLong(value));
		value = attributes.getValue("log-file-seq");
		if (value != null) state.setLogFileSeq(Short.parseShort(value));
		value = attributes.getValue("sync-log-file-seq");
		if (value != null) state.setSyncLogFileSeq(Short.parseShort(value));
		value = attributes.getValue("sync-log-seq");
		if (value != null) state.setSyncLogSeq(Long.parseLong(value));
		value = attributes.getValue("clean-shutdown");
		if (value != null) state.setCleanShutdown("Y".equals(value));
		value = attributes.getValue("syncing");
		if (value != null) state.setSyncing("Y".equals(value));
		value = attributes.getValue("logging");
		if (value != null) state.setLogging("Y".equals(value));
	}
}
