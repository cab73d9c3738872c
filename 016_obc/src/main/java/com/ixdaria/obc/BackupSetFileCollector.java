/*
 * Builds a folder tree of database files for a backup set, starting at the control file named in
 * BackupSetInfo. collectFiles makes a ROOT folder with one fixed-label child, prepares fileScanner
 * on the control file, then walks the disk with collectRecursive. collectRecursive makes a nested
 * collector for each directory and hands each file to collectSingleFile, which may call
 * isSystemOwnedFile. Problems are logged as warnings on backupSetEvent rather than thrown, and the
 * inherited interrupted flag stops the walk at the next call.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.core.ObcRes;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class BackupSetFileCollector extends FolderFileSet{
	
	
	private static ObcRes messages = AppContext.getResources();
	
	/**
	 * Map from file path to owner name, filled on the first isSystemOwnedFile call on this
	 * instance whose query succeeds; it stays null after a failed query, so the next call queries
	 * again.
	 */
	private Map ownerMap;
	 
	private AppContext owner;
	private SuffixGenerator fileScanner;
	
	public BackupSetFileCollector(FileSource fileSource, AppContext owner, BackupSetEvent event) {
		this(fileSource, "", owner, event);
	}
	
	public BackupSetFileCollector(FileSource fileSource, String path, AppContext owner, BackupSetEvent event) {
		super(fileSource, path, event);
		this.fileScanner = new SuffixGenerator();
		this.owner = owner;
	}
	
	/**
	 * Returns the new ROOT collector, not this one; i is passed unchanged to prepare and
	 * listFiles. The event listener is attached only for the walk and removed in finally, even
	 * when collection throws.
	 */
	public final BackupSetFileCollector collectFiles(BackupSetInfo bsInfo, long i) throws IOException{
		interrupted = false;
		backupSetEvent.addListener(eventListener);
		try{
			BackupSetFileCollector root = new BackupSetFileCollector(getFileSource(), "ROOT", owner, backupSetEvent);
			BackupSetFileCollector privilegesFolder = new BackupSetFileCollector(getFileSource(), "Oracle Database Server", owner, backupSetEvent);
			root.addFolder(privilegesFolder);
			
			File oracle_ctl_file = new File(bsInfo.getControlFileDir(), bsInfo.getControlFileName());
			// rootPath must be set before the walk because every relative path is cut from it:
			// with rootPath /db/ctl and a file /db/ctl/a/x.dbf, substring(length + 1) drops the
			// root and its separator, leaving a/x.dbf.
			rootPath = oracle_ctl_file.getAbsolutePath();
			fileScanner.prepare(oracle_ctl_file, i, true);
			collectRecursive(oracle_ctl_file, privilegesFolder, bsInfo, i);
			return root;
		}catch(Exception e){
			throw e;
		}finally{
			backupSetEvent.removeListener(eventListener);
		}
	}
	
	private String rootPath;
	/**
	 * Always runs on the collector that started the walk; only the folder argument changes, so
	 * rootPath, fileScanner and ownerMap are shared by the whole tree.
	 */
	private final void collectRecursive(File parent, FileSet folder, BackupSetInfo bsInfo, long i) throws IOException{
		if(interrupted)
			return;

		String path = parent.getAbsolutePath();
		
		if(!parent.exists())
		{
			String s = messages.formatMessage("BS_FILE_DOES_NOT_EXIST", path);
            this.backupSetEvent.fireLogWarnEvent(s);
            this.backupSetEvent.fireLogServerWarnEvent(s);
            
            return;
		}
		
		if(parent.isFile()){
			collectSingleFile(parent, folder, bsInfo);
		}else if(parent.isDirectory()){
			if(!parent.canRead()){
                String s = messages.formatMessage("BS_ACCESS_DENIED", parent.getAbsolutePath());
                this.backupSetEvent.fireLogWarnEvent(s);
                this.backupSetEvent.fireLogServerWarnEvent(s);
                
                return;
            }
			
			Iterator iterator = fileScanner.listFiles(parent, i).iterator();
			do
            {
                if(!iterator.hasNext())
                    break;
                FileEntry fileentry = (FileEntry)iterator.next();
                File file1 = fileentry.getFile();
                if(!file1.exists())
                {
                    String s = messages.formatMessage("BS_FILE_DOES_NOT_EXIST", file1);
                    this.backupSetEvent.fireLogWarnEvent(s);
                    this.backupSetEvent.fireLogServerWarnEvent(s);
                } else
                if(file1.isFile())
                    collectRecursive(file1, folder, bsInfo, i);
                else
                if(file1.isDirectory())
                {
                	// The nested folder name is the fixed label, a separator, then the path
                	// relative to rootPath, so /db/ctl/arch gives the label followed by arch;
                	// files found inside are added to that folder.
                	String s2 = file1.getAbsolutePath();
                	String s1 = (new StringBuffer()).append("Oracle Database Server").append(File.separator).toString();
                	s1 = (new StringBuffer()).append(s1).append(s2.substring(rootPath.length() + 1)).toString();
                	BackupSetFileCollector filescanner = new BackupSetFileCollector(getFileSource(), s1, owner, backupSetEvent);
                	folder.addFolder(filescanner);
                	collectRecursive(file1, filescanner, bsInfo, i);
                }
            } while(true);
		}
	}
	
	private final void collectSingleFile(File file, FileSet folder, BackupSetInfo bsInfo) throws IOException{
		if(interrupted)
			return;
		
		String file_path = file.getAbsolutePath();
		// When the root itself is a file, its path is no longer than rootPath, so only
		// file.getName() follows the label.
		String file_relative_path = "Oracle Database Server" + File.separator + (file_path.length() > rootPath.length() ? file_path.substring(rootPath.length() + 1) : file.getName());
		if(!file.exists() || !file.isFile()){
			this.backupSetEvent.fireLogWarnEvent("File expected");
		}
		
		if(!file.canRead()){
			this.backupSetEvent.fireLogWarnEvent(messages.formatMessage("BS_ACCESS_DENIED", file_path));
			return;
		}
		// Because of short-circuit evaluation, the owner query runs only when the profile's
		// isOracleEnabled() is false.
		if(!owner.getUserProfile().isOracleEnabled() && !isSystemOwnedFile(bsInfo, file.getName())){
			this.backupSetEvent.fireLogWarnEvent(messages.formatMessage("BS_ORACLE_NOT_ENABLED", file_path));
			return;
		}else{
			folder.addFile(new OracleDataFile(file, file_relative_path));
			return;
		}
	}
	
	/**
	 * True only if some key's base file name equals file_name and its owner is exactly SYSTEM; the
	 * directory part of the keys is ignored. A failure to open or run the query is logged and
	 * gives false.
	 */
	private final boolean isSystemOwnedFile(BackupSetInfo bsinfo, String file_name){
		boolean flag = false;
		if(ownerMap == null){
			OwnerQuery ownerQuery = null;
			String dbUser = bsinfo.getDbUser();
        	String dbPassword = bsinfo.getDbPassword();
        	String dbHost = bsinfo.getDbHost();
        	String dbPort = bsinfo.getDbPort();
        	String dbInstance = bsinfo.getDbInstance();
        	bsinfo.getDbInstanceUser();
        	File ctl_file = new File(bsinfo.getControlFileDir());
        	ctl_file = new File(ctl_file, bsinfo.getControlFileName());
        	String file_path = ctl_file.getAbsolutePath();
        	try{
        		ownerQuery = new OwnerQuery(owner, dbHost, dbPort, dbInstance, dbUser, dbPassword, file_path);
        		try{
        			ownerMap = ownerQuery.queryFileOwners();
        		}finally{
        			// The query is closed even when queryFileOwners throws; the exception then
        			// reaches the outer catch.
        			ownerQuery.close();
        		}
        	}catch(Exception e){
        		this.backupSetEvent.fireLogWarnEvent(e.toString());
        		return flag;
        	}
		}
		
        String file_key = null;
        String file_owner = null;
        Entry entry;
        for(Iterator iterator = ownerMap.entrySet().iterator(); iterator.hasNext();){
        	 entry = (Entry) iterator.next();
        	 file_key = (String) entry.getKey();
        	 file_owner = (String) entry.getValue();
        	 if(FileUtil.getFileName(file_key).equals(file_name) && "SYSTEM".equals(file_owner)){
        		 flag = true;
        		 break;
        	 }
        }
        return flag;
	}

}
