/*
 * Runs a server-side file search over HTTP for one JobInfo. startSearch posts the criteria and
 * keeps the session id from the reply, and getName2, the body of run, then polls the refresh
 * endpoint every five seconds. Each reply is parsed from XML into FileEntry objects, filtered by
 * the JobInfo, and passed to the listener as one batch. Polling ends when stop is called or a
 * reply reports FINISHED_SEARCHING, and the listener then gets onFileDeleted with an empty string.
 */
package com.ixdaria.encryptedio;

import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.obc.core.BackupContext;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

public class SearchFileListCmd extends ServerRequest implements Runnable
{
	/**
	 * Login name and password from the client credentials, captured once at construction and sent
	 * with every request.
	 */
	private String loginName2;

	private String password;

	/**
	 * Set by parseSessionReply and sent as a JSESSIONID header on refresh and stop requests; it
	 * stays null until a search has started.
	 */
	private String sessionId;

	protected JobInfo searchParams;

	protected EventDispatcher listener;

	/**
	 * Set by stop, by a final search reply, or reset at the start of getName2. It ends both the
	 * polling loop and the parsing of a reply.
	 */
	protected boolean stopRequested = false;

	/**
	 * Created only after the search has started, so a stop before that point has nothing to wake.
	 */
	protected SignalGate sleeper;

	public SearchFileListCmd(BackupContext context, JobInfo searchParams, EventDispatcher listener)
	{
		super(context);

		ClientCredentials cc = context.getClientCredentials();

		this.loginName2 = cc.getLoginName();
		this.password = cc.getPassword();

		this.searchParams = searchParams;
		this.listener = listener;
	}
	/**
	 * If startSearch fails or throws, no polling happens. When it throws, the listener still gets
	 * its end call with an empty string.
	 */
	public void getName2()
	{
		stopRequested = false;
		try
		{
			if (startSearch(searchParams))
			{
				sleeper = new SignalGate();
				// This first wait gives the server time before the first refresh; a signal from
				// stop ends it early.
				sleeper.awaitSignal(5000);
				ArrayList arrayList = new ArrayList();

				while (!stopRequested)
				{
					// The same list is reused for each batch, so the listener must copy the
					// contents it needs before the next poll clears them.
					arrayList.clear();
					try
					{
						// A failed refresh is printed but does not end the loop; the listener
						// still gets the batch, which may be empty or partly filled.
						refreshList(arrayList);
					}
					catch (Exception ex2)
					{
						ex2.printStackTrace();
					}
					listener.onFileFailed(arrayList);
					sleeper.awaitSignal(5000);
				}
				listener.onFileDeleted("");
			}
		}
		catch (Exception ex)
		{
			System.out.println(ex.getMessage());
			listener.onFileDeleted("");
		}
	}

	public String getStubURI()
	{
		return null;
	}

	public void run()
	{
		getName2();
	}

	public void stop() throws IOException
	{
		// The flag is set before the signal, so a wakened getName2 sees the stop at once; the
		// server is then told to end the session.
		stopRequested = true;
		if (sleeper != null)
		{
			sleeper.signal();
		}
		currentTimestamp();
	}

	/**
	 * Sends the session header when one is known, and fills arrayList with the entries parsed from
	 * the reply.
	 */
	protected void refreshList(ArrayList arrayList) throws IOException
	{
		String s = new StringBuffer().append(BackupContext.getInstance().getUrl()).append("RefreshSearchFileList.do").toString();
		HashMap parms = new HashMap();
		Hashtable headers = new Hashtable();
		if (sessionId != null)
		{
			headers.put("JSESSIONID", sessionId);
		}
		parms.put("LOGIN_NAME", loginName2);
		parms.put("PASSWORD", password);

		InputStream is = doPost(s, parms, headers);
		try
		{
			is = new ChecksumInputStream(is);
			parseResults(is, arrayList);
		}
		finally
		{
			is.close();
		}
	}

	/**
	 * All search criteria are sent as form fields. A true return means the reply carried a session
	 * id.
	 */
	protected boolean startSearch(JobInfo jobinfo) throws BackupException, IOException
	{
		String s = new StringBuffer().append(BackupContext.getInstance().getUrl()).append("GetSearchFileList.do").toString();
		HashMap parms = new HashMap();
		parms.put("LOGIN_NAME", loginName2);
		parms.put("PASSWORD", password);
		parms.put("BACKUP_SET", jobinfo.getBackupSet());
		parms.put("BACKUP_JOB", jobinfo.getBackupJob());
		parms.put("VIEW", new Integer(jobinfo.getView()));
		parms.put("PARENT_FULL_PATH", jobinfo.getParentFullPath());
		parms.put("PATTERN", jobinfo.getPattern());
		parms.put("TYPE", jobinfo.getType());
		parms.put("TARGET", jobinfo.getTarget());
		InputStream is = doPost(s, parms);
		try
		{
			is = new ChecksumInputStream(is);
			return parseSessionReply(is);
		}
		finally
		{
			is.close();
		}
	}

