package com.ixdaria.channel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * The channel folder. Each service writes its requests to "req-<id>.<channel>.xml" and its
 * responses to "res-<id>.<channel>.xml", and reads from its peers' files the requests whose
 * topics name it and the responses whose receiver it is.
 */
public class ChannelManager
{
  private String ownId;

  private String channelName;

  private File dataDir;

  private String suffix;

  /** Entries older than this are left out when polling and loading. */
  private long maxAge;

  private OwnChannel ownChannel;

  private ArrayList requests = new ArrayList();

  private ArrayList responses = new ArrayList();

  public ChannelManager(String ownId, String channelName, File dataDir, long retentionTime, long interval)
  {
    this.ownId = ownId;
    this.channelName = channelName;
    this.dataDir = dataDir;
    // A response may come up to two intervals after the request has expired at the responder.
    maxAge = retentionTime + 2 * interval;
    suffix = "." + channelName + ".xml";
    dataDir.mkdirs();
    ownChannel = new OwnChannel();
  }

  public OwnChannel getOwnChannel()
  {
    return ownChannel;
  }

  /**
   * @return the peers' requests to this service found by the last pollRequests.
   */
  public ArrayList getRequests()
  {
    return requests;
  }

  /**
   * @return the peers' responses to this service found by the last pollResponses.
   */
  public ArrayList getResponses()
  {
    return responses;
  }

  /**
   * Check that the own files on disk still read as channel files.
   */
  public void syncOwnChannel() throws ChannelCorruptedException
  {
    File[] own = {ownChannel.requestFile, ownChannel.responseFile};
    for (int i = 0; i < own.length; i++)
    {
      try
      {
        if (own[i].exists())
        {
          readFile(own[i]);
        }
      }
      catch (JDOMException e)
      {
        throw new ChannelCorruptedException("Own channel file is corrupted: " + own[i]);
      }
      catch (IOException e)
      {
        // Being replaced or deleted right now; checked again next cycle.
      }
    }
  }

  public void pollRequests()
  {
    ArrayList found = new ArrayList();
    File[] files = dataDir.listFiles(new RequestFileFilter(dataDir, suffix));
    for (int i = 0; files != null && i < files.length; i++)
    {
      if (files[i].equals(ownChannel.requestFile))
      {
        continue;
      }
      try
      {
        for (Iterator j = readFile(files[i]).getChildren("request").iterator(); j.hasNext();)
        {
          ProtocolRequest br = ProtocolRequest.fromElement((Element) j.next());
          if (br.getTopics().contains(ownId))
          {
            found.add(br);
          }
        }
      }
      catch (Exception e)
      {
        // A peer file being replaced or not readable is skipped this cycle.
      }
    }
    requests = found;
  }

  public void pollResponses()
  {
    ArrayList found = new ArrayList();
    File[] files = dataDir.listFiles(new ResponseFileFilter(dataDir, suffix));
    for (int i = 0; files != null && i < files.length; i++)
    {
      if (files[i].equals(ownChannel.responseFile))
      {
        continue;
      }
      try
      {
        for (Iterator j = readFile(files[i]).getChildren("response").iterator(); j.hasNext();)
        {
          ProtocolResponse br = ProtocolResponse.fromElement((Element) j.next());
          if (ownId.equals(br.getReceiverId()))
          {
            found.add(br);
          }
        }
      }
      catch (Exception e)
      {
        // A peer file being replaced or not readable is skipped this cycle.
      }
    }
    responses = found;
  }

  /**
   * Drop the polled entries older than the maximum age, such as those left by a peer that died,
   * so that they are not collected again after the monitor purged them.
   */
  public void cleanUp()
  {
    long oldest = System.currentTimeMillis() - maxAge;
    for (Iterator i = requests.iterator(); i.hasNext();)
    {
      if (((ProtocolRequest) i.next()).getTimestamp() < oldest)
      {
        i.remove();
      }
    }
    for (Iterator i = responses.iterator(); i.hasNext();)
    {
      if (((ProtocolResponse) i.next()).getTimestamp() < oldest)
      {
        i.remove();
      }
    }
  }

  /**
   * Delete the own files, so that peers see nothing more from this service.
   */
  public void close()
  {
    ownChannel.requestFile.delete();
    ownChannel.responseFile.delete();
  }

  /**
   * Write the own files anew.
   * 
   * @throws ChannelEngagedException if the own files are still there after close.
   */
  public void open() throws ChannelEngagedException, IOException
  {
    if (ownChannel.requestFile.exists() || ownChannel.responseFile.exists())
    {
      throw new ChannelEngagedException("Own channel " + ownId + " is engaged");
    }
    ownChannel.saveRequests();
    ownChannel.saveResponses();
  }

