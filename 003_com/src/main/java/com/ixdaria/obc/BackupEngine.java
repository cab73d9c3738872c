/*
 * Declares a keyed record store: range iteration between two ByteKey bounds, record lookup and
 * storage, Row listener registration, and a start, stop, pause and reset lifecycle with a readable
 * state and a timeout.
 */
package com.ixdaria.obc;

import java.util.Iterator;

public interface BackupEngine extends DebugFlags {
  Iterator openIterator(ByteKey startKey, ByteKey endKey, boolean flag);
  
  TreeValueNode getRecord(ByteKey key);
  
  TreeValueNode getRecordAt(long position, InternalKeyNode node, ByteKey key);
  
  void setRecord(ByteKey key, Row row);
  
  void addListener(Row row);
  
  void removeListener(Row row);
  
  void start();
  
  void stop();
  
  void setPaused(boolean paused);
  
  void reset();
  
  boolean isRunning();
  
  int getState();
  
  void setTimeout(long timeout);
  
  public static final ByteKey defaultEngine = new NullBytesSource();
}
