/*
 * Search request that holds a pattern, a case flag, a root path, a recursion flag and a BackupFile
 * criteria, and serializes them to a byte buffer. encode writes the pattern, case flag, root,
 * recursion flag and then the criteria, and decode reads them back in the same order, so the two
 * must change together. modifiedTime and locale are not part of the encoding.
 */
package com.ixdaria.obc;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class SearchFileBean extends SimpleValue {
    protected String searchPattern;

    protected BackupFile searchCriteria;

    private boolean caseSensitive;

    private String searchRoot;

    private long modifiedTime;

    private boolean recursive;

    private Locale locale;

    public SearchFileBean() {
    }

    /**
     * Copy contructor.
     */
    public SearchFileBean(SearchFileBean sfc) {
        super(sfc);
        this.searchPattern = sfc.searchPattern;
        this.caseSensitive = sfc.caseSensitive;
        this.searchRoot = sfc.searchRoot;
        this.modifiedTime = sfc.modifiedTime;
        this.recursive = sfc.recursive;
        // The criteria reference is shared with the source bean, not duplicated.
        this.searchCriteria = sfc.searchCriteria;
        this.locale = sfc.locale;
    }

    public SearchFileBean(Locale locale, String searchPattern, BackupFile searchCriteria) {
        this.locale = locale;
        this.searchPattern = searchPattern;
        this.searchCriteria = searchCriteria;
        this.caseSensitive = false;
        // The root path is read from the criteria, so a null criteria throws NullPointerException
        // here.
        this.searchRoot = searchCriteria.getDecodedPath();
        this.modifiedTime = searchCriteria.getDataSize();
    }

    public final BackupFile getCriteria() {
        return this.searchCriteria;
    }

    public final void setRecursive(boolean recursive) {
        this.recursive = recursive;
    }

    /**
     * Because the offset is 0, the returned index equals the number of bytes encode advanced
     * through.
     */
    public final int finish() throws BackupException {
        return encode(null, 0, Integer.MAX_VALUE);
    }

    public final int encode(byte buf[], int iOffset, int iLimit) throws BackupException {
        int iIdx = iOffset;
        try {
            iIdx = StringUtil.writeString(this.searchPattern, "UTF8", buf, iIdx, true);
            iIdx = SizeFormatter2.writeBoolean(this.caseSensitive, buf, iIdx);
            iIdx = StringUtil.writeString(this.searchRoot, "UTF8", buf, iIdx, true);
            iIdx = SizeFormatter2.writeBoolean(this.recursive, buf, iIdx);
            // The criteria gets only the space that is left: with offset 10, limit 100 and iIdx at
            // 40, it receives 100 - 30 = 70.
            iIdx = this.searchCriteria.encode(buf, iIdx, iLimit - (iIdx - iOffset));

            // The check runs after all writes, so an overrun is reported only once the whole bean
            // has been encoded.
            if (iIdx > iOffset + iLimit) {
                throw new BackupException("[SearchFileBean.write] " + "iIdx=" + iIdx + " > iLength+iOffset=" + (iLimit + iOffset));
            }
        } catch (UnsupportedEncodingException ex) {
            throw new BackupException("[SearchFileBean.write] Unexpected UnsupportedEncodingException", ex);
        }

        return iIdx;
    }

    public final int decode(byte buf[], int iOffset, int iLimit) throws BackupException {
        StringBuffer sb = new StringBuffer(512);
        int iIdx = iOffset;
        try {
            iIdx = StringUtil.readString(buf, iIdx, true, "UTF8", sb);
            this.searchPattern = sb.toString();

            // Each boolean takes one byte, hence the post-increment.
            this.caseSensitive = SizeFormatter2.readBoolean(buf, iIdx++);

            iIdx = StringUtil.readString(buf, iIdx, true, "UTF8", sb);
            this.searchRoot = sb.toString();

            this.recursive = SizeFormatter2.readBoolean(buf, iIdx++);

            // Decoding always builds a fresh criteria rather than reusing the current one.
            this.searchCriteria = new BackupFile();
            iIdx = this.searchCriteria.decode(buf, iIdx, iLimit - (iIdx - iOffset));

            if (iIdx > iOffset + iLimit) {
                throw new BackupException("[SearchFileBean.parseBytes] " + "iIdx=" + iIdx + " > iLength+iOffset=" + (iLimit + iOffset));
            }
        } catch (UnsupportedEncodingException ex) {
            throw new BackupException("[SearchFileBean.write] Unexpected UnsupportedEncodingException", ex);
        }

        return iIdx;
    }

    public final Object clone() {
        return new SearchFileBean(this);
    }

}
