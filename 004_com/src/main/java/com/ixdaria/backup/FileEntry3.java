/*
 * Abstract file entry that adds metadata accessors to AbstractFileEntry: size, count, sequence,
 * type and flags, times, owner, permission, hash, encoding, version and comment, plus a link to a
 * parent entry of the same type. Only some properties have setters here, so the others are
 * read-only through this type.
 */
package com.ixdaria.backup;

import java.io.File;

public abstract class FileEntry3 extends AbstractFileEntry
{
 public abstract File getFile();
  
 public abstract void setCount(long count);
 
 public abstract long getCount();
 
 public abstract boolean isDeleted();

 public abstract boolean isCompressed();

 public abstract void setSize(long size);

 public abstract String getPermission();

 public abstract void setLastModified(String lastModified);

 public abstract void setDisplayName(String displayName);

 public abstract boolean isPermitted();

 public abstract void setSequence(long sequence);

 public abstract void setType(int type);

 public abstract void setFlags(int flags);

 public abstract FileEntry3 getParent();

 public abstract long getSequence();

 public abstract int getType();

 public abstract int getFlags();

 public abstract String getDisplayName();

 public abstract String getExtType();

 public abstract String getLastModified();

 public abstract long getSize();

 public abstract String getHash();

 public abstract String getDirName();

 public abstract String getName2();

 public abstract String getStatus();

 /**
  * Gives the modification time as a number, alongside the string form from getLastModified.
  */
 public abstract long getModifiedTime();

 public abstract String getPath();

 public abstract String getOwner();

 public abstract String getLogString();

 public abstract String getFileType();

 public abstract void setFileType(String fileType);

 public abstract String getOwnerName();

 public abstract String getEncoding();

 public abstract String getVersion();

 public abstract String getSubType();

 public abstract boolean isDirectory();

 public abstract String getComment();

 public abstract void setComment(String comment);
}
