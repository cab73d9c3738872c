/*
 * Holds a search directory and turns its Unicode flag and decoded path into bytes and back. encode
 * writes the flag and then the path as a UTF8 string, returning the index just past the data.
 * decode reads them in the same order, taking the flag as a single byte.
 */
package com.ixdaria.obc;

import java.io.UnsupportedEncodingException;

public class SearchDirBean extends SimpleValue
{
    private boolean unicodeFlag;
    protected BackupFile dirSpec;
    private String dirPath;

    public SearchDirBean()
    {
        unicodeFlag = false;
    }

    public SearchDirBean(SearchDirBean that)
    {
        super(that);
        unicodeFlag = false;
        // Fields are copied by reference, so the copy and the source share the same BackupFile.
        unicodeFlag = that.unicodeFlag;
        dirSpec = that.dirSpec;
        dirPath = that.dirPath;
    }

    public SearchDirBean(BackupFile dirSpecArg)
    {
        unicodeFlag = false;
        dirSpec = dirSpecArg;
        dirPath = dirSpecArg.getDecodedPath();
    }

    public final BackupFile getSearchDir()
    {
        return dirSpec;
    }

    /**
     * Calls encode with no buffer, offset 0 and Integer.MAX_VALUE as the length, so the bound
     * check cannot fail here.
     */
    public final int finish()
        throws BackupException
    {
        return encode(null, 0, Integer.MAX_VALUE);
    }

    public final int encode(byte bytes[], int iOffsetArg, int iLength)
        throws BackupException
    {
        int iOffset = iOffsetArg;
        try
        {
            int iIdx = SizeFormatter2.writeBoolean(unicodeFlag, bytes, iOffset);
            iIdx = StringUtil.writeString(dirPath, "UTF8", bytes, iIdx, true);
            // The end index is compared with offset plus length after writing; for example, offset
            // 10 and length 20 reject any end index above 30.
            if (iIdx > iLength + iOffsetArg)
            {
                throw new BackupException(new StringBuffer().append("[SearchDirBean.write] iIdx=").append(iIdx).append(" > iLength+iOffset=").append(iLength + iOffsetArg).toString());
            }
            return iIdx;
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new BackupException("[SearchDirBean.write] Unexpected UnsupportedEncodingException");
        }
    }

    public final int decode(byte bytes[], int iOffsetArg, int iLength)
        throws BackupException
    {
        int iOffset = iOffsetArg;
        try
        {
            StringBuffer strBuf = new StringBuffer(512);
            unicodeFlag = SizeFormatter2.readBoolean(bytes, iOffset++);
            int iIdx = StringUtil.readString(bytes, iOffset, true, "UTF8", strBuf);
            dirPath = strBuf.toString();
            // The fields are already updated when this check throws, and decode never sets the
            // BackupFile.
            if (iIdx > iLength + iOffsetArg)
            {
                throw new BackupException(new StringBuffer().append("[SearchDirBean.parseBytes] iIdx=").append(iIdx).append(" > iLength+iOffset=").append(iLength + iOffsetArg).toString());
            }
            return iIdx;
        }
        catch (UnsupportedEncodingException ex)
        {
            throw new BackupException("[SearchDirBean.parseBytes] Unexpected UnsupportedEncodingException", ex);
        }
    }

    public final Object clone()
    {
        return new SearchDirBean(this);
    }
}
