/*
 * Client for a replication server that exchanges typed RpsOption frames over one socket. connect()
 * runs a ConnectThread with a three-minute limit and then a handshake. After that, each command
 * method writes its options and a flush frame and reads one reply, where type 0 or the command's
 * own reply type means success and any other reply's text is thrown as a LocalizedException2. The
 * socket, streams and connected flag are shared by all methods and are replaced when an upload or
 * reconnect() reconnects.
 */
package com.ixdaria.obc;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

class RemoteSendHandler extends RpsHandler {
  /**
   * Fixed frames shared by all transfers; those built from an empty array carry no payload.
   */
  protected final static RpsOption cmdNoop = new RpsOption((byte) 0, new byte[0]);
  protected final static RpsOption cmdClose = new RpsOption((byte) 1, new byte[0]);
  protected final static RpsOption cmdEnd = new RpsOption((byte) 7, new byte[0]);
  protected final static RpsOption optListFiles = new RpsOption((byte) 16, (byte) 2);
  protected final static RpsOption optMode = new RpsOption((byte) 16, (byte) 3);
  protected final static RpsOption flagZipOn = new RpsOption((byte) 4, true);
  protected final static RpsOption flagZipOff = new RpsOption((byte) 4, false);
  protected final static RpsOption cmdFlush = new RpsOption((byte) 3, new byte[0]);
  /**
   * Both trackers are passed to applyRateLimits during file uploads.
   */
  private ProgressTracker sendQueue = ProgressTracker.create();
  private ProgressTracker recvQueue = ProgressTracker.create();
  /**
   * Reused for every directory listing reply and cleared before each read.
   */
  private RpsOption receiveBuffer = new RpsOption((byte) 18, 32768L);
  /**
   * Counts data packets across all uploads. It is a short, but masking with 0x3fff still gives
   * zero once every 16384 increments after it wraps.
   */
  private short sequence = 1;
  /**
   * closeConnection checks and clears this flag, so repeated closes do nothing.
   */
  private boolean connected = false;

  private XmlStore owner;
  private LogEventDispatcher listener;
  private Socket socket;
  private InputStream inputStream;
  private OutputStream outputStream;

  public RemoteSendHandler(XmlStore owner, LogEventDispatcher listener) {
    this.owner = owner;
    this.listener = listener;
    autoReconnect = false;
  }

  public final void cancel() {
    // Only sets the flag; a command already running stops at its next check of it.
    interrupted = true;
  }

  public final OutputStream getOutputStream() {
    return outputStream;
  }

  public final void close() {
    closeConnection(true);
  }
  
  /**
   * Clearing connected first makes any second call return at once. Each resource is closed in its
   * own try, so one failure still lets the rest close, and failures go to the listener instead of
   * propagating.
   */
  public final void closeConnection(boolean sentCloseMessage) {
	  
	if (! connected)
		return;
	connected = false;
	
    if (sentCloseMessage) {
	    try {
	      writeOptionToStream(outputStream, cmdClose);
	    }
	    catch (IOException e) {
	      Exception f = new Exception("[SendHandler.close]" +
	                                  " Unable to write close command." +
	                                  " Error='" + e.getMessage() + "'");
	      listener.fireError(f);
	    }
    }

    if (RpsConfig.DEBUG)
      listener.fireDebug("[SendHandler.close]Close Command Sent");

    try {
      if (socket != null)
        socket.close();
    }
    catch (IOException e) {
      Exception f = new Exception("[SendHandler.close]" +
                                  " Unable to close socket." +
                                  " Error='" + e.getMessage() + "'");
      listener.fireError(f);
    }

    try {
      if (inputStream != null)
        inputStream.close();
    }
    catch (IOException e) {
      Exception f = new Exception("[SendHandler.close]" +
                                  " Unable to close inputStream." +
                                  " Error='" + e.getMessage() + "'");
      listener.fireError(f);
    }

    try {
      if (outputStream != null)
        outputStream.close();
    }
    catch (IOException e) {
      Exception f = new Exception("[SendHandler.close]" +
                                  " Unable to close outputStream." +
                                  " Error='" + e.getMessage() + "'");
      listener.fireError(f);
    }
  }

