/*
 * Abstract storage back end for backup data. Subclasses supply existence checks, streams, sizes,
 * renames, copies, deletes, entry and chunk writes, and commit/reset. Callers get a store from
 * open or create, both of which construct a LocalFileStore, then work on keys through the abstract
 * methods. The three getObject variants are thin wrappers that all end in newObject with fixed
 * numeric arguments.
 */
package com.ixdaria.obc;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Interface to a file system.
 */
public abstract class FileStore
{
  public abstract  boolean exists( String fKey ) throws BackupException;

  public abstract  boolean isInitialized();

  public abstract  boolean isClosed();

  public abstract  void setReadOnly( boolean readOnly ) throws BackupException;

  public abstract  LogFileUtil getLockManager();

  public abstract  MetaManager getMetaManager();

  public abstract  void flush() throws IOException;

  /**
      List the files inside a directory.
   */
  public abstract  List listFiles( String directory ) throws BackupException;

  /**
      Create an output stream to write to a file.
   */
  public abstract  OutputStream openOutputStream( String key, boolean write ) throws IOException;

  public abstract  OutputStream openOutputStreamWithLock( String key, boolean write, boolean haveLocked, String msg ) throws IOException;


  public abstract  InputStream openInputStream( String key ) throws BackupException, FileNotFoundException;

  /**
   * Same as getObjectWithFlags with format set to true, so attrUpdate 11 is passed through
   * getObjectWithOptions.
   */
  public final RandomAccessStore getObject( String key, String lastModified, boolean writable )
  {
    return getObjectWithOptions( key, lastModified, 11, writable, true );
  }

  public final RandomAccessStore getObjectWithFlags( String key, String lastModified, boolean writable, boolean format )
  {
    return getObjectWithOptions( key, lastModified, 11, writable, format );
  }

  /**
   * The fixed values 18 and 0 fill newObject's noMin and size. Arguments map by position: this
   * method's writable goes into newObject's isCreate slot, and format into newObject's writable
   * slot.
   */
  public final RandomAccessStore getObjectWithOptions( String key, String lastModified, int attrUpdate, boolean writable, boolean format )
  {
    return newObject( key, lastModified, attrUpdate, writable, 18, 0, format );
  }

  public abstract  RandomAccessStore newObject( String key, String lastModified, int attrUpdate, boolean isCreate,  int noMin, int size, boolean writable );

  public abstract  void setModifiedTime( String key, long lastModified );

  public abstract  void writeBytes( String key, long position, byte[] buffer, int offset, int length, boolean append );

  public abstract  long getSize( String key ) throws BackupException;

  public abstract  void setLength( String key, long newLength );

  public abstract  void setSize( String key, long newSize, boolean writable );

  public abstract  boolean rename( String orgKey, String newKey ) throws BackupException;

  public abstract  boolean copy( String orgKey, String newKey, boolean preserveDate ) throws BackupException;

  public abstract  boolean delete( String key );

  public abstract  boolean isLink( String key ) throws IOException;

  public abstract  long getTimestamp( String key );

  public abstract  boolean isDeleted( String key );

  public abstract  void ensureDirectory( String key ) throws BackupException;

  public abstract  void close() throws IOException;

  protected abstract  void writeEntry( String key, long entryKey, byte entryType, long entryLength, Object value, boolean isAttrUpdate );

  protected abstract  void writeEntryWithName( String key, long entryKey, byte entryType, long entryLength, Object value, boolean isAttrUpdate, String l );

  /**
   * Package-private, so only a subclass in com.ixdaria.obc can implement these two.
   */
  abstract void writeChunk( RandomAccessStore file, String expOriginPath, byte[] buf, int off, int len, boolean writeFrag );

  /**
   * Like writeChunk it has package access, but it sends the bytes to an OutputStream instead of a
   * RandomAccessStore and can throw BackupException.
   */
  abstract void copyChunk( OutputStream output, String expOriginPath, byte[] buf, int off, int len ) throws BackupException;


  public abstract  void commit() throws BackupException;

  public abstract  void reset();

  public abstract  long getCount();

  /**
   * Opens a store with no secondary path; it is exactly create(path, null).
   */
  public static final FileStore open( File path ) throws IOException
  {
    return create( path, null );
  }

  /**
   * Always returns a new LocalFileStore; secondaryPath may be null, as open passes it.
   */
  public static final FileStore create( File path, File secondaryPath ) throws IOException
  {
    return new LocalFileStore( path, secondaryPath );
  }

}
