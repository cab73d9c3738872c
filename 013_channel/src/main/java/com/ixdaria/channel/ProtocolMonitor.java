/*
 * Runs as a background thread that polls a ChannelManager, picks out newly arrived requests and
 * responses, hands fresh requests to registered listeners, saves the own channel, and drops
 * entries older than the retention time. Outgoing traffic enters through sendRequest and
 * sendResponse. These index the message by topic or by receiver and add it to the own channel.
 * Incoming traffic is indexed by sender in requestsBySender and responsesByService, which the
 * collectors consult to skip messages already seen. Each cycle polls, collects, dispatches, saves
 * and sleeps, and every fifth cycle also purges. requestStop ends the loop, and the channel is
 * then closed.
 */
package com.ixdaria.channel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

public class ProtocolMonitor extends Thread
{
  private String ownId;

  private String channelName;

  private long retentionTime;

  private long interval;

  private long maxAge;

  private Random random;

  private File dataDir;

  private ChannelManager channel;

  /**
   * Incoming requests already seen, keyed by sender id and then by the request timestamp as a
   * decimal string; RequestCollector reads this map to tell new requests from known ones.
   */
  private HashMap requestsBySender;

  /**
   * Outgoing responses, keyed by receiver id and then by timestamp string; only the purge reads
   * it, and it also removes the matching response from the own channel.
   */
  private HashMap responsesByTarget;

  /**
   * Outgoing requests keyed by each of their topics and then by timestamp string, so a request
   * with two topics is stored under both.
   */
  private HashMap requestsByTopic;

  /**
   * Incoming responses keyed by the responder's sender id and then by timestamp string;
   * getResponse reads it and ResponseCollector uses it to skip known responses.
   */
  private HashMap responsesByService;

  /**
   * Fresh requests from the latest cycle for the dispatcher; collectMessages replaces the whole
   * list each cycle.
   */
  private ArrayList pendingRequests = new ArrayList();

  private ArrayList pendingResponses = new ArrayList();

  /**
   * The four expired lists exist only during purgeExpired: created there, filled by
   * collectExpired, processed by removeExpired and then set to null.
   */
  private ArrayList expiredRequests;

  private ArrayList expiredResponses;

  private ArrayList expiredTopicRequests;

  private ArrayList expiredTargetResponses;

  private RequestDispatcher dispatcher;

  private Lifecycle lifecycle;

  /**
   * Set when an outgoing request or response is indexed and cleared by run after the matching
   * channel is saved, so a save happens only on change or when the channel fails validation.
   */
  private boolean requestDirty = false;

  private boolean responseDirty = false;

  public ProtocolMonitor(String ownId, String channelName, File dataDir, long retentionTime, long interval,
      Lifecycle lifecycle) throws ChannelException, IOException
  {
    this.ownId = ownId;
    this.channelName = channelName;
    this.retentionTime = retentionTime;
    this.interval = interval;
    maxAge = retentionTime + 2 * interval;
    this.lifecycle = lifecycle;
    this.dataDir = dataDir;
    channel = new ChannelManager(ownId, channelName, dataDir, retentionTime, interval);
    // Seeded from the clock and used only by backOff to pick a random wait.
    random = new Random(System.currentTimeMillis());
    requestsBySender = new HashMap();
    responsesByService = new HashMap();

    requestsByTopic = new HashMap();
    responsesByTarget = new HashMap();

    dispatcher = new RequestDispatcher();

    // The own channel's stored requests and responses are loaded here, before run starts its
    // cycles.
    channel.getOwnChannel().loadRequests();
    channel.getOwnChannel().loadResponses();

    setName("[ProtocolMonitor][" + channelName + "]");
  }

  /**
   * Stop the monitor
   */
  public void requestStop()
  {
    // The lifecycle is marked stopped before the interrupt, so when run catches the
    // InterruptedException from sleep it finds isStopped true and leaves the loop instead of
    // starting another cycle.
    lifecycle.stop();
    interrupt();
  }

  public void closeChannel()
  {
    channel.close();
  }

  /**
   * Add request listeners.
   */
  public void addListener(RequestListener listener)
  {
    dispatcher.addListener(listener);
  }

