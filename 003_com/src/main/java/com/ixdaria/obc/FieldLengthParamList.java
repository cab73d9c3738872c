/*
 * Builds a backup request as named parameters, where each constructor fills the set needed for one
 * kind of file operation, and it can also buffer file content in chunks. Content added with
 * appendData is kept as separate copied chunks and only emitted where the DATA parameter sits:
 * writeFields streams it chunk by chunk, and toByteArray joins it into one buffer. writeTagged and
 * computeLength frame the fields with a marker byte at each end, the UTF-8 archive name and two
 * 4-byte lengths, and getLength counts the buffered content so that both match what is written.
 * reset clears the buffered content together with the inherited parameters.
 */
package com.ixdaria.obc;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;
import java.util.Vector;

public class FieldLengthParamList extends BaseRequest
{

  public FieldLengthParamList(String pathname, String backupJob, long lastModified, String encoding, String agentVersion, long arcFileIdx, long originalSize, 
          String type, int dbSize, String parentBackupJob, String fpmit, String etype, long aosize)
  {
    // Delegates to the full constructor with the six mail parameters (mid, from, to, received
    // date, sent date, subject) set to empty strings.
    this(pathname, backupJob, lastModified, encoding, agentVersion, arcFileIdx, originalSize, type, dbSize, parentBackupJob, "", "", "", "", "", "", fpmit, etype, aosize);
  }

  public FieldLengthParamList(String remoteRelName, String backupJob, long lastModified, String agentVersion, String type)
  {
    setParam("FILE_NAME", remoteRelName);
    setParam("BACKUP_JOB", backupJob);
    setParam("LAST_MODIFIED", Long.toString(lastModified));
    setParam("CLIENT_VERSION", agentVersion);
    setParam("TYPE", type);
  }

  public FieldLengthParamList(String backupJob, String fromFile, String toFile, long lastModified, String agentVersion, String fpmit, String etype, long aosize)
  {
    setParam("BACKUP_JOB", backupJob);
    setParam("FROM_FILE", fromFile);
    setParam("TO_FILE", toFile);
    setParam("LAST_MODIFIED", Long.toString(lastModified));
    setParam("CLIENT_VERSION", agentVersion);
    setParam("FPMIT", fpmit);
    setParam("ETYPE", etype);
    setLongParam("AOSIZE", aosize);
  }

  public FieldLengthParamList(String backupJob, String fromBackupJob, String fromFile, String toBackupJob, String toFile, String agentVersion)
  {
    setParam("BACKUP_JOB", backupJob);
    setParam("FROM_BJOB", fromBackupJob);
    setParam("FROM_FILE", fromFile);
    setParam("TO_BJOB", toBackupJob);
    setParam("TO_FILE", toFile);
    setParam("CLIENT_VERSION", agentVersion);
  }

  public FieldLengthParamList(String pathname, String backupJob, long lastModified, String encoding, String agentVersion, long arcFileIdx, long originalSize, 
          String type, int dbSize, String parentBackupJob, String mid, String from, String to, String receivedDate, String sentDate, String subject, String fpmit, String etype, long aosize)
  {
    setParam("FILE_NAME", pathname);
    setParam("BACKUP_JOB", backupJob);
    setParam("LAST_MODIFIED", Long.toString(lastModified));
    // CHECKSUM starts at -1 until setChecksum replaces it.
    setLongParam("CHECKSUM", -1L);
    setLongParam("SEQ", arcFileIdx);
    setLongParam("OSIZE", originalSize);
    setParam("CRYPTO", encoding);
    setParam("CLIENT_VERSION", agentVersion);
    // DATA holds a one-character placeholder, and its presence is what makes writeFields,
    // toByteArray and getLength use the buffered chunks.
    setParam("DATA", "0");
    setParam("TYPE", type);
    setParam("DBSIZE", Integer.toString(dbSize));
    setParam("P_BJOB", parentBackupJob);
    setParam("MID", mid);
    setParam("MFROM", from);
    setParam("MTO", to);
    setParam("MSUB", subject);
    setParam("MRDATE", receivedDate);
    setParam("MSDATE", sentDate);
    setParam("FPMIT", fpmit);
    setParam("ETYPE", etype);
    setLongParam("AOSIZE", aosize);
  }

