/*
 * Wraps a BackupFileSetValidator and forwards iteration and accessor calls to it. hasNext also
 * calls the onFinished hook when the validator has no more items, but only if a non-empty path
 * prefix is set. Subclasses may override onFinished; finish does nothing.
 */
package com.ixdaria.backup;

import java.util.ArrayList;
import java.util.Iterator;

public class BackupFileIterator
implements FinishableIterator, Iterator
{
  protected static final boolean debugEnabled = BackupFileSetValidator.debugEnabled;
  /**
   * Stays null after the no-argument constructor, so every delegating method then throws
   * NullPointerException.
   */
  private BackupFileSetValidator validator = null;

  public BackupFileIterator()
  {
  }

  public BackupFileIterator(BackupFileSetValidator validator)
  {
    this.validator = validator;
  }

  public void remove() {
    this.validator.remove();
  }

  public boolean hasNext() {
    if (!this.validator.hasNext()) {
      // The hook runs on every hasNext call made after the end, not just the first.
      if ((getPathPrefix() != null) && (getPathPrefix().length() > 0)) {
        onFinished();
      }
      return false;
    }

    return true;
  }

  public BackupFileEntry next() {
    return this.validator.next();
  }

  public void finish()
  {
  }

  public void setFlag(boolean flag)
  {
    this.validator.setFlag(flag);
  }

  public com.ixdaria.afc.event.EventHandler getEventSink()
  {
    return this.validator.getEventSink();
  }

  public String getPathPrefix()
  {
    return this.validator.getPathPrefix();
  }

  public ArrayList getPending()
  {
    return this.validator.getPending();
  }

  public boolean getHasMore()
  {
    return this.validator.getHasMore();
  }

  public ArrayList getExtra()
  {
    return this.validator.getExtra();
  }

  public void addExtra(Object entry)
  {
    this.validator.addExtra(entry);
  }

  protected void onFinished() {
  }
}
