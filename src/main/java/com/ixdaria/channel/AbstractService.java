package com.ixdaria.channel;

import java.io.File;
import java.io.IOException;

/**
 * A participant of the channel: its ids, the folder of the channel files and its ProtocolMonitor.
 */
public abstract class AbstractService
{
  /** Kind of service; the type of its messages and the channel name in its file names. */
  protected String serviceId;

  /** Id of this participant, to which peers send their requests. */
  protected String ownId;

  /** Folder of the channel files. */
  protected File workingDir;

  private long retentionTime;

  private long interval;

  private Lifecycle lifecycle = new Lifecycle();

  private ProtocolMonitor monitor;

  public AbstractService(String className, String usvcId, File workingDir)
  {
    serviceId = className;
    ownId = usvcId;
    this.workingDir = workingDir;
  }

  /**
   * Set how long a request is kept and how often the channel is polled, in millis.
   */
  protected void configure(long retentionTime, long interval) throws ConfigException
  {
    if (retentionTime <= 0 || interval <= 0)
    {
      throw new ConfigException("Retention time and interval must be positive");
    }
    this.retentionTime = retentionTime;
    this.interval = interval;
  }

  protected void connect() throws RegistrationException
  {
    try
    {
      monitor = new ProtocolMonitor(ownId, serviceId, workingDir, retentionTime, interval, lifecycle);
    }
    catch (ChannelException ce)
    {
      throw new RegistrationException(ce.getMessage());
    }
    catch (IOException ioe)
    {
      throw new RegistrationException(ioe.getMessage());
    }
  }

  protected void addRequestListener(RequestListener listener)
  {
    monitor.addListener(listener);
  }

  protected void startMonitor()
  {
    monitor.start();
  }

  /**
   * Stop the monitor and wait for it; it deletes the own channel files when it ends.
   */
  public void stopMonitor()
  {
    monitor.requestStop();
    try
    {
      monitor.join();
    }
    catch (InterruptedException e)
    {
      Thread.currentThread().interrupt();
    }
  }

  /**
   * Send a request to the service destId and wait for its response as long as a request is
   * kept plus two intervals.
   * 
   * @return the response, or null if none came in time.
   */
  protected ProtocolResponse sendRequest(ProtocolRequest request, String destId)
  {
    request.getTopics().add(destId);
    monitor.sendRequest(request);
    long deadline = System.currentTimeMillis() + retentionTime + 2 * interval;
    ProtocolResponse response = monitor.getResponse(destId, request.getTimestamp());
    while (response == null && System.currentTimeMillis() < deadline)
    {
      try
      {
        Thread.sleep(interval / 5);
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
        return null;
      }
      response = monitor.getResponse(destId, request.getTimestamp());
    }
    return response;
  }

  protected void sendResponse(ProtocolResponse response)
  {
    monitor.sendResponse(response);
  }
}