	/**
	 * Returns true only when the reply's first line is exactly the OK reply; any other line is
	 * printed and false is returned.
	 */
	protected boolean currentTimestamp() throws IOException
	{
		String s = new StringBuffer().append(BackupContext.getInstance().getUrl()).append("StopSearchFileList.do").toString();
		HashMap parms = new HashMap();
		Hashtable headers = new Hashtable();
		if (sessionId != null)
		{
			headers.put("JSESSIONID", sessionId);
		}
		parms.put("LOGIN_NAME", loginName2);
		parms.put("PASSWORD", password);

		InputStream is = doPost(s, parms, headers);
		try
		{
			is = new ChecksumInputStream(is);
			BufferedReader br = new BufferedReader(new InputStreamReader(is));
			try
			{
				String line = br.readLine();
				if ("<Reply><OK/></Reply>".equals(line))
				{
					return true;
				}
				System.out.println(line);
				return false;
			}
			finally
			{
				br.close();
			}
		}
		finally
		{
			is.close();
		}
	}

	private void addItem(Collection c, XmlElement xmlelement) throws IOException
	{
		String tag = xmlelement.getTag();
		// Only F and D elements are accepted; any other tag aborts the whole batch with an
		// IOException.
		if (!"F".equals(tag) && !"D".equals(tag))
		{
			throw new IOException(new StringBuffer().append("[SearchListCmd.add] Tag='").append(tag).append("' encountered.").toString());
		}
		final boolean encrypt = "Y".equals(xmlelement.getField("ENCRYPT"));	//convert base 64 to original type
		final String enckey = xmlelement.getField("E");
		String jobName = xmlelement.getField("J");
		final boolean duplicate = "Y".equals(xmlelement.getField("D"));

		String dir, type, cryptType, mdb;
		long size;

		dir = xmlelement.getField("N");
		String fullpath = xmlelement.getField("FPMIT");

		String embeddingType = xmlelement.getField("ETYPE");
		String aoSizeStr = xmlelement.getField("AOSIZE");
		// Each numeric field is parsed only when present and non-empty, and defaults to 0; text
		// that is not a number throws NumberFormatException.
		long aoSize = (aoSizeStr != null && ! "".equals(aoSizeStr)) ? Long.parseLong(aoSizeStr) : 0L;
		// When DJOB is absent, the directory job name falls back to the entry's own job name from
		// J.
		String directoryJobName = (xmlelement.getField("DJOB") == null)? jobName : xmlelement.getField("DJOB");
		String sizeStr = xmlelement.getField("S");
		size = (sizeStr != null && !"".equals(sizeStr)) ? Long.parseLong(sizeStr) : 0L;
		type = xmlelement.getField("T");
		cryptType = xmlelement.getField("C");
		mdb = xmlelement.getField("Y");
		String deltaSizeStr = xmlelement.getField("O");
		long deltaSize = (deltaSizeStr != null && !"".equals(deltaSizeStr)) ? Long.parseLong(deltaSizeStr) : 0L;
		long rsd = deltaSize;
		String backupFlag = xmlelement.getField("B");
		String fullCryptType = xmlelement.getField("R");
		String fullBackupFileSizeStr = xmlelement.getField("Z");
		long fullBackupFileSize = (fullBackupFileSizeStr != null && !"".equals(fullBackupFileSizeStr)) ? Long.parseLong(fullBackupFileSizeStr) : 0L;
		String fullType = xmlelement.getField("FT");
		String mailMessageID = xmlelement.getField("MID");
		String mailFrom = xmlelement.getField("MFROM");
		String mailTo = xmlelement.getField("MTO");
		String mailSubj = xmlelement.getField("MSUB");
		String mailRDate = xmlelement.getField("MRDATE");
		String mailSDate = xmlelement.getField("MSDATE");
		final boolean emsub = "Y".equals(xmlelement.getField("EMSUB"));
		final boolean emto = "Y".equals(xmlelement.getField("EMTO"));
		final boolean emfrom = "Y".equals(xmlelement.getField("EMFROM"));
		// Each Y flag marks its matching field as Base64-encoded UTF-8, which is decoded here
		// before the entry is built.
		if (encrypt)
		{
			dir = new String(Base64Codec.decode(dir), "UTF8");
		}
		if (emfrom)
		{
			mailFrom = new String(Base64Codec.decode(mailFrom), "UTF8");
		}
		if (emto)
		{
			mailTo = new String(Base64Codec.decode(mailTo), "UTF8");
		}
		if (emsub)
		{
			mailSubj = new String(Base64Codec.decode(mailSubj), "UTF8");
		}
		// EDN is always decoded, and a missing EDN is decoded from an empty string.
		String edn = (xmlelement.getField("EDN") == null)? "" : xmlelement.getField("EDN");
		edn = new String(Base64Codec.decode(edn), "UTF8");
		FileEntry fileentry = new FileEntry(null, mdb, directoryJobName, dir, type, 0L, cryptType, true, "", size,
				rsd, jobName, 0, 0, backupFlag, mailMessageID,
				mailFrom, mailTo, mailSubj, mailRDate, mailSDate, fullpath, embeddingType, Long.toString(aoSize),
				"", System.currentTimeMillis(), 0L, -1L, false, -1L, edn);
		fileentry.setFullBackupFileSize(fullBackupFileSize);
		fileentry.setFullCrypto(fullCryptType);
		fileentry.setFullType(fullType);
		// A D flag of Y marks the entry as not the latest.
		fileentry.setLatest(!duplicate);
		// Entries that do not match searchParams are dropped, though they still count toward the
		// limit in parseResults.
		if (searchParams.matches(fileentry))
		{
			c.add(fileentry);
		}
	}

