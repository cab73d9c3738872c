package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.afc.util.ByteUtil;
import com.ixdaria.afc.util.StringUtil;
import lombok.SneakyThrows;

import java.io.UnsupportedEncodingException;
import java.util.Locale;

/**
 * Search result record for a file; the locale is kept in memory but not serialized.
 */
public class SearchFileBean extends BaseRecord {

	protected String backupSet;
	protected BackupFile file;
	private boolean compressed;
	private String fileName;
	private long dataSize;
	private boolean selected;
	private Locale locale;

	public SearchFileBean()
	{

	}

	/**
	 * Create an instance of {@code SearchFileBean} from another instance of {@code SearchFileBean}
	 * @param src Source object to create new instance
	 */
	public SearchFileBean(SearchFileBean src) {
		super(src);
		this.backupSet = src.backupSet;
		this.file = src.file;
		this.compressed = src.compressed;
		this.fileName = src.fileName;
		this.dataSize = src.dataSize;
		this.selected = src.selected;
		this.locale = src.locale;
	}

	/**
	 * Initialize an instance of {@code SearchFileBean}
	 * @param locale The {@code Locale} object need to work with
	 * @param backupSet Name of the backup set that references to
	 * @param file Corresponding {@code BackupFile} object
	 */
	public SearchFileBean(Locale locale, String backupSet, BackupFile file) {
		this.locale = locale;
		this.backupSet = backupSet;
		this.file = file;
		// Always starts uncompressed.
		this.compressed = false;
		this.fileName = file.getName();
		this.dataSize = file.getDataSize();
	}

	/**
	 * Get the internal {@code BackupFile} object
	 * @return the internal {@code BackupFile} object
	 */
	public BackupFile getFile() {
		return this.file;
	}

	/**
	 * Set whether the file is selected in the search result<br/>
	 * @param selected true for selected, false otherwise
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	@Override
	public int getBytesSize() throws BackupException {
	    return write(null, 0, Integer.MAX_VALUE);
	}

	@Override
	public int write(byte[] bBuffer, int iOffset, int iSize)
	    throws BackupException
	{
	    try {
	        int iIdx = iOffset;

	        // Layout: backup set name, compressed flag, file name, selected flag, then the
	        // BackupFile's own bytes; parseBytes must read in this order.
	        iIdx = StringUtil.writeString(this.backupSet, "UTF8", bBuffer, iIdx, true);
	        iIdx = ByteUtil.writeBoolean(compressed, bBuffer, iIdx);
	        iIdx = StringUtil.writeString(fileName, "UTF8", bBuffer, iIdx, true);
	        iIdx = ByteUtil.writeBoolean(selected, bBuffer, iIdx);
	        // The file gets only the space left: for offset 10, size 100 and a header ending at
	        // 40, it gets 70.
	        iIdx = file.write(bBuffer, iIdx, iSize - (iIdx - iOffset));

	        if (iIdx > iSize + iOffset)
	            throw new BackupException("[SearchFileBean.write] iIdx=" + iIdx + " > iLength+iOffset=" + (iSize+iOffset));

	        return iIdx;
	    }
	    catch (UnsupportedEncodingException e)
	    {
	        throw new BackupException("[SearchFileBean.write] Unexpected UnsupportedEncodingException", e);
	    }
	}

	/**
	 * SneakyThrows lets the checked BackupException leave a method that declares none.
	 */
	@Override
	@SneakyThrows
	public int parseBytes(byte[] bBuffer, int iOffset, int iSize)
	{
	    try {
	        StringBuffer sbTmp = new StringBuffer(512);
	        int iIdx = iOffset;

            iIdx = StringUtil.readString(bBuffer, iIdx, true, "UTF8", sbTmp);
            this.backupSet = sbTmp.toString();
            // Each flag takes exactly one byte, hence the plain increment.
            compressed = ByteUtil.readBoolean(bBuffer, iIdx++);

            iIdx = StringUtil.readString(bBuffer, iIdx, true, "UTF8", sbTmp);
            fileName = sbTmp.toString();
            selected = ByteUtil.readBoolean(bBuffer, iIdx++);

            // Parsing replaces any earlier BackupFile with a fresh one.
            file = new BackupFile();
            iIdx = file.parseBytes(bBuffer, iIdx, iSize - (iIdx - iOffset));

	        if (iIdx > iSize + iOffset)
	            throw new BackupException("[SearchFileBean.parseBytes] iIdx=" + iIdx + " > iLength+iOffset=" + (iSize+iOffset));

	        return iIdx;
	    }
	    catch (UnsupportedEncodingException e)
	    {
	        throw new BackupException("[SearchFileBean.write] Unexpected UnsupportedEncodingException", e);
	    }
	}

	@Override
	public Object clone() {
		// The copy shares the same BackupFile instance.
		return new SearchFileBean(this);
	}

}
