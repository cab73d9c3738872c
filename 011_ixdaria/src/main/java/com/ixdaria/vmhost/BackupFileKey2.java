package com.ixdaria.vmhost;

import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.afc.util.FileOps;

/**
 * Key class for the storage of {@code BackupFile} search results
 *
 */
public class BackupFileKey2 extends KeyBase {

    /** Private field to store the name of the backup file */
    private String name;

    /** Private field to store the order of the backup job on which the backup file is backed up */
    private long backupJobOrder;

    /** Private field to store whether the backup file is a folder or not */
    private boolean dir = false;

    /** Private field to store whether the backup file is for file system object to folder */
    private boolean toDir = false;

    /** Private field to store the full path of the backup file */
    private String fullPath;

    /**
     * Construct key for backup file<br/>
     * Empty constructor for others involved with the creation of this instance
     */
    public BackupFileKey2() {
    }

    /**
     * Copy constructor
     * @param src Source instance of this {@code BackupFileKey2} instance
     */
    public BackupFileKey2(BackupFileKey2 src) {
    	super(src);
    	this.name = src.name;
    	this.backupJobOrder = src.backupJobOrder;
    	this.dir = src.dir;
    	this.toDir = src.toDir;
    	this.fullPath = src.fullPath;
    }

    /**
     * Initialize an instance of {@code BackupFileKey2}<br/>
     * @param bf Base backup file instance to create the key instance
     * @param sBackupAppType Type of backup set
     */
    public BackupFileKey2(BackupFile bf, String sBackupAppType) {
    	this.fullPath = bf.getFullPath();
        if (bf.getName() == null || bf.getName().length() == 0)
            this.name = bf.getFullPath();
        else
        {
            this.name = bf.getName();

            // For MAPI folders both name and path become the display path, so the key follows the
            // display path.
            if (bf.isDir() && "Microsoft Exchange Mail (MAPI)".equals(sBackupAppType))
            {
                this.name = BackupFileSearcher.toDisplayPath(bf);
                this.fullPath = BackupFileSearcher.toDisplayPath(bf);
            }
        }
        // Folders that are not file-system-object-to-folder get the largest order, so all their
        // versions share one key whose suffix is "0"; for example "/a" gives "0+/a+0".
        this.backupJobOrder = bf.getLongBackupJob();
        this.dir = bf.isDir();
        this.toDir = bf.isFileSystemObjectToDir();
        if(this.dir && !this.toDir)
        	this.backupJobOrder = Long.MAX_VALUE;

        super.setKey(this.toKeyString());
    }

    /**
     * Construct an instance of {@code BackupFileKey2} from a string representation of the key
     * @param sKey A string representation of the key
     */
    public BackupFileKey2(String sKey) {
        super(sKey);
        parseKeyString(sKey);
    }

    /**
     * Get the order of the backup job to which the file corresponds to<br/>
     * @return order of the backup job which the file is included in
     */
    public long getBackupJobOrder() {
    	return this.backupJobOrder;
    }

    /**
     * Get the full path where the backup file is at<br/>
     * @return full path of the backup file
     */
    public String getFullPath() {
    	return this.fullPath;
    }

    @Override
    public int parseBytes(byte[] bBuffer, int iOffset, int iSize) {
        int iRecentOffset = super.parseBytes(bBuffer, iOffset, iSize);
        // The fields are rebuilt from the key string read by the base class.
        parseKeyString(super.getKey());
        return iRecentOffset;
    }

    @Override
    public int compareTo(Object oCompareWith)
    {
    	BackupFileKey2 oBFK = (BackupFileKey2)oCompareWith;

    	// Equal keys are equal; otherwise the full path decides, then the higher job order sorts
    	// first: this at order 3 against 7 returns 1.
    	int iCompare = this.getKey().compareTo(oBFK.getKey());
    	if(iCompare == 0)
    		return iCompare;

        // compare full path
    	iCompare = this.fullPath.compareTo(oBFK.getFullPath());
    	if (iCompare != 0)
    	    return iCompare;

        if(oBFK.getBackupJobOrder() > this.backupJobOrder)
    		return 1;
    	else if(oBFK.getBackupJobOrder() == this.backupJobOrder)
    		return 0;
    	else
    		return -1;
    }

	@Override
	public Object clone() {
	    BackupFileKey2 oKey = new BackupFileKey2(this);
		return oKey;
	}

    /**
     * Creates a string representation of the object
     * @return string representation of the object
     */
	private String toKeyString() {
	    StringBuffer sb = new StringBuffer(64);
	    // "0" before "1" puts folders ahead of files in key order; a file "/a/b" at order 5 gives
	    // "1+/a/b+9223372036854775802".
	    sb.append(dir ? "0" : "1"); // directories come first then files
	    sb.append('+');
	    sb.append(this.fullPath); // full path
	    sb.append('+');
	    sb.append( new Long(Long.MAX_VALUE - this.backupJobOrder).toString() ); // inverted backup job order, a higher order gives a smaller value
	    return sb.toString();
	}

	/**
	 * Parse the string representation to construst object
	 * @param sKey String representation of the object
	 */
    private void parseKeyString(String sKey) {
        // Splits on the first and last '+', so the path may contain '+'; a key without '+' or with
        // a non-numeric tail throws. toDir is not restored from the key.
        int iPlus1 = sKey.indexOf('+');
        int iPlus2 = sKey.lastIndexOf('+');
        dir = sKey.substring(0, iPlus1).equals("0");
        fullPath = sKey.substring(iPlus1+1, iPlus2);
        name = FileOps.getName(fullPath);
        backupJobOrder = Long.MAX_VALUE - Long.parseLong(sKey.substring(iPlus2+1));
    }
}
