/*
 * Declares the abstract contract for a file's attribute record: long values stored, read and
 * removed by string key, the file and name it is bound to, and its path, directory and read-only
 * status.
 */
package com.ixdaria.backup;

import java.io.File;

public abstract class AbstractFileAttributes extends FileAttributesBase
{
    public abstract void putLong(String key, long value);

    public abstract long getLong(String key);

    public abstract void remove(String key);

    public abstract boolean isReadOnly();
    
    public abstract String getPath();
    
    public abstract boolean isDirectory();
    
    public abstract void setFile(File file);

    public abstract void setName(String name);
    
    public abstract boolean exists(String attributesName);
    
    public abstract String getName();
}
