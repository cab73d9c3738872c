/*
 * Declares the abstract contract for a file entry: mode, length, path, owner, hidden and locked
 * flags, name and root directory, plus keyed timestamps that can be set, read, tested for and
 * removed.
 */
package com.ixdaria.obc;

import java.io.File;

public abstract class AbstractFileEntry extends ServerSettings
{

    public AbstractFileEntry()
    {
    }

    public abstract short getMode();

    public abstract long getLength();

    public abstract void setTimestamp(String key, long timestamp);

    public abstract long getTimestamp(String key);

    public abstract void removeEntry(String key);

    public abstract boolean isHidden();

    public abstract String getOwner();

    public abstract boolean isLocked();

    public abstract void setRoot(File file);

    public abstract void setName(String name);

    public abstract boolean exists(String key);

    public abstract String getPath();
}
