package com.ixdaria.obc;

import com.ixdaria.encryptedio.Base64Codec;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Implements a long-running task that starts a file search on the server and then periodically polls for the results,
 * passing them to a listener.
 */
public class SearchFileListTask extends AdTask implements Runnable
{

  // ===============================================================================================
  // = Private Static Fields =======================================================================
  // ===============================================================================================
  private static final Comparator resultOrder = new BackupSetComparator();     // Sort order of the search results

  // == Fields ===========================================================================================

  private String      loginName;      // the login name
  /**
   * The credentials are copied once at construction. Every later start, refresh and stop request
   * sends these copies.
   */
  private String      password;       // the password
  private BackupInfo  searchRequest;  // the search request
  /**
   * Set by parseStartReply. It is then sent as the JSESSIONID cookie so that refresh and stop
   * reach the same server-side search.
   */
  private String      sessionId;      // the session id returned by the server
  /**
   * Set by cancelSearch, by an accepted stop reply, or by a refresh reply that reports
   * FINISHED_SEARCHING. It ends the polling loop.
   */
  private boolean     stopped = false;  // set to true when the search is stopped or finished
  private RestoreConfig    listener;       // A listener to update with the results
  private TimedLatch  waiter;         // Waits between refresh cycles

  // == Lifecycle ========================================================================================

	/**
	 * Constructor.
	 *
	 * @param ctx BackupContext
	 * @param searchRequest The search request
	 * @param listener A listener to fire refresh events to
	 */
	public SearchFileListTask(BackupContext ctx, BackupInfo searchRequest, RestoreConfig listener)
	{
		super(ctx);

		// Get the login details
		RemoteFileEntry rfe = ctx.getAccount();
		loginName = rfe.getLoginName();
		password = rfe.getPassword();

		this.searchRequest = searchRequest;
		this.listener = listener;
	}

	// == Methods ==========================================================================================

	/**
	 * Runs the search.
	 */
	public final void run()
	{
		runSearch();
	}

