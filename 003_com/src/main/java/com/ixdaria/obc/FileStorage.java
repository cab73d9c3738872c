/*
 * Declares what a file-backed store exposes: flushing pending data, its File and parent File,
 * length and position, a short value and flag bits. It also declares read-only, hidden and locked
 * attributes, each with a getter and a setter.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.IOException;

public abstract interface FileStorage
{
  public abstract void flush()
    throws IOException;

  public abstract File getFile();

  public abstract File getParentFile();

  public abstract long getLength();

  public abstract short getShortValue();

  public abstract void setShortValue(short value);

  public abstract short getFlags();

  public abstract void setFlags(short flags);

  public abstract void setLength(long length);

  public abstract boolean isReadOnly();

  public abstract void setReadOnly(boolean readOnly);

  public abstract boolean isHidden();

  public abstract void setHidden(boolean hidden);

  public abstract boolean isLocked();

  public abstract void setLocked(boolean locked);

  public abstract void setPosition(long position);
}