  public final void createRemoteDir(String remote, long mtime) throws IOException {
    if (interrupted) {
      throw new LocalizedException2(Thread.currentThread().getName() + "[SendHandler.newRemoteDir] interrupted!");
    }

    // Sends the path (type 6) and the modification time (type 16), then a flush frame; the single
    // reply must have type 0, otherwise its text is thrown.
    writeOption(this, new RpsOption((byte) 6, remote), false);
    writeOption(this, new RpsOption((byte) 16, mtime), false);
    writeOption(this, cmdFlush);
    outputStream.flush();

    RpsOption option = new RpsOption();
    readOption(inputStream, option);
    if (option.type != 0) {
      String f = "[SendHandler.newRemoteDir] Error='" +
                 option.asString() + "'";
      throw new LocalizedException2(f);
    }
  }

  public final void deleteRemoteFile(String name) throws IOException {
    if (interrupted) {
      throw new LocalizedException2(Thread.currentThread().getName() + "[SendHandler.deleteRemoteFile] interrupted!");
    }

    // The listener is told before the request is sent, so it is notified even when the server then
    // refuses.
    listener.fireDeleteFile(name);
    writeOption(this, new RpsOption((byte) 8, name), false);
    writeOption(this, cmdFlush);
    outputStream.flush();

    RpsOption option = new RpsOption();
    readOption(inputStream, option);
    if (option.type != 0) {
      String f = "[SendHandler.deleteRemoteFile] Error='" + option.asString() +
                 "'";
      throw new LocalizedException2(f);
    }
  }

  public final void listRemoteFiles(String dir, TreeEntry treeRoot) throws IOException {
    if (interrupted) {
      throw new LocalizedException2(Thread.currentThread().getName() + "[SendHandler.listRemoteFiles] interrupted!");
    }

    listener.fireListFile(dir);
    // The directory request is type 7 with code 2; the reply must also be type 7, and its payload
    // is XML parsed into treeRoot.
    writeOptionWithCode(this, new RpsOption((byte) 7, dir), false, (byte) 2);
    writeOption(this, optListFiles, false);
    writeOption(this, cmdFlush);
    outputStream.flush();

    receiveBuffer.clear();
    readOption(inputStream, receiveBuffer);

    if (receiveBuffer.type != 7) {
      String f = "[SendHandler.listRemoteFiles] Error='" +
                 receiveBuffer.asString() + "'";
      throw new LocalizedException2(f);
    }

    // Parses only the filled part of the buffer, from offset for length bytes.
    ByteArrayInputStream bis = new ByteArrayInputStream(receiveBuffer.data, receiveBuffer.offset, receiveBuffer.length);

    try {
      DirXmlHandler.parseStream(bis, treeRoot);
    } finally {
      bis.close();
    }
  }

  public final short getNextLogSeq() throws IOException {
    if (interrupted) {
      throw new LocalizedException2(Thread.currentThread().getName() + "[SendHandler.getNextLogSeq] interrupted!");
    }

    writeOption(this, new RpsOption((byte) 9, new byte[0]), false);
    writeOption(this, cmdFlush);
    outputStream.flush();

    RpsOption option = new RpsOption();
    readOption(inputStream, option);
    if (option.type != 9) {
      String f = "[SendHandler.getNextLogSeq] Error='" +
                 option.asString() + "'";
      throw new LocalizedException2(f);
    }

    // A type 9 reply carries the sequence as a short at the start of its payload.
    return SizeFormatter2.readShort(option.data, option.offset);
  }

  public final void sendFileWithSeq(String file, short seq) throws LocalizedException2 {
    doSendFile(file, seq);
  }

  public final void sendFile(String file) throws LocalizedException2 {
    // -1 means no sequence, which makes doSendFile send a type 5 header instead of type 11.
    doSendFile(file, (short) - 1);
  }