  /**
   * Send a request to the peer
   */
  public synchronized void sendRequest(ProtocolRequest request)
  {
    // Sender id, channel name and retention time are stamped here, overwriting whatever the caller
    // set in these fields.
    request.setSenderId(ownId);
    request.setChannelName(channelName);
    request.setRetentionTime(retentionTime);
    // Indexing sets requestDirty, which makes the next run cycle save the request channel.
    indexRequestByTopic(request);
    channel.getOwnChannel().addRequest(request);
  }

  /**
   * Send a response from the service
   */
  public void sendResponse(ProtocolResponse response)
  {
    // Indexing by receiver sets responseDirty, so the next cycle saves the response channel.
    response.setSenderId(ownId);
    response.setChannelName(channelName);
    indexResponseByTarget(response);
    channel.getOwnChannel().addResponse(response);
  }

  /**
   * Return the corresponding reply message from an out going request.
   */
  public synchronized ProtocolResponse getResponse(String senderId, long requestTime)
  {
    ProtocolResponse br = null;
    // The responder's table is found by sender id, then the entry by the request time as a decimal
    // string, e.g. requestTime 1500 gives key "1500"; a miss at either level returns null.
    if (responsesByService.containsKey(senderId))
    {
      String timeKey = String.valueOf(requestTime);
      HashMap timeTable = (HashMap) responsesByService.get(senderId);
      if (timeTable == null)
      {
        return null;
      }
      br = (ProtocolResponse) timeTable.get(timeKey);
    }
    return br;
  }

  // ///////////////////////////////////////DAEMON/////////////////////////////

  private void dispatchPendingRequests()
  {
    // Listeners are called only when at least one fresh request arrived this cycle.
    if (pendingRequests.size() != 0)
    {
      dispatcher.dispatch(pendingRequests);
    }
  }

  /**
   * The dispatch thread runs in the background, which will pull the requests off the own channel.
   */
  public void run()
  {
    // count tracks completed sleeps; purgeExpired runs after every fifth, e.g. with interval 1000
    // ms about once every five seconds plus the work time of the cycles.
    int count = 0;
    boolean done = false;

    do
    {
      try
      {
        // Each cycle polls the channels, picks out new messages and dispatches fresh requests,
        // then saves the own channels if they changed or are invalid.
        if (!done && !lifecycle.isStopped())
        {
          receiveChannels();
          collectMessages();
          dispatchPendingRequests();

          boolean reqOK = channel.getOwnChannel().isRequestChannelValid();
          boolean resOK = channel.getOwnChannel().isResponseChannelValid();

          // The request save and the reset of requestDirty share the lock with sendRequest, so a
          // request added meanwhile is either part of this save or sets the flag again for the
          // next cycle.
          synchronized (this) {
            if (!reqOK || requestDirty) {
                channel.getOwnChannel().saveRequests();
                requestDirty = false;
            }
          }

          // An invalid response channel is rewritten even when nothing changed, the same rule as
          // for requests.
          if (!resOK || responseDirty) {
              channel.getOwnChannel().saveResponses();
              responseDirty = false;
          }
        }
        else
        {
          break;
        }
        // The interrupt from requestStop normally arrives during this sleep.
        sleep(interval);
        count++;

        if (count == 5)
        {
          count = 0;
          purgeExpired();
        }
      }
      catch (ChannelCorruptedException ce)
      {
        // Recovery closes and reopens the channel. A failure is logged, and a random part of one
        // interval passes before the next cycle.
        if (!lifecycle.isStopped())
        {
          try
          {
            channel.close();
            channel.open();
          }
          catch (ChannelEngagedException ce2)
          {
            System.out.println("Own Channel engaged");
            System.out.println("Wait one cycle");
            backOff();
          }
          catch (IOException ioe2)
          {
            System.out.println("Unable to recover Own Channel corruption problem");
            System.out.println("Wait one cycle");
            backOff();
          }
        }
        else
        {
          break;
        }
      }
      catch (IOException ioe1)
      {
        // An IOException from the cycle is logged and followed by a random back-off; the thread
        // keeps running.
        System.out.println("Failed to dispatch own channel, now back off random time");
        backOff();
      }
      catch (InterruptedException e)
      {
        // An interrupt while still running is ignored and the loop starts a new cycle; once the
        // lifecycle is stopped the loop ends.
        if (!lifecycle.isStopped())
        {
        }
        else
        {
          done = true;
          break;
        }
      }
    }
    while (!done);
    // Reached after every break and after done is set, so the channel is closed whenever the loop
    // ends.
    closeChannel();
  }

