/*
 * Copies disk regions to a stream and back. The stream holds a padded text header, optional
 * length-prefixed blocks, and raw sector data. writeHeader and readHeader frame the header, and
 * writeBlock and readBlock frame arbitrary byte arrays. exportData reads each byte range in steps
 * of up to 256 sectors and appends the bytes with no framing. So importData must get the same
 * range lists, in the same order, to know how many bytes belong to each range. Both report integer
 * percent progress to an optional VddkProgressListener.
 */
package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.afc.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class VddkDeltaStream {
  /**
   * writeHeader and readHeader both use this fixed byte count, so they agree only while they share
   * it.
   */
  private static final int HEADER_LENGTH = "".length() + 10;

  /**
   * Caps the chunk buffer in readBlock, so a large declared length does not allocate a chunk
   * buffer of that size up front.
   */
  private static final int READ_CHUNK_SIZE = 65536;

  /*
   * header fields are separated by '|'; the header is padded with '|' to a fixed length
   */
  public static void writeHeader(BufferedOutputStream od, String serial) throws VddkException,
      IOException {

    serial = VddkHeader.toHeaderString(serial);
    // The formatted header must leave room for at least one '|' pad, so a header as long as
    // HEADER_LENGTH or longer is rejected.
    if (serial.length() >= HEADER_LENGTH)
      throw new VddkException("Fail to prepare delta file (VDDK)");

    while (serial.length() < HEADER_LENGTH)
      serial += "|";

    byte buffer[] = serial.getBytes();
    od.write(buffer);
  }

  public static String readHeader(BufferedInputStream id) throws VddkException, IOException {

    byte buffer[] = new byte[HEADER_LENGTH];
    int read = id.readNBytes(buffer, 0, HEADER_LENGTH);

    // A stream that ends before any header byte returns null rather than throwing.
    if (read <= 0)
      return null;

    String serial = StringUtil.trimTrailing((new String(buffer)), "");

    // A short read means the stream ended inside the header, which is reported as corruption.
    if (read != HEADER_LENGTH || !VddkHeader.isHeader(serial))
      throw new VddkException("File is corrupted (VDDK)");

    return VddkHeader.getFirstField(serial);
  }

  /*
   * writes a 4-byte little-endian length followed by the data; returns the data length
   */
  public static int writeBlock(BufferedOutputStream od, byte[] data) throws VddkException,
      IOException {

    if (data == null) {
      throw new VddkException("Fail to prepare delta file (VDDK)");
    }

    // Writes the length little-endian. Example: 300 (0x012C) is written as bytes 0x2C, 0x01, 0x00,
    // 0x00.
    byte[] nbuf = new byte[4];
    int nlen = data.length;
    int nx;

    for (int i = 0; i < 4; i++) {
      nx = (nlen >> 8 * i & 0xFF);
      nbuf[i] = (byte) nx;
    }

    od.write(nbuf);
    // An empty array writes only four zero bytes, and readBlock turns these back into null, not an
    // empty array.
    if (nlen > 0)
      od.write(data);

    return nlen;
  }

  /*
   * readBlock(BufferedInputStream id) return byte[] array
   */
  public static byte[] readBlock(BufferedInputStream id) throws VddkException, IOException {

    byte[] nbuf = new byte[4];
    int nlen = 0;
    int nlen2;
    int nlen3;
    int nread = id.readNBytes(nbuf, 0, 4);

    // Fewer than four bytes, including end of stream, leaves nlen at zero, so the method returns
    // null.
    if (nread == 4) {
      for (int i = 0; i < 4; i++) {
        // Masking with 0xFF undoes the byte's sign extension. Bytes 0x2C, 0x01, 0, 0 give 44 + 256
        // = 300.
        nlen2 = (nbuf[i] & 0x000000FF);
        nlen3 = nlen2 << (8 * i);
        nlen = nlen + nlen3;
      }
    }

    if (nlen > 0) {
      int nChunk = Math.min(nlen, READ_CHUNK_SIZE);
      ByteArrayOutputStream out = new ByteArrayOutputStream(nChunk);
      byte[] chunk = new byte[nChunk];
      int remaining = nlen;
      // read may return fewer bytes than asked, so the loop runs until the declared length is
      // collected or the stream ends.
      while (remaining > 0) {
        nread = id.read(chunk, 0, Math.min(remaining, chunk.length));
        if (nread <= 0)
          break;
        out.write(chunk, 0, nread);
        remaining -= nread;
      }
      // If the stream ended early, the partial block is dropped and corruption is reported.
      if (remaining == 0) {
        return out.toByteArray();
      }
      throw new VddkException("File is corrupted (VDDK)");
    }
    return null;
  }

  public static void exportData(BufferedOutputStream od, VddkSession session, long hDisk,
      ArrayList listStart, ArrayList listLen, VddkProgressListener listener) throws VddkException {
    // Missing arguments or list sizes that differ make the call a silent no-op: nothing is written
    // and no progress is reported.
    if (session == null || hDisk <= 0 || listStart == null || listStart.size() == 0
        || listLen == null || listLen.size() == 0 || listStart.size() != listLen.size())
      return;

    try {
      long size = 0;
      long blocks = 0;
      int nOld = -1;

      // Totals the sectors over all ranges, each length rounded up to whole sectors, as the
      // denominator for percent progress.
      for (Iterator it = listLen.iterator(); it.hasNext();) {        
        size += VddkHelper.sectorCount(session, hDisk, ((Long) it.next()).longValue());
      }

      for (int i = 0; i < listLen.size(); i++) {
        long lFrom = ((Long) listStart.get(i)).longValue();
        long lLen = ((Long) listLen.get(i)).longValue();

        VddkHelper.logMessage(session, "VDDK Export - Offset: " + lFrom + " , Length: " + lLen);

        // Offsets are truncated to the containing sector and lengths rounded up. With 512-byte
        // sectors, offset 1000 and length 100 export 1 sector starting at sector 1.
        lFrom = VddkHelper.byteToSector(session, hDisk, lFrom);
        lLen = VddkHelper.sectorCount(session, hDisk, lLen);

        // Reads at most 256 sectors per call, and the last step shrinks to the remainder: 600
        // sectors are read as 256, 256, 88.
        long step = 256;

        while (lLen > 0) {
          if (lLen < step) // final step
            step = lLen;

          // read byte array
          byte[] data = VddkHelper.readSectors(session, hDisk, lFrom, step);
          if (data == null)
            throw new VddkException("Fail to read data (VDDK)");

          // Percent counts the sectors done before this step, so it starts at 0, and the final 100
          // is sent after the loop.
          int percent = (int) ((blocks * 100) / size);

          // The listener is called only when the integer percent rises, and cancellation is
          // checked only at those points.
          if (nOld < percent) {
            nOld = percent;

            if (listener != null) {
              if (listener.isCancelled())
                throw new VddkException("Interrupted (VDDK)");
              else
                listener.onProgress(nOld);
            }
          }

          blocks = blocks + step;
          od.write(data);

          lFrom += step;
          lLen -= step;
        }
      }
    }
    catch (Exception e) {
      // Every failure is rewrapped, including the cancellation and read errors above and stream
      // IOExceptions. The inner message then appears in brackets in getMessage.
      throw new VddkException(e.getMessage(), e);
    }

    if (listener != null)
      listener.onProgress(100);
  }

  public static void importData(BufferedInputStream id, VddkSession session, long hDisk,
      ArrayList vmdkMeta, ArrayList listStart, ArrayList listLen, VddkProgressListener listener)
          throws VddkException, IOException {

    // Invalid arguments return before the metadata write, leaving the disk untouched.
    if (session == null || hDisk <= 0 || vmdkMeta == null || vmdkMeta.size() == 0
        || listStart == null || listStart.size() == 0 || listLen == null || listLen.size() == 0
        || listStart.size() != listLen.size())
      return;

    try {
      VddkHelper.writeMetaData(session, hDisk, vmdkMeta);
    }
    catch (Exception meteExp) {
      throw new VddkException("Fail to write meta data (VDDK)", meteExp);
    }

    long Rsecs = 256;
    // One reusable buffer sized for a full 256-sector step. Shorter final steps fill only its
    // front.
    byte buffer[] = new byte[(int) VddkHelper.sectorsToBytes(session, hDisk, Rsecs)];

    long size = 0;
    long blocks = 0;
    int nOld = -1;

    for (Iterator it = listLen.iterator(); it.hasNext();) {      
      size += VddkHelper.sectorCount(session, hDisk, ((Long) it.next()).longValue());
    }

    for (int i = 0; i < listLen.size(); i++) {
      long lStart = ((Long) listStart.get(i)).longValue();
      long lLength = ((Long) listLen.get(i)).longValue();

      long lFrom = VddkHelper.byteToSector(session, hDisk, lStart);
      long lLen = VddkHelper.sectorCount(session, hDisk, lLength);

      long step = Rsecs;

      VddkHelper.logMessage(session, "VDDK Import - Offset: " + lStart + " , Length: " + lLength
          + " (" + lFrom + " , " + lLen + ")");

      while (lLen > 0) {
        if (lLen < step) // final step
          step = lLen;

        // Bytes for this step: with 512-byte sectors, a final step of 88 sectors reads 45056
        // bytes.
        int nLen = (int) VddkHelper.sectorsToBytes(session, hDisk, step);

        // The stream must hold exactly the bytes exportData wrote for these ranges. A short read
        // aborts with the earlier ranges already written to disk.
        int nread = id.readNBytes(buffer, 0, nLen);
        if (nread != nLen)
          throw new VddkException("Fail to read data (VDDK)");

        int percent = (int) ((blocks * 100) / size);
        // Unlike exportData, this loop never asks the listener about cancellation.
        if (nOld < percent) {
          nOld = percent;
          if (listener != null)
            listener.onProgress(nOld);
        }

        blocks = blocks + step;
        VddkHelper.writeSectors(session, hDisk, lFrom, step, buffer);

        lFrom = lFrom + step;
        lLen = lLen - step;
      }
    }

    if (listener != null)
      listener.onProgress(100);
  }

}
