package com.ixdaria.obc;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * The file store FileStore.create gives: the files themselves on the local disk, keyed by path
 * (a relative key is taken under the store's folder; the secondary path is not used). It keeps no change log and no attribute
 * table, so writes go straight to the files and commit has nothing left to do.
 */
public class LocalFileStore extends FileStore
{
  private final File root;
  private boolean readOnly = false;
  private boolean closed = false;

  public LocalFileStore( File root, File secondaryPath )
  {
    this.root = root;
  }

  private File toFile( String key )
  {
    File file = new File( key );
    return file.isAbsolute() ? file : new File( root, key );
  }

  private void checkWritable( String key ) throws IOException
  {
    if ( readOnly || closed )
      throw new IOException( "[LocalFileStore] '" + key + "' cannot be written, the store is " + ( closed ? "closed" : "read-only" ) );
  }

  public boolean exists( String fKey )
  {
    return toFile( fKey ).exists();
  }

  public boolean isInitialized()
  {
    return root.isDirectory();
  }

  public boolean isClosed()
  {
    return closed;
  }

  public void setReadOnly( boolean readOnly )
  {
    this.readOnly = readOnly;
  }

  /** @return null: this store keeps no change log */
  public LogFileUtil getLockManager()
  {
    return null;
  }

  /** @return null: file attributes are the disk's own */
  public MetaManager getMetaManager()
  {
    return null;
  }

  public void flush()
  {
  }

  public List listFiles( String directory )
  {
    List list = new ArrayList();
    String[] names = toFile( directory ).list();
    for ( int i = 0; names != null && i < names.length; i++ )
      list.add( new File( directory, names[i] ).getPath() );
    return list;
  }

  public OutputStream openOutputStream( String key, boolean write ) throws IOException
  {
    return openOutputStreamWithLock( key, write, false, "LocalFileStore.openOutputStream" );
  }

  /**
   * write appends to the file; otherwise it is written anew.
   */
  public OutputStream openOutputStreamWithLock( String key, boolean write, boolean haveLocked, String msg ) throws IOException
  {
    checkWritable( key );
    File file = toFile( key );
    if ( file.getParentFile() != null )
      file.getParentFile().mkdirs();
    return new FileOutputStream( file, write );
  }

  public InputStream openInputStream( String key ) throws FileNotFoundException
  {
    return new FileInputStream( toFile( key ) );
  }

  /**
   * The arguments come as FileStore.getObjectWithOptions passes them: the open mode, the buffer
   * bits, whether to create, the cache bits, the cache flush mode and whether to buffer.
   */
  public RandomAccessStore newObject( String key, String lastModified, int attrUpdate, boolean isCreate, int noMin, int size, boolean writable )
  {
    File file = toFile( key );
    if ( isCreate && file.getParentFile() != null )
      file.getParentFile().mkdirs();
    return new RandomAccessStore( file, lastModified, attrUpdate, -1, noMin, size, writable );
  }

  public void setModifiedTime( String key, long lastModified )
  {
    toFile( key ).setLastModified( lastModified );
  }

  public void writeBytes( String key, long position, byte[] buffer, int offset, int length, boolean append )
  {
    try
    {
      checkWritable( key );
      RandomAccessFile file = new RandomAccessFile( toFile( key ), "rw" );
      try
      {
        file.seek( append ? file.length() : position );
        file.write( buffer, offset, length );
      }
      finally
      {
        file.close();
      }
    }
    catch ( IOException e )
    {
      throw new RuntimeException( "[LocalFileStore.writeBytes] " + key + ": " + e.getMessage(), e );
    }
  }

  public long getSize( String key )
  {
    return toFile( key ).length();
  }

  public void setLength( String key, long newLength )
  {
    setSize( key, newLength, true );
  }

  public void setSize( String key, long newSize, boolean writable )
  {
    try
    {
      checkWritable( key );
      RandomAccessFile file = new RandomAccessFile( toFile( key ), "rw" );
      try
      {
        file.setLength( newSize );
      }
      finally
      {
        file.close();
      }
    }
    catch ( IOException e )
    {
      throw new RuntimeException( "[LocalFileStore.setSize] " + key + ": " + e.getMessage(), e );
    }
  }

  public boolean rename( String orgKey, String newKey )
  {
    File to = toFile( newKey );
    if ( to.getParentFile() != null )
      to.getParentFile().mkdirs();
    return toFile( orgKey ).renameTo( to );
  }

  public boolean copy( String orgKey, String newKey, boolean preserveDate ) throws BackupException
  {
    try
    {
      File to = toFile( newKey );
      if ( to.getParentFile() != null )
        to.getParentFile().mkdirs();
      if ( preserveDate )
        Files.copy( toFile( orgKey ).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES );
      else
        Files.copy( toFile( orgKey ).toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING );
      return true;
    }
    catch ( IOException e )
    {
      throw new BackupException( "[LocalFileStore.copy] " + orgKey + " to " + newKey + ": " + e.getMessage() );
    }
  }

  public boolean delete( String key )
  {
    return toFile( key ).delete();
  }

  public boolean isLink( String key )
  {
    return Files.isSymbolicLink( toFile( key ).toPath() );
  }

  public long getTimestamp( String key )
  {
    return toFile( key ).lastModified();
  }

  // the callers (FileHeader2, BackupSetBase, BackupSetIndex) read it as "the key exists"
  public boolean isDeleted( String key )
  {
    return toFile( key ).exists();
  }

  public void ensureDirectory( String key ) throws BackupException
  {
    File dir = toFile( key );
    if ( !dir.isDirectory() && !dir.mkdirs() )
      throw new BackupException( "[LocalFileStore.ensureDirectory] Cannot create '" + dir + "'" );
  }

  public void close()
  {
    closed = true;
  }

  // with no change log the entries are in the files already

  protected void writeEntry( String key, long entryKey, byte entryType, long entryLength, Object value, boolean isAttrUpdate )
  {
  }

  protected void writeEntryWithName( String key, long entryKey, byte entryType, long entryLength, Object value, boolean isAttrUpdate, String l )
  {
  }

  void writeChunk( RandomAccessStore file, String expOriginPath, byte[] buf, int off, int len, boolean writeFrag )
  {
    file.write( buf, off, len );
  }

  void copyChunk( OutputStream output, String expOriginPath, byte[] buf, int off, int len ) throws BackupException
  {
    try
    {
      output.write( buf, off, len );
    }
    catch ( IOException e )
    {
      throw new BackupException( "[LocalFileStore.copyChunk] " + expOriginPath + ": " + e.getMessage() );
    }
  }

  public void commit()
  {
  }

  public void reset()
  {
  }

  /** @return the entries under the store's folder */
  public long getCount()
  {
    String[] names = root.list();
    return names == null ? 0 : names.length;
  }
}
