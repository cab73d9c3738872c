/*
 * Runs two GeneralService instances over one temporary folder: "aua" as the service and "Xaua" as
 * the client, both using the echoing Handler. The first test checks that a request and its reply
 * travel as req- and res- files in that folder. The second checks that a queued reply is answered
 * once by polling and is refused afterwards. The third checks that the file filters accept only
 * their own prefix, suffix and folder. Each service test stops both monitors in finally.
 */
package com.ixdaria.channel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GeneralServiceTest
{
  @TempDir
  File dir;

  /** Answers at once with "echo:" + content, or queues when the content is "queue". */
  static class Handler implements MessageHandler
  {
    /**
     * Puts the sender id into the reply text, so the first test can see that the request came from
     * "Xaua".
     */
    public ServiceMessage handleNewMessage(String from, GeneralServiceMessage message, boolean replyPending)
    {
      GeneralServiceMessage reply = GeneralServiceMessage.copyOf(message);
      reply.setApproved(true);
      reply.setQueued("queue".equals(message.getContent()));
      reply.setReplyText("echo:" + message.getContent() + " from " + from);
      return reply;
    }

    /**
     * Answers a poll for a message that was queued earlier; the second test expects this "done"
     * text.
     */
    public ServiceMessage handlePendingMessage(String from, GeneralServiceMessage message)
    {
      GeneralServiceMessage reply = GeneralServiceMessage.copyOf(message);
      reply.setApproved(true);
      reply.setReplyText("done");
      return reply;
    }
  }

  private GeneralService start(String id, long interval) throws Exception
  {
    // The trailing {} creates an anonymous subclass of GeneralService.
    GeneralService svc = new GeneralService("svc", id, dir) {};
    svc.configure(3000, interval);
    svc.setHandler(new Handler());
    // Registration comes after the handler is set, so the service has a handler once it is
    // registered.
    svc.register();
    return svc;
  }

  @Test
  void requestAndResponsePassThroughTheFolder() throws Exception
  {
    GeneralService service = start("aua", 750);
    GeneralService client = start("Xaua", 750);
    try
    {
      // Both files are named after the id of their writer: the request after the client "Xaua",
      // the response after the service "aua".
      assertEquals("echo:key from Xaua", client.pollTextReply("aua", "domain", "key"));
      assertTrue(new File(dir, "req-Xaua.svc.xml").isFile());
      assertTrue(new File(dir, "res-aua.svc.xml").isFile());
    }
    finally
    {
      client.stopMonitor();
      service.stopMonitor();
    }
  }

  @Test
  void queuedReplyMustBePolledOnceBeforeTheDeadline() throws Exception
  {
    // The shorter interval of 150 is used for the test that waits on a deadline.
    GeneralService service = start("aua", 150);
    GeneralService client = start("Xaua", 150);
    try
    {
      GeneralServiceMessage queued = client.doAction("aua", "domain", "queue");
      assertTrue(queued.isApproved() && queued.isQueued() && queued.isPoll());

      // Sending the queued message back is the poll, and handlePendingMessage answers it.
      GeneralServiceMessage answer = (GeneralServiceMessage) client.sendMessage("aua", queued);
      assertEquals("done", answer.getReplyText());

      // The slot was freed by the answer.
      GeneralServiceMessage again = (GeneralServiceMessage) client.sendMessage("aua", queued);
      assertFalse(again.isApproved());
      assertEquals("Please Poll", again.getReplyText());

      // A poll after the 4500 ms deadline is refused too.
      GeneralServiceMessage late = client.doAction("aua", "domain", "queue");
      // Waits 4600 ms, just past the 4500 ms deadline named above.
      Thread.sleep(4600);
      GeneralServiceMessage refused = (GeneralServiceMessage) client.sendMessage("aua", late);
      assertFalse(refused.isApproved());
      assertEquals("Please Poll", refused.getReplyText());
    }
    finally
    {
      client.stopMonitor();
      service.stopMonitor();
    }
  }

  @Test
  void fileFiltersPassOnlyTheirKindInTheChannelFolder()
  {
    File other = new File(dir, "other");
    RequestFileFilter req = new RequestFileFilter(dir, ".svc.xml");
    ResponseFileFilter res = new ResponseFileFilter(dir, ".svc.xml");

    // accept needs the req- prefix, the ".svc.xml" suffix and the filter's own folder; each false
    // case below breaks one of these.
    assertTrue(req.accept(dir, "req-aua.svc.xml"));
    assertFalse(req.accept(dir, "res-aua.svc.xml"));
    assertFalse(req.accept(dir, "req-aua.other.xml"));
    assertFalse(req.accept(other, "req-aua.svc.xml"));

    assertTrue(res.accept(dir, "res-aua.svc.xml"));
    assertFalse(res.accept(dir, "req-aua.svc.xml"));
    assertFalse(res.accept(other, "res-aua.svc.xml"));
  }
}
