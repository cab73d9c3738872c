package com.ixdaria.obc;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Where the index keeps a backup file: the folder name hashed from its client path.
 */
public class IndexFileLocator
{
    /**
     * The CRC32 of the path's UTF-8 bytes as four two-digit hex groups, highest first, each
     * "0x"-prefixed and joined by BackupSetConstants.HEX_SEPARATOR, as BackupFileSystem.formatHexId
     * gives it.
     */
    public static String formatHexId(String clientPath)
    {
        CRC32 crc = new CRC32();
        crc.update(clientPath.getBytes(StandardCharsets.UTF_8));
        long value = crc.getValue();
        StringBuffer sbHexId = new StringBuffer(32);
        for (int shift = 24; shift >= 0; shift -= 8)
        {
            long group = (value >> shift) & 0xff;
            if (shift != 24)
            {
                sbHexId.append(BackupSetConstants.HEX_SEPARATOR);
            }
            sbHexId.append("0x");
            if (group < 16)
            {
                sbHexId.append("0");
            }
            sbHexId.append(Long.toHexString(group));
        }
        return sbHexId.toString();
    }
}