  private Element readFile(File file) throws JDOMException, IOException
  {
    return new SAXBuilder().build(file).getRootElement();
  }

  /**
   * Write through a temporary file, so that peers never read a half written channel.
   */
  private void writeFile(File file, ArrayList entries) throws IOException
  {
    Element root = new Element("channel");
    root.setAttribute("id", ownId);
    root.setAttribute("name", channelName);
    for (Iterator i = entries.iterator(); i.hasNext();)
    {
      Object entry = i.next();
      if (entry instanceof ProtocolRequest)
      {
        root.addContent(((ProtocolRequest) entry).toElement());
      }
      else
      {
        root.addContent(((ProtocolResponse) entry).toElement());
      }
    }
    File tmp = File.createTempFile("chn", ".tmp", dataDir);
    OutputStream out = new FileOutputStream(tmp);
    try
    {
      new XMLOutputter(Format.getPrettyFormat()).output(new Document(root), out);
    }
    finally
    {
      out.close();
    }
    Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
  }

  /**
   * The requests and responses this service sends, kept in memory and saved to its own files.
   */
  public class OwnChannel
  {
    private File requestFile = new File(dataDir, "req-" + ownId + suffix);

    private File responseFile = new File(dataDir, "res-" + ownId + suffix);

    private ArrayList ownRequests = new ArrayList();

    private ArrayList ownResponses = new ArrayList();

    /** Set when an entry is added or removed after the last save, so that the file is saved again. */
    private boolean requestsChanged = false;

    private boolean responsesChanged = false;

    /**
     * Take back the requests of an earlier run that are still young enough.
     */
    public synchronized void loadRequests() throws ChannelException, IOException
    {
      if (requestFile.exists())
      {
        long oldest = System.currentTimeMillis() - maxAge;
        for (Iterator i = load(requestFile).getChildren("request").iterator(); i.hasNext();)
        {
          ProtocolRequest br = ProtocolRequest.fromElement((Element) i.next());
          if (br.getTimestamp() >= oldest)
          {
            ownRequests.add(br);
          }
        }
      }
    }

    public synchronized void loadResponses() throws ChannelException, IOException
    {
      if (responseFile.exists())
      {
        long oldest = System.currentTimeMillis() - maxAge;
        for (Iterator i = load(responseFile).getChildren("response").iterator(); i.hasNext();)
        {
          ProtocolResponse br = ProtocolResponse.fromElement((Element) i.next());
          if (br.getTimestamp() >= oldest)
          {
            ownResponses.add(br);
          }
        }
      }
    }

    private Element load(File file) throws ChannelException, IOException
    {
      try
      {
        return readFile(file);
      }
      catch (JDOMException e)
      {
        throw new ChannelException("Own channel file is not readable: " + file + ", " + e.getMessage());
      }
    }

    public synchronized void addRequest(ProtocolRequest request)
    {
      ownRequests.add(request);
      requestsChanged = true;
    }

    public synchronized void addResponse(ProtocolResponse response)
    {
      ownResponses.add(response);
      responsesChanged = true;
    }

    public synchronized void removeRequest(long timestamp) throws ElementNotFoundException
    {
      for (Iterator i = ownRequests.iterator(); i.hasNext();)
      {
        if (((ProtocolRequest) i.next()).getTimestamp() == timestamp)
        {
          i.remove();
          requestsChanged = true;
          return;
        }
      }
      throw new ElementNotFoundException("No own request at " + timestamp);
    }

    public synchronized void removeResponse(String receiverId, long timestamp) throws ElementNotFoundException
    {
      for (Iterator i = ownResponses.iterator(); i.hasNext();)
      {
        ProtocolResponse br = (ProtocolResponse) i.next();
        if (br.getTimestamp() == timestamp && br.getReceiverId().equals(receiverId))
        {
          i.remove();
          responsesChanged = true;
          return;
        }
      }
      throw new ElementNotFoundException("No own response to " + receiverId + " at " + timestamp);
    }

    /**
     * @return false when the file is missing or entries changed since the last save.
     */
    public synchronized boolean isRequestChannelValid()
    {
      return !requestsChanged && requestFile.exists();
    }

    public synchronized boolean isResponseChannelValid()
    {
      return !responsesChanged && responseFile.exists();
    }

    public synchronized void saveRequests() throws IOException
    {
      writeFile(requestFile, ownRequests);
      requestsChanged = false;
    }

    public synchronized void saveResponses() throws IOException
    {
      writeFile(responseFile, ownResponses);
      responsesChanged = false;
    }
  }
}
