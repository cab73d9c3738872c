package com.ixdaria.backup;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Manages the SenderThread and the ReceiverThread instances
 */
@SuppressWarnings("rawtypes")
class ReplicationSessionManager extends DataSource2
{
   /**
    * Running senders. Each add follows a stopSender for the same reader, so each reader has at
    * most one entry. All access is under this object's lock.
    */
   private ArrayList senders = new ArrayList(64);
   
   private ArrayList receivers = new ArrayList(64);
   
   private File baseDir;
   
   private BlockFileRegistry config;
   
   private EventDispatcher2 listener;
   
   /**
    * The most recently started sender. stopSender does not clear it.
    */
   private SenderThread sender;
   
   private ReceiverThread receiver;
   
   /**
    * Construct an instance
    * @param baseDir   File The base file
    * @param config    BlockFileRegistry The settings
    * @param listener  EventDispatcher2 The listener passed to the sender threads
    */
   public ReplicationSessionManager(File baseDir, BlockFileRegistry config,
                                    EventDispatcher2 listener)
   {
      this.baseDir = baseDir;
      this.config = config;
      this.listener = listener;
   }
   
   /**
    * Get the settings
    * @return BlockFileRegistry The Options value 
    */
   public final BlockFileRegistry getOptions()
   {
      return config;
   }
      
   /**
    * Create and initialize a reader
    * @return DataReader The reader
    */
   public final DataReader getReader() throws ResourceBase
   {
      // Each call builds and initializes a new reader. Nothing is cached.
      DataReader reader = new ReplicationSenderImpl(baseDir, this);
      reader.initialize();
      return reader;
   }
   
   /**
    * Create and initialize a writer
    * @return DataWriter The writer
    */
   public final DataWriter getWriter() throws ResourceBase
   {
      DataWriter writer = new DataWriter(baseDir, this);
      writer.initialize();
      return writer;
   }

   /**
    * Start a sender thread for the reader, replacing any existing one
    * @param reader DataReader The reader
    */
   @SuppressWarnings("unchecked")
   public final synchronized void setReader(DataReader reader)
   {
      // An inactive reader is ignored, and any sender already running for it keeps running.
      if (!reader.isActive())
         return;
      
      // The old sender is stopped before the new one is added, so two senders never serve an equal
      // reader.
      stopSender(reader);
      this.sender = SenderThread.create(reader, listener);
      senders.add(sender);
      Thread t = new Thread(sender, "[Thread][RPSSender][" + reader.getName() + "]");
      t.setPriority(Thread.NORM_PRIORITY);
      t.start();
   }
   
   /**
    * Stops the sender thread
    * @param reader DataReader The reader
    */
   public final synchronized void stopSender(DataReader reader)
   {
      Iterator iterator = senders.iterator();
      while (iterator.hasNext())
      {
         SenderThread sender = (SenderThread)iterator.next();
         if (sender.getReader().equals(reader))
         {
            sender.stop();
            iterator.remove();
            break;
         }
      }
   }
 
   /**
    * Start a receiver thread for the header, replacing any existing one
    * @param header DataHeader The header
    * @param listener EventDispatcher2 The listener for the receiver
    */
   @SuppressWarnings("unchecked")
   public final synchronized void bind(DataHeader header,
                                       EventDispatcher2 listener)
   {
      // The receiver gets this listener argument, not the one given to the constructor. An
      // inactive header is ignored.
      if (!header.isActive())
         return;
      
      stopReceiver(header);
      this.receiver = new ReceiverThread(header, listener);
      receivers.add(receiver);
      Thread t = new Thread(this.receiver, "[Thread][RPSReceiver][" + header.getName() + "]");
      t.setPriority(Thread.NORM_PRIORITY);
      t.start();
   }
   
   /**
    * Stop the receiver bound to the specified header, if any
    * @param header DataHeader The header
    */
   public final synchronized void stopReceiver(DataHeader header)
   {
      // Only the first match is removed. bind keeps at most one receiver per header.
      Iterator iterator = receivers.iterator();
      while (iterator.hasNext())
      {
         ReceiverThread receiver = (ReceiverThread)iterator.next();
         if (receiver.getHeader().equals(header))
         {
            receiver.stop();
            iterator.remove();
            break;            
         }
      }
   }
}