  /**
   * Uploads one file as a header, then its content in data frames of at most 32768 bytes, then a
   * CRC (type 19), a byte total (type 20) and a flush, and it needs a type 0 reply. A missing file
   * is reported as info and skipped. Any other IOException leads to a 30-second wait, the socket
   * and streams being closed, per-attempt state being reset and a reconnect.
   */
  private final void doSendFile(String file, short seq) throws LocalizedException2 {
    if (interrupted) {
      throw new LocalizedException2(Thread.currentThread().getName() + "[SendHandler.sendFile] interrupted!");
    }

    int times = 0;
    RpsOption option = new RpsOption((byte) 18, new byte[32768]);
    // Compression is used only when owner.isVerifySsl() is true, the path is not a reserved
    // numbered path and its extension is not one of the already compressed types.
    boolean zip = (owner.isVerifySsl() && !isReservedPath(file) && !isCompressedFile(file));

    if (RpsConfig.DEBUG) {
      if (zip)
        listener.fireDebug("Using zip for " + file);
      else
        listener.fireDebug("Using no-zip for " + file);
    }

    long totalInBytes = 0;
    long mtime = 0;
    CRC32 crc = new CRC32();
    File f = new File(file);
    totalInBytes = 0;
    mtime = f.lastModified();

    while (true) {
      if (interrupted)
        return;

      // Pre and post events wrap every attempt, so a retried file fires both events more than
      // once.
      listener.firePreReplicateFile(f);

      try {
        InputStream is = new FileInputStream(file);

        try {
          // With seq -1 the header is type 5 with -1, otherwise type 11 with the given sequence;
          // both are followed by the modification time as 8 bytes.
          if (seq == -1) {
            writeOption(this, new RpsOption((byte) 5, file), false);
            writeOption(this, new RpsOption((byte) 21, (short) - 1), false);
          }
          else {
            writeOption(this, new RpsOption((byte) 11, file), false);
            writeOption(this, new RpsOption((byte) 21, seq), false);
          }

          writeOption(this, new RpsOption((byte) 17, SizeFormatter2.longToBytes(mtime)), false);

          // The CRC object goes into the wrapping stream, so the value sent after the loop is
          // whatever that wrapper fed into it.
          if (zip) {
            writeOption(this, flagZipOn, false);
            is = new GzipCompressingInputStream(is, crc, true, false);
          }
          else {
            writeOption(this, flagZipOff, false);
            is = new CheckedInputStream(is, crc);
          }

          int count;
          int size = option.data.length;

          option.clear();
          option.type = 18;
          // Each read fills the frame's own array, and the frame length is set to the byte count
          // before it is sent.
          while ( (count = is.read(option.data, 0, size)) != - 1) {
            // An abort frame (type 22) is sent and the method returns without waiting for a reply;
            // the finally block still closes the input.
            if (interrupted) {
              // tell the server the transfer was aborted
              writeOption(this, new RpsOption((byte) 22, new byte[0]));
              return;
            }

            // sequence++ tests the old value, so the first check happens when it reaches 16384 and
            // then again every 16384 packets.
            if ( (sequence++ & 0x3fff) == 0) // check rate limits once every 16384 packets
              applyRateLimits(owner, recvQueue, sendQueue);

            // Without compression the total is the raw bytes read; with compression it is taken
            // from the wrapper after the loop.
            if (!zip)
              totalInBytes += (long) count;

            // empty reads send nothing
            if (count == 0)
              continue;

            option.length = count;
            writeOptionWithCode(this, option, true, (byte) 1);
          }
        } finally {
          is.close();
        }

        writeOption(this, new RpsOption((byte) 19, SizeFormatter2.longToBytes(crc.getValue())), false);

        if (zip) {
          totalInBytes = ( (GzipCompressingInputStream) is).getTotalBytes();
        }
        writeOption(this, new RpsOption((byte) 20, SizeFormatter2.longToBytes(totalInBytes)), false);

        writeOption(this, cmdFlush, true);

        RpsOption option2 = new RpsOption();
        readOption(inputStream, option2);
        if (option2.type != 0) {
          throw new LocalizedException2(option2.asString());
        }
        break;
      }
      catch (FileNotFoundException e) {
        listener.fireInfo("'" + file + "' has been removed.");
        break;
      }
      catch (IOException e) {
        String exception = e.getMessage();

        // times counts retries: failures seen with times 0 to 39 are retried and the failure seen
        // with times 40 throws, so a file gets 41 attempts.
        if (times >= 40) {
          String msg = "[SendHandler.sendFile]" +
                     " Stop resending '" + file + "'" +
                     " Reason='Failed to send file after " + Integer.toString(40) + " retries'" +
                     " Exception='" + exception + "'";
          throw new LocalizedException2(msg);
        }

        String msg = "[SendHandler.sendFile]" +
                   " Resending '" + file + "'" +
                   " Exception='" + exception + "'" +
                   " Sock : " + socket.toString();
        TimedLatch sleep = new TimedLatch();

        sleep.await(30000L);

        times++;
        listener.fireWarn(msg);

        // reconnect to server
        connected = false;
        // connected is cleared and each close is tried on its own, with failures only logged.
        try {
	      socket.close();
	    }
	    catch (Exception ex) {
	      listener.fireWarn("Error in closing: " + ex.getMessage());
	    }

	    try {
	    	inputStream.close();
	    }
	    catch (Exception ex) {
	      listener.fireWarn("Error in is closing: " +
	                        ex.getMessage());
	    }

	    try {
	    	outputStream.close();
	    }
	    catch (Exception ex) {
	      listener.fireWarn("Error in os closing: " +
	                        ex.getMessage());
	    }

        // State is rebuilt so the next attempt starts from a fresh buffer, checksum, total and
        // modification time.
        option = new RpsOption((byte) 18, new byte[32768]);
        zip = (owner.isVerifySsl() && !isReservedPath(file) && !isCompressedFile(file));
        crc = new CRC32();
        f = new File(file);
        totalInBytes = 0;
        mtime = f.lastModified();
        
        // A failed connect is only warned about, and the loop still goes on to the next attempt.
        try {	
        	connect();	
        } catch (Exception ex) {
    	  	listener.fireWarn("Error in connecting: " + ex.getMessage());
        }

      } finally {
    	// Runs even when the attempt throws, retries or returns early.
    	listener.firePostReplicateFile(f);
      }
    }
  }

