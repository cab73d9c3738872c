/*
 * Stores a set of records in a fixed-size header block at the start of a file. Writing and reading
 * go either through a FileStore or, when none is given, directly through java.io. A payload that
 * fits after the 6-byte block id is written as one block: id, records, then 0xFF filler up to
 * headerSize. A larger payload leaves a padding-only block with the 5A id in the main file, and
 * the records go to the extension file behind the 5B id. read reverses this by choosing the path
 * from the id it finds first, and parseRecordsFrom stops at the first 0xFF byte, which is where
 * the filler starts.
 */
package com.ixdaria.obc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class FileHeader2 extends BaseRequest
{
  public final static byte[] MAGIC_HEADER = new byte[] {0x01, 0x02, 0x03, 0x04, 0x05, 0x06};
  public final static byte[] HEADER_ID_5A = new byte[] {0x05, 0x0A, 0x00, 0x00, 0x00, 0x00};
  public final static byte[] HEADER_ID_5B = new byte[] {0x05, 0x0B, 0x00, 0x00, 0x00, 0x00};
  private static final int MAGIC_LENGTH = MAGIC_HEADER.length;
  /**
   * Id of the block most recently written or read. Each write path reassigns it before calling
   * writeBlock or writeExtFile, which copy it to the front of the output.
   */
  private byte[] currentHeader = new byte[] {0x01, 0x02, 0x03, 0x04, 0x05, 0x06};
  private File file;
  private File extFile;
  /**
   * Total block size in bytes, id included; record bytes may use headerSize minus 6.
   */
  private int headerSize;
  private FileStore fileSystem;

  public FileHeader2(File file, int headerSize, FileStore fileSystem)
  {
    this(file, null, headerSize, fileSystem);
  }

  public FileHeader2(File file, File extFile, int headerSize, FileStore fileSystem)
  {
    this.file = file;
    this.extFile = extFile;
    this.headerSize = headerSize;
    this.fileSystem = fileSystem;
  }

  /**
   * Returns headerSize minus the current id length in bytes, all 0xFF. It is used as the main-file
   * body when the records live in the extension file.
   */
  private final byte[] buildPadding()
  {
    byte[] paddingHeader = new byte[headerSize - currentHeader.length];
    for (int i = 0; i < paddingHeader.length; i++)
    {
      paddingHeader[i] = (byte)0xFF;
    }
    return paddingHeader;
  }

  public final void parseRecords(byte[] payload) throws ScheduleIOException
  {
    parseRecordsFrom(payload, 0);
  }

  /**
   * Rebuilds the record list from startingAt. Each record's size moves the offset forward. A byte
   * of -1 (0xFF, the filler) or the end of the array ends the loop. For example, records of 10 and
   * 20 bytes followed by filler give two records, with the loop stopping at offset 30.
   */
  public final void parseRecordsFrom(byte[] payload, int startingAt)
    throws ScheduleIOException
  {
    clearRecords();
    HeaderRecord aRecord;
    for (int offset = startingAt;
         payload.length > offset && payload[offset] != -1;
         offset += aRecord.getSize())
    {
      aRecord = HeaderRecordFactory.createRecord(payload, offset);
      addRecord(aRecord);
    }
  }

  public final void write() throws IOException
  {
    writeFile(true);
  }

  public final void writeFile(boolean truncate) throws IOException
  {
    writeTo(truncate, null);
  }

  public final void writeTo(boolean truncate, DataOutput out)
    throws IOException
  {
    byte[] buff = super.getPayload();

    // a payload that does not fit into the header block is written to the extension file
    if (buff.length > (headerSize - currentHeader.length))
    {
      // The payload is fetched again after setValue rather than reusing buff. With headerSize 512,
      // payloads of up to 506 bytes take the single-block path.
      setValue("TYPE", "ATT");
      writeExtended(super.getPayload(), truncate, out);
    }
    else
    {
      writeSingle(buff, truncate, out);
    }
  }

  /**
   * Writes the main file first, then the extension file. currentHeader is switched before each
   * step, because both writers take the id from that field.
   */
  private final void writeExtended(byte[] payload, boolean truncate, DataOutput out)
    throws IOException
  {
    currentHeader = HEADER_ID_5A;
    writeBlock(buildPadding(), this.file, truncate, out);

    currentHeader = HEADER_ID_5B;
    writeExtFile(payload, extFile, truncate);
  }

  private final void writeSingle(byte[] buffer, boolean truncate, DataOutput out)
    throws IOException
  {
    currentHeader = MAGIC_HEADER.clone();
    writeBlock(buffer, this.file, truncate, out);
  }

  /**
   * When out is given and the target file is missing or empty, the full block goes to out and the
   * file is not touched. Otherwise out is ignored and the block overwrites the first headerSize
   * bytes of the file.
   */
  private final void writeBlock(byte[] buffer, File aFile, boolean truncate, DataOutput out)
    throws IOException
  {
    File parentDir = aFile.getParentFile();

    if (parentDir != null && !parentDir.exists())
      parentDir.mkdirs();
    // Removes a directory that sits at the file's path so the file can be opened for writing.
    if (aFile.exists() && aFile.isDirectory())
      aFile.delete();

    if (out != null && (!aFile.exists() || aFile.length() == 0))
    {
      byte[] writeBuff = new byte[headerSize];
      System.arraycopy(currentHeader, 0, writeBuff, 0, currentHeader.length);
      System.arraycopy(buffer, 0, writeBuff, currentHeader.length, buffer.length);

      for (int i = currentHeader.length + buffer.length; i < writeBuff.length; i++)
      {
        writeBuff[i] = (byte) 0xFF;
      }
      out.write(writeBuff);

      return;
    }

    // Without a FileStore, the block is written through RandomAccessFile, and truncate plays no
    // part. With a FileStore, truncate is passed on when the object is opened.
    if (fileSystem == null)
    {
      RandomAccessFile raf = new RandomAccessFile(aFile, "rw");
      try
      {
        raf.seek(0);
        byte[] writeBuff = new byte[headerSize];
        System.arraycopy(currentHeader, 0, writeBuff, 0, currentHeader.length);
        System.arraycopy(buffer, 0, writeBuff, currentHeader.length, buffer.length);
        for (int i = currentHeader.length + buffer.length; i < writeBuff.length; i++)
        {
          writeBuff[i] = (byte) 0xFF;
        }
        raf.write(writeBuff);
      }
      finally
      {
        raf.close();
      }
    }
    else
    {
      RandomAccessStore raf = fileSystem.getObjectWithFlags(aFile.getPath(), "rw", truncate, false);
      try
      {
        raf.seek(0L);
        byte[] writeBuff = new byte[headerSize];
        System.arraycopy(currentHeader, 0, writeBuff, 0, currentHeader.length);
        System.arraycopy(buffer, 0, writeBuff, currentHeader.length, buffer.length);
        for (int i = currentHeader.length + buffer.length; i < writeBuff.length; i++)
        {
          writeBuff[i] = (byte) 0xFF;
        }
        raf.write(writeBuff);
      }
      finally
      {
        raf.close();
      }
    }
  }

  /**
   * Writes the id, then the whole payload. The payload may run past headerSize. Filler is appended
   * only when id plus payload are shorter than headerSize.
   */
  private final void writeExtFile(byte[] buffer, File aFile, boolean truncate)
    throws IOException
  {
    if (fileSystem == null)
    {
      File parentDir = aFile.getParentFile();
      if (parentDir != null && !parentDir.exists())
        parentDir.mkdirs();
      if (aFile.exists() && aFile.isDirectory())
        aFile.delete();

      OutputStream out = new BufferedOutputStream(new FileOutputStream(aFile), 2048);

      try
      {
        out.write(currentHeader);
        out.write(buffer);
        if (buffer.length + currentHeader.length < headerSize)
        {
          byte[] cBuff = new byte[headerSize - currentHeader.length - buffer.length];
          for (int i = 0; i < cBuff.length; i++)
          {
            cBuff[i] = (byte) 0xFF;
          }
          out.write(cBuff);
        }
      }
      finally
      {
        out.close();
      }
    }
    else
    {
      String fileName = aFile.getPath();
      File parentDir = aFile.getParentFile();
      // Through the FileStore, an existing extension file is deleted first and then opened with a
      // lock through the store.
      if (parentDir != null && !fileSystem.isDeleted(parentDir.getPath()))
        fileSystem.ensureDirectory(parentDir.getPath());
      if (fileSystem.exists(fileName))
        fileSystem.delete(fileName);

      OutputStream out = fileSystem.openOutputStreamWithLock(fileName, false, truncate, "FileHeader.writeExt");

      try
      {
        out.write(currentHeader);
        out.write(buffer);
        if (buffer.length + currentHeader.length < headerSize)
        {
          byte[] cBuff = new byte[headerSize - currentHeader.length - buffer.length];
          for (int i = 0; i < cBuff.length; i++)
          {
            cBuff[i] = (byte) 0xFF;
          }
          out.write(cBuff);
        }
      }
      finally
      {
        out.close();
      }
    }
  }

  /**
   * Reads the 6-byte id and branches on it. A full match of the magic id parses the remaining
   * headerSize minus 6 bytes as records. The 5A and 5B ids are recognised by their first two bytes
   * only. 5A redirects to the extension file. 5B in the main file, or any other id, raises an
   * exception.
   */
  public final void read() throws IOException
  {
    InputStream in = fileSystem != null ?
                     fileSystem.openInputStream(this.file.getPath()) :
                     new BufferedInputStream(new FileInputStream(this.file), 2048);

    try
    {
      currentHeader = new byte[MAGIC_LENGTH];
      readFully(in, currentHeader);
      if (Arrays.equals(MAGIC_HEADER, currentHeader))
      {
        byte[] config = new byte[headerSize - currentHeader.length];
        readFully(in, config);
        parseRecords(config);
      }
      else if (HEADER_ID_5A[0] == currentHeader[0] && HEADER_ID_5A[1] == currentHeader[1])
      {
        readExt();
      }
      else if (HEADER_ID_5B[0] == currentHeader[0] && HEADER_ID_5B[1] == currentHeader[1])
      {
        String message = "Found HEADER_ID_5B for file '" + file.toString() + "'";
        throw new FileHeaderException(message);
      }
      else
      {
        String message = "Incorrect file header '" + file.toString() + "'";
        throw new ObcException(message);
      }
    }
    finally
    {
      in.close();
    }
  }

  /**
   * The extension file must begin with the 5B id, again checked on its first two bytes; the rest
   * of the stream is handed to readRecords.
   */
  private final void readExt() throws IOException
  {
    byte[] header = new byte[MAGIC_LENGTH];
    InputStream in  = (fileSystem != null) ?
                      fileSystem.openInputStream(extFile.getPath()) :
                      new BufferedInputStream(new FileInputStream(extFile), 2048);
    try
    {
      readFully(in, header);
      if (HEADER_ID_5B[0] == header[0] && HEADER_ID_5B[1] == header[1])
      {
        readRecords(in);
      }
      else
      {
        String message = "[FileHander.readHeaderExt] Cannot find HEADER_ID_5B for '" + extFile.toString() + "'";
        throw new ObcException(message);
      }
    }
    finally
    {
      in.close();
    }
  }

  public final byte[] getPayload()
  {
    return buildPayload();
  }

  /**
   * Always uses the magic id, whatever currentHeader holds, and pads with 0xFF to headerSize. The
   * getPayload override therefore returns a whole block, while writeTo uses super.getPayload for
   * the raw records.
   */
  public final byte[] buildPayload()
  {
    byte[] buff = super.getPayload();
    byte[] header = new byte[headerSize];
    System.arraycopy(MAGIC_HEADER, 0, header, 0, MAGIC_HEADER.length);
    System.arraycopy(buff, 0, header, MAGIC_HEADER.length, buff.length);

    for (int i = MAGIC_HEADER.length + buff.length; i < header.length; i++)
    {
      header[i] = (byte)0xFF;
    }
    return header;
  }

  /**
   * Loops until the buffer is full, because a single read may return fewer bytes than asked. An
   * end of stream before that throws ScheduleIOException.
   */
  private static final void readFully(InputStream in, byte[] buffer)
    throws IOException
  {
    int readBytes = 0;
    do
    {
      int readCount = in.read(buffer, readBytes, buffer.length - readBytes);
      if (readCount == -1)
      {
        throw new ScheduleIOException("Block Corruption");
      }
      readBytes += readCount;
    } while (readBytes != buffer.length);
  }
}