  private void backOff()
  {
    try
    {
      // The wait is a random fraction of one interval, e.g. interval 3000 ms and nextFloat 0.4
      // give 1200 ms; an interrupt only cuts the wait short, and run's next lifecycle check
      // decides whether to stop.
      float f = random.nextFloat();
      sleep((long) (interval * f));
    }
    catch (InterruptedException ie)
    {
    }
  }

  private void receiveChannels() throws ChannelCorruptedException
  {
    // The own channel is synchronized first, then incoming requests and responses are polled and
    // cleaned up; a ChannelCorruptedException from this sequence goes to run's recovery branch.
    channel.syncOwnChannel();
    channel.pollRequests();
    channel.pollResponses();
    channel.cleanUp();
  }

  private void collectMessages()
  {
    // The collector only reads requestsBySender, apart from dropping null entries; this method
    // then indexes what it returns.
    RequestCollector rs = new RequestCollector(channel, requestsBySender, lifecycle);
    rs.collect();
    pendingRequests = rs.getRequests();

    ResponseCollector sc = new ResponseCollector(channel, responsesByService, lifecycle);
    sc.collect();
    pendingResponses = sc.getResponses();

    // One clock reading serves the whole batch, so all requests are judged against the same
    // instant.
    long currentMillis = System.currentTimeMillis();
    ArrayList filtered = new ArrayList();

    if (pendingRequests.size() != 0)
    {
      for (Iterator i = pendingRequests.iterator(); i.hasNext();)
      {
        ProtocolRequest br = (ProtocolRequest) i.next();
        if (br == null)
        {
          continue;
        }

        String senderId = br.getSenderId();

        // Own requests are never indexed, so the collector reports them as new every cycle and
        // they are skipped here each time.
        if (senderId.equals(ownId))
        {
          // Skip its own request not to process
          continue;
        }

        // collect all requests
        indexRequest(br);

        // only those requests require processing now are listed,
        // others will be dispatched later when appropriate time comes.
        if (currentMillis < br.getTimestamp() + retentionTime)
        {
          // Retention time is from sender, and does not need to consider the interval used by handler
          filtered.add(br);
        }
      }
      // Only fresh requests remain: one stamped 1000 with retentionTime 5000 is kept at 5500 but
      // dropped at 6000, and because it was already indexed, later cycles treat it as known and do
      // not return it.
      pendingRequests = filtered;
    }

    if (pendingResponses.size() != 0)
    {
      for (Iterator i = pendingResponses.iterator(); i.hasNext();)
      {
        ProtocolResponse br = (ProtocolResponse) i.next();
        // Every new response is indexed with no freshness check, which makes it visible to
        // getResponse.
        indexResponse(br);
      }
    }
  }

  /**
   * Timestamps are keys as strings, so two requests from one sender with the same timestamp share
   * one slot and the later replaces the earlier.
   */
  private void indexRequest(ProtocolRequest br)
  {
    String senderId = br.getSenderId();
    if (!requestsBySender.containsKey(senderId))
    {
      requestsBySender.put(senderId, new HashMap());
    }
    HashMap hm = (HashMap) requestsBySender.get(senderId);
    hm.put(String.valueOf(br.getTimestamp()), br);
  }

  /**
   * Synchronized, like getResponse, since both use responsesByService: this method on the monitor
   * thread, getResponse on the caller's.
   */
  private synchronized void indexResponse(ProtocolResponse br)
  {
    String senderId = br.getSenderId();
    if (!responsesByService.containsKey(senderId))
    {
      responsesByService.put(senderId, new HashMap());
    }
    HashMap hm = (HashMap) responsesByService.get(senderId);
    hm.put(String.valueOf(br.getTimestamp()), br);
  }

  private void indexRequestByTopic(ProtocolRequest br)
  {
    String time = String.valueOf(br.getTimestamp());
    ArrayList topics = (ArrayList) br.getTopics();
    for (Iterator i = topics.iterator(); i.hasNext();)
    {
      String topic = (String) i.next();

      if (!requestsByTopic.containsKey(topic))
      {
        requestsByTopic.put(topic, new HashMap());
      }

      HashMap hm = (HashMap) requestsByTopic.get(topic);
      hm.put(time, br);
    }

    requestDirty = true; // mark request channel contents changed
  }