	/**
	 * Carries out the main search operation. Fires events during the process.
	 */
	public final void runSearch()
	{
		// Start the search, then sleep in a loop, waking up every 10 seconds to send the listener an update.
		try
		{

			// Request the server to start processing this search
			if (startSearch(searchRequest))
			{

				// Repeat the loop until complete
				ArrayList temp = new ArrayList();

				// Sleep
				waiter = new TimedLatch();
				// The first poll comes after 5 seconds. Each later poll comes 10 seconds after the
				// previous one, unless cancelSearch releases the latch early.
				waiter.await(5 * 1000L); // initial delay

				// Now loop to display the results
				while(!stopped)
				{

					// Reset the list
					temp.clear();
					// A failed refresh is printed rather than ending the loop, so polling
					// continues. The listener still gets whatever the list holds, possibly empty
					// or partial.
					try
					{
						refreshResults(temp);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

					// Trigger an update
					listener.fireShowSearchFile(temp);

					// Check stopped
					if (stopped)
					{
						// Checked again after the update, so the final batch of a finished search
						// is delivered before the loop ends.
						break;
					}

					// Otherwise, wait to try again
					waiter.await(10 * 1000L);
				}

				// Send the last event to the listener, saying complete
				listener.fireCompleteSearchFile("");
			}
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
			listener.fireCompleteSearchFile("");
		}
	}

  /**
   * Starts the search. Returns a boolean depending on the outcome.
   *
   * @param backup The search request
   * @return True if successful, false if not
   * @throws UnspecifiedException on error with the info returned by the server
   * @throws IOException if there is an error in the communications process
   */
  public final boolean startSearch(BackupInfo backup) throws UnspecifiedException, IOException
  {

    // == Establish the connection ==============================================
    StringBuffer url = new StringBuffer();
    url.append(BackupContext.getCurrent().getBaseUrl()).append("GetSearchFileList.do");

    // == Send across the settings ==============================================
    HashMap parms = new HashMap();
    parms.put("LOGIN_NAME", loginName);
    parms.put("PASSWORD", password);
    parms.put("BACKUP_SET", backup.getName());
    parms.put("BACKUP_JOB", backup.getPath());
    // The search criteria travel in BackupInfo fields: id is the view, note the parent path, alias
    // the pattern, version the type, and icon the target.
    parms.put("VIEW", new Integer(backup.getId()));
    parms.put("PARENT_FULL_PATH", backup.getNote());
    parms.put("PATTERN", backup.getAlias());
    parms.put("TYPE", backup.getVersion());
    parms.put("TARGET", backup.getIcon());

    // == Send request and retrieve response ====================================
    InputStream in = sendRequest(url.toString(), parms);

    // Parse the result
    return parseStartReply(new TolerantGZIPInputStream(in));
  }

  /**
   * Parses the search file list reply from the server.
   *
   * @param in InputStream to receive the remote server reply
   * @return True if a session id was returned
   * @throws UnspecifiedException if there is an error in the XML reply
   */
  private final boolean parseStartReply(InputStream in) throws UnspecifiedException
  {
    new XmlDecoder();

    // Read the head of the reply
    ConfigSource root = XmlDecoder.parseInputStream(in);
    // Only the first child of the document root is read, and it must be REPLY. checkTagName
    // rejects anything else.
    ConfigSource reply = (ConfigSource) root.getNames().nextElement();
    XmlDecoder.checkTagName(reply, "REPLY");
    for (Enumeration e = reply.getNames(); e.hasMoreElements(); )
    {
      ConfigSource item = (ConfigSource) e.nextElement();

      // Check for error
      String tmp = XmlDecoder.getAttribute(item, "ERROR");
      // Items that carry an ERROR attribute are skipped. If no item yields a session id, false is
      // returned and runSearch stops there.
      if ("".equals(tmp) || tmp == null)
      {
        tmp = XmlDecoder.getAttribute(item, "SESSION_ID");
        if (tmp != null && !"".equals(tmp))
        {
          this.sessionId = tmp;
          return true;
        }
      }
    }

    // By default return false
    return false;
  }

  /**
   * Sends a stop request to the server.
   *
   * @return True if the server accepted the request, false otherwise
   * @throws IOException if there is an error in the communications process
   */
  public final boolean stopSearch() throws IOException
  {

    // == Establish the connection ==============================================
    StringBuffer url = new StringBuffer();
    url.append(BackupContext.getCurrent().getBaseUrl()).append("StopSearchFileList.do");

    // == Send across the settings ==============================================
    HashMap params = new HashMap();
    Hashtable cookies = new Hashtable();
    if (sessionId != null)
    {
      cookies.put("JSESSIONID", sessionId);
    }
    params.put("LOGIN_NAME", loginName);
    params.put("PASSWORD", password);

    // == Send request and retrieve response ====================================
    InputStream in = sendRequestWithCookies(url.toString(), params, cookies);

    // Retrieve the GZIP stream of data
    TolerantGZIPInputStream szin;
    try
    {
      szin = new TolerantGZIPInputStream(in);
    }
    catch (IOException e)
    {
      in.close();
      throw e;
    }

    // Read a single line; the only accepted reply is <Reply><OK/></Reply>
    String result = null;
    BufferedReader br = new BufferedReader(new InputStreamReader(szin));
    // Only the first line of the reply is read. Any other text, including the same tags formatted
    // differently, counts as a rejection.
    String temp;
    try
    {
      temp = br.readLine();
    }
    finally
    {
      br.close();
    }
    result = temp;
    if ("<Reply><OK/></Reply>".equals(result))
    {
      // The polling loop is stopped only when the server accepts the request.
      stopped = true;
      return true;
    }
    else
    {
      System.out.println(result);
      return false;
    }
  }

  /**
   * Fetches the current results of the ongoing search.
   *
   * @param files New results are added to this list
   * @throws IOException if there is an error in the communications process
   */
  public final void refreshResults(ArrayList files) throws IOException
  {
    // == Establish the connection ==============================================
    StringBuffer url = new StringBuffer();
    url.append(BackupContext.getCurrent().getBaseUrl()).append("RefreshSearchFileList.do");

    // == Send across the settings ==============================================
    HashMap params = new HashMap();
    Hashtable cookies = new Hashtable();
    if (sessionId != null)
    {
      cookies.put("JSESSIONID", sessionId);
    }
    params.put("LOGIN_NAME", loginName);
    params.put("PASSWORD", password);

    // == Send request and retrieve response ====================================
    InputStream in = sendRequestWithCookies(url.toString(), params, cookies);

    // Retrieve the GZIP stream of data
    parseRefreshReply(new TolerantGZIPInputStream(in), files);
  }

  /**
   * Parses the search result reply from the server.
   *
   * @param in InputStream to receive the remote server reply
   * @param files New results are added to this list
   */
  private final void parseRefreshReply(InputStream in, ArrayList files)
  {
    try
    {
      new XmlDecoder();

      // Read the head of the reply
      ConfigSource root = XmlDecoder.parseInputStream(in);
      // The root's first child must be S. Its first child is a status item; every later child is a
      // search result.
      ConfigSource reply = (ConfigSource) root.getNames().nextElement();
      XmlDecoder.checkTagName(reply, "S");
      Enumeration e = reply.getNames();

      // Parse the detail
      int count = 0;
      // The search request's level caps the number of results per refresh; -1 means no limit.
      int maxCount = this.searchRequest.getLevel();

      ConfigSource item = (ConfigSource) e.nextElement();
      String status = XmlDecoder.getAttribute(item, "STATUS");
      // A missing or empty status counts as still searching. Only FINISHED_SEARCHING ends the
      // polling.
      if ("".equals(status) || status == null)
      {
        status = "SEARCHING";
      }
      boolean done = "FINISHED_SEARCHING".equals(status);

      while (e.hasMoreElements())
      {
        if (stopped)
        {
          // Returns before sorting, so a list cut short by a stop is left unsorted.
          return;
        }

        // Check if beyond maximum
        if (maxCount != -1 && count >= maxCount)
        {
          // Skip the remaining items
          e.nextElement();
          // Past the cap, the remaining elements are still consumed so that the loop ends, but
          // they are not added.
          continue;
        }

        // Check for received message
        item = (ConfigSource) e.nextElement();
        String tmp = XmlDecoder.getAttribute(item, "ERROR");
        if ("".equals(tmp) || tmp == null)
        {
          // Add the item into the list
          if (files.indexOf(item) != 0)
          {
            addSearchItem(files, item);
            // Increment the counter
            count++;
          }
        }
        else
        {
          // An error on any result aborts the whole refresh. It reaches the caller through
          // rethrow.
          throw new Exception(tmp);
        }
      }
      // Sort the result
      Collections.sort(files, resultOrder);

      // Set only after sorting, so runSearch delivers this complete, sorted batch and then exits
      // its loop.
      if (done)
      {
        stopped = true;
      }
    }
    catch (Throwable t)
    {
      // Rethrown unwrapped, so IOExceptions and the Exception above reach refreshResults' caller
      // without being declared here.
      throw rethrow(t);
    }
  }

  /**
   * Adds an item to the list.
   *
   * @param fileSet The collection to add to.
   * @param item The tuple containing the details.
   * @throws IOException if the item is neither a file nor a directory, or cannot be decoded
   */
  private final static void addSearchItem(Collection fileSet, ConfigSource item) throws IOException
  {

    BackupFile bi = null;
    String type = item.getTitle();
    // Only file (F) and directory (D) entries are accepted. Any other tag throws, which aborts the
    // whole refresh.
    if ("F".equals(type) || "D".equals(type))
    {
      boolean encrypted = "Y".equals(item.getValue("ENCRYPT"));
      item.getValue("E");
      String jobname = item.getValue("J");
      boolean reg = "Y".equals(item.getValue("D"));
      String name = item.getValue("N");
      String fullPath = item.getValue("FPMIT");
      String extMode = item.getValue("ETYPE");
      String tmp = item.getValue("AOSIZE");
      long apparentOriginalSize = 0;
      // Numeric fields that are missing or empty default to 0. Non-numeric text throws
      // NumberFormatException.
      if (tmp != null && !"".equals(tmp))
      {
        apparentOriginalSize = Long.parseLong(tmp);
      }
      String action = item.getValue("DJOB");
      // Without DJOB, the job name J is used as the action.
      if (action == null)
      {
        action = jobname;
      }
      else
      {
        action = item.getValue("DJOB");
      }
      tmp = item.getValue("S");
      long fileSize = 0;
      if (tmp != null && !"".equals(tmp))
      {
        fileSize = Long.parseLong(tmp);
      }
      String time = item.getValue("T");
      String crc = item.getValue("C");
      String cryptType = item.getValue("Y");
      tmp = item.getValue("O");
      long cryptExtra = 0;
      if (tmp != null && !"".equals(tmp))
      {
        cryptExtra = Long.parseLong(tmp);
      }
      String prevCrc = item.getValue("B");
      String prevCrypto = item.getValue("R");
      tmp = item.getValue("Z");
      long counter = 0;
      if (tmp != null && !"".equals(tmp))
      {
        counter = Long.parseLong(tmp);
      }
      String fileNote = item.getValue("FT");
      String mailId = item.getValue("MID");
      String mailFrom = item.getValue("MFROM");
      String mailTo = item.getValue("MTO");
      String mailSubject = item.getValue("MSUB");
      String mailReceivedDate = item.getValue("MRDATE");
      String mailSentDate = item.getValue("MSDATE");

      // Decode the fields that are flagged as encoded
      boolean namEnc = "Y".equals(item.getValue("EMSUB"));
      boolean toEnc = "Y".equals(item.getValue("EMTO"));
      boolean fromEnc = "Y".equals(item.getValue("EMFROM"));
      // Each flag decodes only its own field: ENCRYPT the name, EMFROM the sender, EMTO the
      // recipients, EMSUB the subject. Decoded bytes are read as UTF-8.
      if (encrypted)
      {
        name = new String(Base64Codec.decode(name), "UTF8");
      }
      if (fromEnc)
      {
        mailFrom = new String(Base64Codec.decode(mailFrom), "UTF8");
      }
      if (toEnc)
      {
        mailTo = new String(Base64Codec.decode(mailTo), "UTF8");
      }
      if (namEnc)
      {
        mailSubject = new String(Base64Codec.decode(mailSubject), "UTF8");
      }

    BackupFile backupFile = new BackupFile(null,
                                         cryptType,
                                         action,
                                         name,
                                         time,
                                         0,
                                         crc,
                                         true,
                                         "",
                                         fileSize,
                                         cryptExtra,
                                         jobname,
                                         0,
                                         0,
                                         prevCrc,
                                         mailId,
                                         mailFrom,
                                         mailTo,
                                         mailSubject,
                                         mailReceivedDate,
                                         mailSentDate,
                                         fullPath,
                                         extMode,
                                         Long.toString(apparentOriginalSize),
                                         "");

      // Supplement the information
      backupFile.setCounter(counter);
      backupFile.setLastCrypto(prevCrypto);
      backupFile.setNote(fileNote);
      bi = backupFile;

      // Set the pending status
      bi.setPending(!reg);
      // And add this file
      fileSet.add(bi);

    }
    else
    {
      throw new IOException("[SearchListCmd.add] Tag='" + type + "' encountered.");
    }
  }

  /**
   * Called to stop the search.
   *
   * @throws IOException if there is an error in the communications process
   */
  public final void cancelSearch() throws IOException
  {
    // Set the stopped flag, and release the waiter
    stopped = true;
    // The flag is set before the latch is released, so a woken loop sees it and exits without
    // waiting the 10 seconds. If stopSearch then throws, the local stop has already taken effect.
    if (waiter != null)
    {
      waiter.release();
    }
    stopSearch();
  }

	/**
	 * This task has no path.
	 *
	 * @return Null always
	 */
	public final String buildPath()
	{
		return null;
	}

  /**
   * Rethrows the given throwable unchanged without declaring it.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  {
    // The generic cast lets a checked throwable escape without a throws clause. The
    // RuntimeException return type lets callers write "throw rethrow(t)" so that the compiler sees
    // the method end.
    throw (T) thrown;
  }
}
