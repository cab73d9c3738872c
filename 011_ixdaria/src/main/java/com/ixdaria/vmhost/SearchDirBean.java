package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.afc.util.ByteUtil;
import com.ixdaria.afc.util.StringUtil;
import lombok.SneakyThrows;

import java.io.UnsupportedEncodingException;

/**
 * Search result record for a folder; only the deleted flag and the file name are serialized, not
 * the BackupFile or the listed state.
 */
public class SearchDirBean extends BaseRecord {

    /** serialized deleted flag */
    private boolean deletedFlag = false;

    /** the backup file this bean stands for */
    protected BackupFile file;

    /** name of the backup file */
    private String fileName;
    private boolean listed = false;

    public SearchDirBean()
    {

    }

    /**
     * Create a new {@code SearchDirBean} object from another {@code SearchDirBean} object
     * @param src Source object of this {@code SearchDirBean} object
     */
    public SearchDirBean(SearchDirBean src) {
    	super(src);
    	this.deletedFlag = src.deletedFlag;
    	this.file = src.file;
    	this.fileName = src.fileName;
    	this.listed = src.listed;
    }

    /**
     * Initialize an instance of {@code SearchDirBean}
     * @param file An instance of {@code BackupFile} object
     */
    public SearchDirBean(BackupFile file) {
    	this.file = file;
    	this.fileName = file.getName();
    	this.deletedFlag = file.isDeleted();
    	// Starts as the deleted state; the searcher overwrites it through setListed.
    	this.listed = isDeleted();
    }

    /**
     * Get the internal {@code BackupFile} object
     * @return the internal {@code BackupFile} object
     */
    public BackupFile getFile() {
    	return this.file;
    }

    /**
     * Get whether the backup file stands for a deleted file or folder
     * @return true if deleted, false otherwise
     */
    public boolean isDeleted()
    {
        return this.file != null ? this.file.isDeleted() : this.deletedFlag;
    }

    /**
     * Set whether the file is listed in the search result<br/>
     * @param listed true for listed, false otherwise
     */
    public void setListed(boolean listed) {
    	this.listed = listed;
    }

    @Override
    public int getBytesSize() throws BackupException {
        // Passes a null buffer and the largest size so write only advances the index; with offset
        // 0 the end index is the byte size.
        return write(null, 0, Integer.MAX_VALUE);
    }

    @Override
    public int write(byte[] bBuffer, int iOffset, int iSize)
        throws BackupException
    {
        try {
            int iIdx = iOffset;

            // Layout is the deleted flag, then the UTF-8 file name; parseBytes reads in the same
            // order.
            iIdx = ByteUtil.writeBoolean(deletedFlag, bBuffer, iIdx);
            iIdx = StringUtil.writeString(fileName, "UTF8", bBuffer, iIdx, true);

            // The bound is checked only after both fields are written.
            if (iIdx > iSize + iOffset)
            {
                throw new BackupException("[SearchDirBean.write] iIdx=" + iIdx + " > iLength+iOffset=" + (iSize+iOffset));
            }
            return iIdx;
        }
        catch (UnsupportedEncodingException e)
        {
            throw new BackupException("[SearchDirBean.write] Unexpected UnsupportedEncodingException");
        }
    }

    /**
     * SneakyThrows lets the checked BackupException leave a method that declares none.
     */
    @Override
    @SneakyThrows
    public int parseBytes(byte[] bBuffer, int iOffset, int iSize) {
        try {
        	int iIdx = iOffset;
            StringBuffer sbTmp = new StringBuffer(512);

            // The flag takes exactly one byte, hence the plain increment.
            deletedFlag = ByteUtil.readBoolean(bBuffer, iIdx++);
            iIdx = StringUtil.readString(bBuffer, iIdx, true, "UTF8", sbTmp);
            fileName = sbTmp.toString();

            if (iIdx > iSize + iOffset)
            {
                throw new BackupException("[SearchDirBean.parseBytes] iIdx=" + iIdx + " > iLength+iOffset=" + (iSize+iOffset));
            }
            return iIdx;
        }
        catch (UnsupportedEncodingException e)
        {
            throw new BackupException("[SearchDirBean.parseBytes] Unexpected UnsupportedEncodingException", e);
        }
    }

	@Override
	public Object clone() {
		// The copy shares the same BackupFile instance.
		return new SearchDirBean(this);
	}
}