  /**
   * connect
   */
  public final void connect() throws IOException {
    // The buffer is handed to the thread, and its text becomes the exception message when no
    // connection results.
    final StringBuffer errMsg = new StringBuffer("[SendHandler.connect][Unable to connnect] ");
    Thread connectThread = new ConnectThread(this, errMsg);

    try {
      connectThread.start();
      // Waits up to 180000 ms (3 * 60 * 1000); if connected is still false after that, errMsg is
      // thrown and the handshake is skipped.
      connectThread.join(3 * 60 * 1000);

      if (! connected) {
        throw new BackupException2(errMsg.toString());
      }

      handshake();
    } catch (InterruptedException e) {
    	e.printStackTrace();
    	String errorMsg = "[SendHandler.connect][InterruptedException]" + e.getMessage();
    	throw new BackupException2(errorMsg);
    }
      
  }

  /**
   * Sends a no-op, the user name (16), the domain (17) and the client version (13), then reads
   * replies until one of type 0. A type 13 reply carries the server version, which is logged once
   * and can enable autoReconnect. Any other type, or the end of the stream, throws with the reply
   * text.
   */
  private final void handshake() throws LocalizedException2 {
    writeOption(this, cmdNoop, false);
    writeOption(this, new RpsOption((byte) 16, owner.getUserName()), false);
    writeOption(this, new RpsOption((byte) 17, owner.getDomain()), false);
    writeOption(this, new RpsOption((byte) 13, ProductVersion.fullVersion), true);
    writeOption(this, cmdFlush);
    
    RpsOption option = new RpsOption();
    while (readOption(inputStream, option) != -1) {
      if (option.type == 13) {
        if (label == null) {
          label = option.asString();
          
          listener.fireInfo("RPS Version: " + label);
        }
        
        if (label != null && isVersionAtLeast(label, "5.1.0.6")) {
        	autoReconnect = true;
        }
        	
        option.clear();
      }
      else if (option.type == 0) {
        if (!autoReconnect) {
        	listener.fireInfo("Reconnection is not available. Please upgrade RPS to version 5.1.0.6 or above to avoid this problem");
        }
        
        connected = true;
        return;
      }
      else {
        throw new LocalizedException2(option.asString());
      }
    }

    throw new LocalizedException2(option.asString());
  }