  private void indexResponseByTarget(ProtocolResponse br)
  {
	    String targetId = br.getReceiverId();
	    if (!responsesByTarget.containsKey(targetId))
	    {
	      responsesByTarget.put(targetId, new HashMap());
	    }
	    HashMap hm = (HashMap) responsesByTarget.get(targetId);
	    hm.put(String.valueOf(br.getTimestamp()), br);

    responseDirty = true; // mark response channel contents changed
  }

  /**
   * Holds the monitor lock for the whole purge, which it shares with sendRequest, getResponse and
   * indexResponse.
   */
  private synchronized void purgeExpired()
  {
    long now = System.currentTimeMillis();
    
    expiredRequests = new ArrayList();
    expiredResponses = new ArrayList();
    expiredTopicRequests = new ArrayList();
    expiredTargetResponses = new ArrayList();
    
    // Expired entries are gathered in one pass and removed in a second, so the removal loops
    // change the maps only after the gathering loops have finished.
    collectExpired(now);
    removeExpired();
  }

  private void collectExpired(long now)
  {
	// Collect expired Requests by Sender
	for (Iterator senders = requestsBySender.keySet().iterator(); senders.hasNext();)
	{
	  // An entry expires when its key time plus retentionTime is earlier than now: with
	  // retentionTime 5000, key "1000" expires at now 6001 but not at 6000.
	  String senderId = (String) senders.next();
	  HashMap requests = (HashMap) requestsBySender.get(senderId);
	  if (requests != null)
	  {
		for (Iterator timers = requests.keySet().iterator(); timers.hasNext();)
		{
		  String timeString = (String) timers.next();
		  ProtocolRequest br = (ProtocolRequest) requests.get(timeString);
		  if (br == null)
		  {
			// Drop null entries
			requests.remove(timeString);
		  }
		  else if (Long.parseLong(timeString) + retentionTime < now)
		  {
			expiredRequests.add(br);
		  }
		}
	  }
	}

	// Collect expired Responses by Service
	for (Iterator services = this.responsesByService.keySet().iterator(); services.hasNext();)
	{
	  String serviceId = (String) services.next();
	  HashMap replies = (HashMap) responsesByService.get(serviceId);
	  if (replies != null)
	  {
		for (Iterator timers = replies.keySet().iterator(); timers.hasNext();)
		{
		  String timeString = (String) timers.next();
		  ProtocolResponse br = (ProtocolResponse) replies.get(timeString);
		  if (br == null)
		  {
			// Drop null entries
			replies.remove(timeString);
		  }
		  else if (Long.parseLong(timeString) + retentionTime < now)
		  {
			expiredResponses.add(br);
		  }
		}
	  }
	}

	// Collect expired Requests by Topic
	for (Iterator topics = requestsByTopic.keySet().iterator(); topics.hasNext();)
	{
	  String topic = (String) topics.next();
	  HashMap requests = (HashMap) requestsByTopic.get(topic);
	  if (requests != null)
	  {
		for (Iterator timers = requests.keySet().iterator(); timers.hasNext();)
		{
		  String timeString = (String) timers.next();
		  ProtocolRequest br = (ProtocolRequest) requests.get(timeString);

		  if (br == null)
		  {
			// Drop null entries
			requests.remove(timeString);
		  }
		  else if (Long.parseLong(timeString) + retentionTime < now)
		  {
			expiredTopicRequests.add(br);
		  }
		}
	  }
	}

	// Collect expired Responses by Target
	for (Iterator targets = responsesByTarget.keySet().iterator(); targets.hasNext();)
	{
	  String targetId = (String) targets.next();
	  HashMap replies = (HashMap) responsesByTarget.get(targetId);
	  if (replies != null)
	  {
		for (Iterator timers = replies.keySet().iterator(); timers.hasNext();)
		{
		  String timeString = (String) timers.next();
		  ProtocolResponse br = (ProtocolResponse) replies.get(timeString);
		  if (br == null)
		  {
			// Drop null entries
			replies.remove(timeString);
		  }
		  else if (Long.parseLong(timeString) + retentionTime < now)
		  {
			expiredTargetResponses.add(br);
		  }
		}
	  }
	}
  }

