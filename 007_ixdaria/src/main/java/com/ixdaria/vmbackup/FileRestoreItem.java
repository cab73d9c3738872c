/*
 * Represents one restorable file as a configuration entry with no live vSphere entity behind it,
 * so every entity lookup here returns null, false or empty. The file is either a backed-up VM file
 * held in a BackupFolder or a host profile. The two create factories check their inputs and pick
 * the matching constructor, which fills in the type, the names and the path parts. serialize and
 * deserialize carry only the type, base name, directory and file name after the superclass state.
 * download() writes the item to localPath, so setLocalPath must be called before it.
 */
package com.ixdaria.vmbackup;

import com.ixdaria.backup.ObjectType;
import com.ixdaria.afc.util.PathUtil;
import com.vmware.vim25.mo.ManagedEntity;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public class FileRestoreItem extends ManagedEntityConfig {

	private static final EntityType TYPE = EntityType.File;

	/**
	 * Set by the constructors and by deserialize; HostProfile selects the hostProfile branch in
	 * getSource, getLocalPath and download.
	 */
	private ItemType fileType;
	private String displayName2 = "";
	private String baseName = "";
	private String directory = "";
	private String fileName = "";
	private String localPath = "";

	private BackupFolder source;
	private HostProfileSource hostProfile;
	private ManagedEntityConfig parent;

	private boolean downloaded = false;
	private boolean forced = false;
	/**
	 * Package-visible; set only by the BackupFolder constructor and reported by isReady().
	 */
	boolean ready = false;
	
	private long fileSize = 0;

	/**
	 * The chained constructor starts with version, id and checksum 0; the display name is then
	 * replaced by the source's file name.
	 */
	private FileRestoreItem(VCenterInventory context, BackupFolder source, ConfigSource parent, String dir, String fileName, ManagedEntityConfig parentConfig, boolean ready) {
		this(context, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);
		this.source = source;
		String fName = this.source.getName();
		this.fileType = detectFileType(fName);
		this.displayName2 = this.source.getDisplayName();
		String sourceBase = this.source.getFullPath();
		// Strips the file name from the full path to get the base, e.g. full path "/vm/a.vmx" and
		// name "a.vmx" give "/vm/". If the path doesn't end with the name, the whole path is kept.
		if (sourceBase.endsWith(fName))
			sourceBase = sourceBase.substring(0, sourceBase.length() - fName.length());
		this.baseName = sourceBase;
		this.directory = dir;
		this.fileName = fileName;
		this.parent = parentConfig;
		this.ready = ready;

		setDisplayName(fName);

		initialize(parent);
	}

	private FileRestoreItem(VCenterInventory context, HostProfileSource source, ConfigSource parent, String dir, String fileName, ManagedEntityConfig parentConfig) {
		this(context, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);
		this.hostProfile = source;
		this.fileType = ItemType.HostProfile;
		this.displayName2 = this.hostProfile.getName();
		this.baseName = "";
		this.directory = dir;
		this.fileName = fileName;
		this.parent = parentConfig;

		setDisplayName(this.displayName2);

		initialize(parent);
	}

	FileRestoreItem(VCenterInventory context, short persistentVersion, int id, int checksum, String name, byte[] hash) {
		super(context, persistentVersion, id, checksum, name, hash);
	}

	/**
	 * Returns null instead of throwing when context, source, dir or fileName is null. parent and
	 * parentConfig may be null; a null parentConfig makes the entity id just this item's name.
	 */
	public static FileRestoreItem create(VCenterInventory context, BackupFolder source, ConfigSource parent, String dir, String fileName, ManagedEntityConfig parentConfig, boolean ready) {
		if (context == null)
			return null;

		if (source == null)
			return null;

		if (dir == null)
			return null;

		if (fileName == null)
			return null;

		return new FileRestoreItem(context, source, parent, dir, fileName, parentConfig, ready);
	}

	public static FileRestoreItem create(VCenterInventory context, HostProfileSource hostProfile, ConfigSource parent, String dir, String fileName, ManagedEntityConfig parentConfig) {
		if (context == null)
			return null;

		if (hostProfile == null)
			return null;

		if (dir == null)
			return null;

		if (fileName == null)
			return null;

		return new FileRestoreItem(context, hostProfile, parent, dir, fileName, parentConfig);
	}
	
	@Override
	public EntityType getEntityType() {
		return TYPE;
	}
	
	@Override
	public String getEntityName() {
		return ObjectType.File.toString();
	}

	@Override
    public String getMoType() {
	    return "";
    }

    @Override
	public ManagedEntity getManagedObject() {
		return null;
	}

	@Override
    public ManagedEntity getManagedEntity() {
		return getManagedObject();
	}

	@Override
    public ManagedEntity findEntity() {
		return null;
	}

	@Override
    public boolean matchesEntity(ManagedEntity other) {
		return false;
	}

	@Override
    public ArrayList listEntities(boolean filter) {
		return null;
	}

	@Override
    public boolean isEnabled() {
		return false;
	}

	@Override
    public boolean isValid() {
	    return true;
    }

	@Override
    public boolean checkEntity(ManagedEntity mo, boolean sanitized, boolean noReport) {
		return true;
	}

	@Override
    public boolean isSelected() {
		return false;
	}

	@Override
	public void serialize(DataOutput out) {
		super.serialize(out);

		writeEnum(out, fileType);
		writeString(out, baseName);
		writeString(out, directory);
		writeString(out, fileName);
	}

	@Override
	public void deserialize(DataInput in) {
		super.deserialize(in);

		// The type is read back from its stored ordinal. displayName2, localPath, sizes and flags
		// are not restored and keep their defaults.
		this.fileType = ItemType.fromOrdinal(readShort(in));
		this.baseName = readString(in, null);
		this.directory = readString(in, null);
		this.fileName = readString(in, null);
	}

	@Override
    public boolean equals(Object other) {
		if (other == null)
			return false;

		if (!(other instanceof FileRestoreItem))
			return false;

		FileRestoreItem that = (FileRestoreItem) other;

		return this.checksum == that.checksum;
	}

	@Override
    protected String getLabel2() {
		return getName2();
	}

    @Override
    public boolean canExport() {
        return false;
    }
    
	/**
	 * For a host profile this returns the profile text, otherwise the BackupFolder.
	 */
	public Object getSource() {
		if (ItemType.HostProfile == fileType)
			return hostProfile.getProfileData();
		
		return source;
	}

	public ItemType getFileType() {
		return fileType;
	}

	public String getDisplayName2() {
		return displayName2;
	}

	public String getBaseName() {
		return baseName;
	}

	public String getFullPath() {
		// Joins the directory and file name with the context's separator, e.g. "ds/vm", "a.vmx"
		// and "/" give "ds/vm/a.vmx". An empty file name gives the directory alone.
		String path = directory;
		if (fileName.length() > 0)
			path += getContext().getPathSeparator() + fileName;
		return path;
	}
	
	public String getDirectory() {
		return directory;
	}

	public String getFileName() {
		return fileName;
	}
	
	public String getLocalPath() {
		// Once a VM file is marked downloaded, its path comes from the source folder instead of
		// the value given to setLocalPath.
		if (ItemType.HostProfile != fileType && downloaded)
			return source.getFilePath();
		return localPath;
	}

	public void setLocalPath(String path) {
		localPath = path;
	}
	
	public boolean isDownloaded() {
		return downloaded;
	}

	public void setDownloaded(boolean downloaded) {
		this.downloaded = downloaded;
	}

	public void setForced(boolean forced) {
		this.forced = forced;
	}
	
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
	
	public long getFileSize() {
		return fileSize;
	}
	
	public boolean isReady(){
		return ready;
	}
	
	@Override
	protected String computeEntityId() {
		if (parent != null)
			return parent.getEntityId() + "/" + getName2();
		return getName2();
	}

	@Override
    public boolean applyFilter(boolean defaultFilter) {
		// A forced item passes the filter even when the default is false.
		return forced || defaultFilter;
	}

	@Override
	public String getPath() {
		return getInventoryPath();
	}

	@Override
	public String getDistinctInventoryPath() {
		return null;
	}
	
	/**
	 * Chooses by suffix only, e.g. "disk.vmdk" is a hard disk and "a.nvram" falls through to a
	 * config file.
	 */
	protected ItemType detectFileType(String fileName) {
		if (fileName.endsWith(".flp"))
			return ItemType.VmFloppyFile;
		if (fileName.endsWith(".vmdk"))
			return ItemType.VmHardDiskFile;
		return ItemType.VmConfigFile;
	}
	
	/**
	 * Returns true without work if the item is marked downloaded or a file already exists at
	 * localPath. It returns false only when a host profile has no profile or empty profile data.
	 */
	public boolean download() throws IOException {
		if (downloaded)
			return true;

		File file = new File(localPath);
		if (file.exists())
			return true;

		file = new File(PathUtil.getParentPath(localPath));
		// Missing parent directories are created so the write or download below has somewhere to
		// go.
		if (!file.exists())
			file.mkdirs();

		if (ItemType.HostProfile == fileType) {
			if (hostProfile.getProfile() == null)
				return false;

			String profile = hostProfile.getProfileData();
			if (profile == null || profile.length() == 0)
				return false;

			PrintWriter out = new PrintWriter(new FileWriter(localPath));
			out.print(profile);
			out.close();
			// PrintWriter hides write errors, so checkError is the only way a failed write becomes
			// an IOException here.
			if (out.checkError()) throw new IOException("Unable to write " + localPath);
			
			setFileSize(0);
		}
		else {
			VMHostVCenter vhost = getContext().getConnection();
			vhost.downloadFile(source.getFilePath(), localPath);
			
			// The size is read from the written local file after download. For host profiles it
			// stays 0.
			setFileSize(new File(localPath).length());
		}
		

		return true;
	}
}