	private void parseResults(InputStream is, ArrayList arraylist)
	{
		try
		{
			XmlParser xmlparser = new XmlParser();
			// The reply's root must hold an S element; its first child is the status, and each
			// later child is one result.
			XmlElement xmlelement = (XmlElement) xmlparser.parse(is).getChildren().nextElement();
			xmlparser.checkTag(xmlelement, "S");
			Enumeration enumeration = xmlelement.getChildren();
			int i = 0;
			// A limit of -1 means no limit. For example, with limit 2, the loop stops after two
			// result elements have been processed, whether or not they matched.
			int limit = searchParams.getLimit();
			XmlElement xmlelement1 = (XmlElement) enumeration.nextElement();
			String statusInfo = xmlparser.getChildText(xmlelement1, "STATUS");
			// A missing or empty STATUS counts as still searching.
			if ("".equals(statusInfo) || statusInfo == null)
			{
				statusInfo = "SEARCHING";
			}
			final boolean searchEnd = "FINISHED_SEARCHING".equals(statusInfo);
			while (enumeration.hasMoreElements())
			{
				if (stopRequested)
				{
					return;
				}
				else if (limit != -1 && i >= limit)
				{
					// limit reached, ignore the remaining entries
					break;
				}
				else
				{
					xmlelement1 = (XmlElement) enumeration.nextElement();
					String error = xmlparser.getChildText(xmlelement1, "ERROR");
					// An ERROR child aborts the batch with its text as the message, which
					// sneakyThrow passes up to refreshList's caller.
					if (!"".equals(error) && error != null)
					{
						throw new Exception(error);
					}
					else
					{
						if (arraylist.indexOf(xmlelement1) == 0)
						{
							continue;
						}
						addItem(arraylist, xmlelement1);
						i++;
					}
				}
			}
			if (searchEnd)
			{
				// After a finished reply, this batch is still delivered; then the polling loop in
				// getName2 ends.
				stopRequested = true;
			}
		}
		catch (Throwable t)
		{
			// Any checked exception, such as the IOException from addItem, leaves without a throws
			// clause.
			throw sneakyThrow(t);
		}
	}

	private boolean parseSessionReply(InputStream is) throws BackupException
	{
		XmlParser xmlparser = new XmlParser();
		XmlElement xmlelement = (XmlElement) xmlparser.parse(is).getChildren().nextElement();
		xmlparser.checkTag(xmlelement, "REPLY");
		Enumeration enumeration = xmlelement.getChildren();
		// The first child that has no ERROR text but does have a SESSION_ID supplies the session;
		// if none does, the method returns false.
		while (enumeration.hasMoreElements())
		{
			XmlElement xmlelement1 = (XmlElement) enumeration.nextElement();
			String s = xmlparser.getChildText(xmlelement1, "ERROR");
			if ("".equals(s) || s == null)
			{
				s = xmlparser.getChildText(xmlelement1, "SESSION_ID");
				if (s != null && !"".equals(s))
				{
					sessionId = s;
					return true;
				}
			}
		}
		return false;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