  public FieldLengthParamList(String backupJob, String fpmit, String type, String filename, long lastmodified, String etype, long aosize)
  {
    setParam("FILE_NAME", filename);
    setParam("BACKUP_JOB", backupJob);
    setParam("TYPE", type);
    setParam("FPMIT", fpmit);
    setParam("ETYPE", etype);
    setLongParam("AOSIZE", aosize);
    setParam("LAST_MODIFIED", Long.toString(lastmodified));
  }
  public final void setDeltaJob(String lastBackupId)
  {
    setParam("DELTA_JOB", lastBackupId);
  }

  public final void setChecksum(long checksum)
  {
    setLongParam("CHECKSUM", checksum);
  }

  public final void appendData(byte[] data, int offset, int length)
  {
    if(data == null)
      return;
    if(length == 0)
      return;
    // The chunk is copied, so the caller may reuse its array after this returns; an offset and
    // length outside the array make arraycopy throw before anything is recorded.
    byte[] buf = new byte[length];
    System.arraycopy(data, offset, buf, 0, length);
    dataChunks.add(buf);
    dataSize += data.length - offset >= length ? length : data.length - offset;
  }

  public final void setCompressedSize(long compressedSize)
  {
    setLongParam("CSIZE", compressedSize);
  }

  /**
   * Returns the number of bytes written: the header, every non-null field and the trailer.
   */
  public final int writeFields(OutputStream outputStream) throws IOException
  {
    outputStream.write(header);
    int len = header.length;
    for(ParamEntry entry : (LinkedList<ParamEntry>) fields)
    {
      if(entry != null)
        // the data chunks are written directly unless this is a copy request
        if("DATA".equals(entry.getName()) && getParam("FROM_FILE") == null)
          len += ParamEntry.writeChunks(outputStream, "DATA", dataChunks);
        else
          len += entry.write(outputStream);
    }

    outputStream.write(trailer);
    len += trailer.length;
    return len;
  }

  public final int writeTagged(String arcFile, OutputStream outputStream) throws IOException
  {
    if(arcFile == null)
      throw new IOException("[FieldLengthParamList.write] sFileTagIdx is null");
    // Layout is a marker byte, the 4-byte name length, the UTF-8 name, the 4-byte field length,
    // the fields, then a closing marker byte.
    outputStream.write(80);
    byte[] nameBytes = arcFile.getBytes("UTF8");
    int paramsLen = nameBytes.length;
    outputStream.write(SizeFormatter2.intToBytes(paramsLen));
    outputStream.write(nameBytes);
    paramsLen = getLength();
    outputStream.write(SizeFormatter2.intToBytes(paramsLen));
    writeFields(outputStream);
    outputStream.write(80);
    // The returned size adds the name and 10 framing bytes to getLength, e.g. a 7-byte name and
    // 100 field bytes give 117; the count returned by writeFields is not used.
    paramsLen += nameBytes.length + 4 + 1 + 1 + 4;
    return paramsLen;
  }

  public final byte[] toByteArray()
  {
    getParam("FROM_FILE");
    if(getParam("DATA") == null)
      return super.toByteArray();
    // Chunks are joined in the order they were appended into one array of dataSize bytes, which
    // then replaces the placeholder as the DATA value.
    byte[] buf = new byte[dataSize];
    int offset = 0;
    for(int i = 0; i < dataChunks.size(); i++)
    {
      byte[] chunk = (byte[]) dataChunks.elementAt(i);
      System.arraycopy(chunk, 0, buf, offset, chunk.length);
      offset += chunk.length;
    }

    setDataParam("DATA", buf);
    return super.toByteArray();
  }

  public final int getLength()
  {
    // The 1 subtracted matches the one-character "0" placeholder, whose place the buffered bytes
    // take; e.g. a parent length of 50 with 4096 buffered bytes gives 4145.
    if(getParam("DATA") != null)
      return super.getLength() - 1 + dataSize;
    else
      return super.getLength();
  }

  public final int computeLength(String arcFile)
  {
    byte[] arcFileBuf;
    try
    {
      arcFileBuf = arcFile.getBytes("UTF8");
    }
    catch(UnsupportedEncodingException e)
    {
      // If UTF-8 is unavailable the platform default charset is used; either way the sum mirrors
      // the layout written by writeTagged.
      arcFileBuf = arcFile.getBytes();
    }
    return 1 + 4 + arcFileBuf.length + 4 + getLength() + 1;
  }

  public final void reset()
  {
    dataChunks.clear();
    dataSize = 0;
    super.reset();
  }

  public final String getFileName()
  {
    return getParam("FILE_NAME");
  }

  private Vector dataChunks;
  private int dataSize;

  {
    // Initial capacity only; the vector grows as chunks are appended.
    dataChunks = new Vector(32);
    dataSize = 0;
  }
}