  private void removeExpired()
  {
	// Incoming requests are dropped only from the index; the channel itself is not touched.
	if (expiredRequests.size() != 0)
	{
	  for (Iterator i = expiredRequests.iterator(); i.hasNext();)
	  {
		ProtocolRequest br = (ProtocolRequest) i.next();
		if (br == null)
		{
		  continue;
		}

		String senderId = br.getSenderId();
		String timeString = String.valueOf(br.getTimestamp());

		HashMap requests = (HashMap) requestsBySender.get(senderId);
		if (requests != null)
		{
		  requests.remove(timeString);
		  if (requests.size() == 0)
		  {
			// An emptied inner map takes its outer key with it, so a sender with nothing left no
			// longer appears in the map.
			requestsBySender.remove(senderId);
		  }
		}
	  }
	}

	if (expiredResponses.size() != 0)
	{
	  for (Iterator j = expiredResponses.iterator(); j.hasNext();)
	  {
		ProtocolResponse br = (ProtocolResponse) j.next();
		if (br == null)
		{
		  continue;
		}

		// The key is the response's sender id, matching how indexResponse filed it.
		String targetId = br.getSenderId();
		String timeString = String.valueOf(br.getTimestamp());

		HashMap replies = (HashMap) responsesByService.get(targetId);
		if (replies != null)
		{
		  replies.remove(timeString);
		  if (replies.size() == 0)
		  {
			responsesByService.remove(targetId);
		  }
		}
	  }
	}

	if (expiredTopicRequests.size() != 0)
	{
	  for (Iterator i = expiredTopicRequests.iterator(); i.hasNext();)
	  {
		ProtocolRequest br = (ProtocolRequest) i.next();
		if (br == null)
		{
		  continue;
		}

		// An expired request is removed from the map of each of its topics, then removed once from
		// the own channel by its timestamp.
		long entryTime = br.getTimestamp();
		String timeString = String.valueOf(entryTime);
		ArrayList topics = (ArrayList) br.getTopics();
		for (Iterator k = topics.iterator(); k.hasNext();)
		{
		  String topic = (String) k.next();
		  HashMap requests = (HashMap) requestsByTopic.get(topic);
		  if (requests != null)
		  {
			// Remove the specific request
			// from list of requests identified by that topic's hashtable
			requests.remove(timeString);
			if (requests.size() == 0)
			{
			  requestsByTopic.remove(topic);
			}
		  }
		}
		// Also delete this worthless request from own channel
		try
		{
		  // A request already missing from the own channel is logged and the purge goes on with
		  // the next one.
		  channel.getOwnChannel().removeRequest(entryTime);
		}
		catch (ElementNotFoundException enfe)
		{
		  System.out.println("Element is not found in own request channel: " + br);
		}
	  }
	}

	if (expiredTargetResponses.size() != 0)
	{
	  for (Iterator j = expiredTargetResponses.iterator(); j.hasNext();)
	  {
		ProtocolResponse br = (ProtocolResponse) j.next();
		if (br == null)
		{
		  continue;
		}

		// Outgoing responses are filed by receiver id, and that id together with the timestamp
		// also locates the response in the own channel.
		String targetId = br.getReceiverId();
		long responseTime = br.getTimestamp();
		String timeString = String.valueOf(responseTime);
		HashMap replies = (HashMap) responsesByTarget.get(targetId);
		if (replies != null)
		{
		  // Remove the specific response
		  // from list of responses identified by that
		  // target's hashtable
		  replies.remove(timeString);
		  if (replies.size() == 0)
		  {
			responsesByTarget.remove(targetId);
		  }
		}

		// Also delete this worthless response from own channel
		try
		{
		  channel.getOwnChannel().removeResponse(targetId, responseTime);
		}
		catch (ElementNotFoundException enfe)
		{
		  System.out.println("Element is not found in own request channel: " + br);
		}
	  }
	}

    // Unreference all these collections for GC
	expiredRequests = null;
	expiredResponses = null;
	expiredTopicRequests = null;
	expiredTargetResponses = null;
  }

}