  private static boolean isVersionAtLeast(String version, String min) {
    String[] a = version.trim().split("\\.");
    String[] b = min.split("\\.");
    for (int i = 0; i < Math.max(a.length, b.length); i++) {
      long x = versionPart(a, i);
      long y = versionPart(b, i);
      if (x != y)
        return x > y;
    }
    return true;
  }

  private static long versionPart(String[] parts, int i) {
    if (i >= parts.length)
      return 0;
    // Drops everything from the first non-digit on, so "6b" gives 6 and a part with no leading
    // digit gives 0.
    String s = parts[i].trim().replaceAll("\\D.*", "");
    return s.length() == 0 ? 0 : Long.parseLong(s);
  }

  /**
   * Matches the extension case-insensitively, so "PHOTO.JPG" counts; a null path does not.
   */
  private final boolean isCompressedFile(String local) {
    final String[] types = new String[] {
            ".zip", ".gz", ".bzip", ".rar", ".jpg", ".mp3", ".mpg", ".avi"};

    if (local == null)
      return false;

    String lower = local.toLowerCase();

    for (int i = 0; i < types.length; i++)
      if (lower.endsWith(types[i]))
        return true;

    return false;
  }

  /**
   * Accepts a path whose last name parses as a long and whose four nearest parent directory names
   * each start with "0x" and are four characters long, e.g. "/data/0x1a/0x2b/0x3c/0x4d/12345". Any
   * exception while walking the parents counts as false.
   */
  private final boolean isReservedPath(String prefix) {
    String name = PathUtils.getName(prefix);

    try {
      try {
        Long.parseLong(name);
      } catch (NumberFormatException e) {
        return false;
      }

      // each of the four parent directories must be named like 0x??
      for (int i = 0; i < 4; i++) {
        String parent = PathUtils.getParent(prefix);
        String parentName = PathUtils.getName(parent);
        if (parentName == null || !parentName.startsWith("0x") || parentName.length() != 4)
          return false;

        prefix = parent;
      }

      return true;
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Sends a reconnect request (type 12, "0") and skips replies until one of type 0, then closes,
   * waits a second and calls connect() every 10 seconds. Failures seen with count 0 to 100 are
   * retried and the next one is rethrown, so up to 102 connect attempts are made. After connecting
   * it waits for a further type 0 reply, and any IOException resets connectionType to 0 before it
   * is rethrown.
   */
  public final void reconnect() throws IOException {
    RpsOption cmd = new RpsOption((byte) 12, "0");

    TimedLatch sleep = new TimedLatch();

    try {
      writeOptionToStream(outputStream, cmd, true);
      cmd.clear();

      do
	        readOption(inputStream, cmd);
      while (cmd.type != 0);

      if(RpsConfig.DEBUG)
      	listener.fireInfo("[SendHandler.reconnect] Got REPLY_OK for CMD_RECONNECT");
      	
      // close() sends the close command and releases the old socket and streams before a new
      // connection is made.
      close();
      
      if(RpsConfig.DEBUG)
      	listener.fireInfo("[SendHandler.reconnect] Start Delay");
      
      sleep.await(1000L);

      int count = 0;

      while (true) {
        try {
        	if(RpsConfig.DEBUG)
        		listener.fireInfo("[SendHandler.reconnect] Trying to connect to the rps server");
        	
        	connect();
        	
        	if(RpsConfig.DEBUG)
        		listener.fireInfo("[SendHandler.reconnect] Connected to the rps server");
        } catch (IOException e) {
          if (count > 100)
            throw e;

          sleep.await(10000L);
          count++;
          continue;
        }

        cmd.clear();

        do
          readOption(inputStream, cmd);

        while (cmd.type != 0);

        if(RpsConfig.DEBUG)
        	listener.fireInfo("[SendHandler.reconnect] Got REPLY_OK for after reconnect");

        break;
      }

      if(RpsConfig.DEBUG)
      	listener.fireInfo("[SendHandler.reconnect] Completed successfully");
      
    }
    catch (IOException e) {
    	if(RpsConfig.DEBUG)
    		listener.fireInfo("[SendHandler.reconnect] Fail to reconnect." +
                        " Error='" + e.getMessage() + "'");
      
      super.connectionType = 0;
      
      throw e;
    }
  }

  public final LogEventDispatcher getListener() {
    return listener;
  }
}
