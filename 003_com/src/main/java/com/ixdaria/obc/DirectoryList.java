/*
 * Builds and holds a tree of backup entries for one backup set in an SftIndexFile, where each
 * directory node's entries are filed under that node's path. buildTree collects the selected and
 * filter root paths, sorts them, links each root's ancestor folders up to a ROOT node, then calls
 * buildChildren. buildChildren walks the live or shadow-copy file system recursively and keeps a
 * subfolder only when something under it was added, it is on a selected path, or its filter status
 * is 0. Shadow paths are mapped back to volume paths before any filter or selection test. The
 * store is committed when the walk finishes and is closed through close or release.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.MacUtil;
import com.ixdaria.afc.util.WindowsUtil;
import com.ixdaria.afc.util.nix.NixUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.bset.file.ShadowExpt;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Backup file tree used by the backup module If proper conditions are met the tree is created from
 * a shadow copy of the target filesystem, otherwise from the filesystem directly. Currently this
 * condition is whether a backup using shadow copy is taking place and whether or not the system we
 * are running on is Windows.
 */
public class DirectoryList implements FileListNode
{
	/**
	 * Shadow-copy paths are read only when this is true and the backup set has shadow copy
	 * enabled.
	 */
	private static final boolean useShadowCopy = LicenseFlags.IS_WINDOWS_XP_OR_LATER;
	/**
	 * When false, buildTree skips the drive and network root test when choosing attributes, and
	 * buildChildren reads entries without attributes.
	 */
	private static final boolean useVolumeCheck = LicenseFlags.IS_WINDOWS_2000_OR_LATER;
	
	protected static final Comparator sortComparator = new FileSortComparator();
	
	public static ObcRes messages = BackupContext.getObcRes();
		
	protected static WindowsUtil windowsUtil = null;
	protected static NixUtil nixUtil = null;
	protected static MacUtil macUtil = null;
	/**
	 * Counts files added over the whole walk; addFileEntry uses it to force garbage collection
	 * once every 1024 files.
	 */
	protected int fileCounter = 0;
	/**
	 * Counts children seen over the whole walk; a progress log event is fired for one child in
	 * every 64.
	 */
	private int logCounter = 0;
	/**
	 * Tested between roots, per directory, per child and per file to stop the walk early;
	 * buildTree clears it on entry.
	 */
	protected boolean aborted = false;
	protected SftIndexFile treeStore;
	/**
	 * Key under which this node's own entries are stored in treeStore; getName3 returns it, and
	 * addChild records it as the child's entry name.
	 */
	private String path;
	/**
	 * Returned by getPath; buildTree fills it with the RemoteFile display name, and addChild
	 * copies it into the child's record.
	 */
	private String linkTarget;
	private long modifiedTime;
	/**
	 * Returned by getDisplayName: a fixed marker on macOS, otherwise the drive type of the path's
	 * volume as a decimal string, or empty for drive type 0. setDisplayName may replace it.
	 */
	private String forkName;
	private long fileSize;
	/**
	 * Attached to backupEvent only while buildTree runs; the finally block there removes it again.
	 */
	protected BackupListener treeListener = new DirtyFlagListener2(this);	
	protected EventBroadcaster progressEvents = new EventBroadcaster();
	protected BackupSetEvent backupEvent;
	protected static boolean skipNative;
	public TaskEventListener listener = new LogForwarder2(this);
	/**
	 * Backup set given to the last buildTree call, read back through getSelection; null until
	 * then.
	 */
	private BackupSet selection;
	
	/**
	 * Picks at most one platform helper: windowsUtil only on NT-line Windows, macUtil when
	 * BackupContext.isMacOS, and nixUtil on any other system except NetWare. skipNative is true
	 * only when the flags show none of Mac, Windows and NetWare.
	 */
	static
	{
		skipNative = !LicenseFlags.IS_MAC && !LicenseFlags.IS_WINDOWS && !LicenseFlags.IS_NETWARE;
		
		if (LicenseFlags.IS_WINDOWS)
		{
			if (LicenseFlags.IS_WINDOWS_NT_OR_LATER) windowsUtil = new WindowsUtil();
		}
		else if (BackupContext.isMacOS)
		{			
			macUtil = new MacUtil();
		}
		else if (!LicenseFlags.IS_NETWARE)
		{
			nixUtil = NixUtil.getInstance();
		}		
	}

	/**
	 * Constructs a backup list
	 */
	public DirectoryList(SftIndexFile store, BackupSetEvent event)
	{
		this(store, "", event);
	}

	/**
	 * Constructs a backup list
	 */
	public DirectoryList(SftIndexFile store, String path, BackupSetEvent event)
	{
		this(store, path, 0, event);
	}

	/**
	 * Constructs a backup list
	 */
	public DirectoryList(SftIndexFile store, String path, long modifiedTime, BackupSetEvent event)
	{
		this(store, path, modifiedTime, "", 0, event);
	}

	/**
	 * Constructs a backup list
	 */
	public DirectoryList(SftIndexFile store, String path, long modifiedTime, String linkTarget, long fileSize, BackupSetEvent event)
	{
		this.treeStore = store;
		this.path = path;
		this.modifiedTime = modifiedTime;
		this.linkTarget = linkTarget;
		this.backupEvent = event;
				
		if (BackupContext.isMacOS)
		{
			forkName = "MAC_FORK_FILE";
		}
		else
		{
			// Maps the path to the UNC form of a logical drive it shares a prefix with, so the
			// drive type is looked up for the volume rather than for the full path.
			String uncDir = matchVolumePrefix(path);
			int driveType = DriveUtil.getDriveType(uncDir);
			
			if (0 == driveType)
			{
				forkName = "";
			}
			else
			{
				forkName = Integer.toString(driveType);
			}
		}		
		
		this.fileSize = fileSize;
	}

	/**
	 * Creates a tree to store the files into
	 */
	public static SftIndexFile createTree(File f) throws BackupException
	{
		return new SftIndexFile(f, "LocalTree", new FileBase(), 15);
	}

	/**
	 * Returns the tree used to store this file list
	 */
	public final SftIndexFile getDirectory()
	{
		return treeStore;
	}

	/**
	 * Returns the path of the FileBase
	 */
	public final String getName3()
	{
		return path;
	}

	/**
	 * Add a file to the list
	 */
	public final void addFile(BackupFile f) throws IOException
	{	
		// Files the entry under this node's path, so listChildren and iterateChildren on this node
		// return it.
		treeStore.putEntry(path, f);

		if (IdMapping.debugEnabled)
		{
			IdMapping.debugMethod("FileTreeLocal", "add file", f.getFileName());
		}
	}

	/**
	 * Add a directory to the list
	 */
	public final void addChild(FileListNode dir) throws IOException
	{
		// Records the child as a FileBase directory entry under this node's key. The child's path
		// becomes the entry name, its modified time is kept as a decimal string, and the other
		// numeric fields are zero. removeChild builds the same record to find it again, so the two
		// must change together.
		String name = dir.getName3();
		boolean isFile = false;
		boolean isDir = true;
		long inode = 0;

		String modString = Long.toString(dir.getModifiedTime());
		long size = 0;
		long accessMillis = 0;
		long createMillis = 0;
		long created = 0;

		long modified = 0;
		String linkTarget = dir.getPath();
		String forkName = dir.getDisplayName();
		long fileSize = dir.getSize();
		
		int attrFlags = 0;

		FileBase newDir = new FileBase(name, (short) 0, isFile, isDir, inode, modString, size, modified, created, accessMillis, createMillis, "", "", "", "", "", "",
				linkTarget, forkName, fileSize, "", "", false);

		treeStore.putEntry(path, newDir);

		if (IdMapping.debugEnabled)
		{
			IdMapping.debugMethod("FileTreeLocal", "add dir", newDir.getFileName());
		}
	}

	/**
	 * Scans this directory for the existence of the specified subdirectory and returns it. Returns
	 * null if it doesn't exist.
	 */
	private final FileListNode findChildDir(String name) throws IOException
	{
		// Returns a node only for an entry whose name matches exactly and whose isLocked() is
		// true; other matches are passed over and the scan goes on. The result is null when no
		// entry qualifies. The new node reuses this store and event, with the entry's size passed
		// as its modified time.
		for (Iterator it = treeStore.findByKey(path).iterator(); it.hasNext();)
		{
			FileBase entry = (FileBase) it.next();

			if (entry.getFileName().equals(name))
			{
				if (entry.isLocked())
				{
					return new DirectoryList(treeStore, name, entry.getSize(), backupEvent);
				}
			}			
		}
		return null;
	}

	/**
	 * Returns a collection of the entries stored under this node. These are subnodes of type
	 * files AND directories
	 */
	public final Collection listChildren() throws IOException
	{		
		return treeStore.findByKey(path);
	}

	/**
	 * Removes a entry in the list
	 */
	public final void removeChild(FileListNode dir) throws IOException
	{
		String name = dir.getName3();
		boolean isFile = false;
		boolean isDir = true;
		long inode = 0;

		String modString = Long.toString(dir.getModifiedTime());
		long size = 0;
		long accessMillis = 0;
		long createMillis = 0;
		long created = 0;

		long modified = 0;
		String linkTarget = dir.getPath();
		String forkName = dir.getDisplayName();
		long fileSize = dir.getSize();
		
		int attrFlags = 0;

		FileBase deleteDir = new FileBase(name, (short) 0, isFile, isDir, inode, modString, size, modified, created, accessMillis, createMillis, "", "", "", "", "", "",
				linkTarget, forkName, fileSize, "", "", false);
		
		// Deletes only the first stored entry equal to the rebuilt record. The collection is then
		// cleared in finally, whether or not a match was found or removeEntry failed.
		Collection col = treeStore.findByKey(path);

		try
		{
			for (Iterator it = col.iterator(); it.hasNext();)
			{
				FileBase entry = (FileBase) it.next();

				if (entry.equals(deleteDir))
				{
					treeStore.removeEntry(entry);
					
					break;
				}
			}
		}
		finally
		{
			col.clear();
		}
	}
	
	
	public final void close() throws IOException
	{		
		release();
	}
	
	public final synchronized void flush() throws IOException
	{
		treeStore.flush();
	}
	
	/**
	 * Closes the tree store and drops the reference to it
	 */
	public final synchronized void release() throws IOException
	{
		// Returns early once closed, so a second close or release does nothing; after this, calls
		// that use treeStore must not be made on this node.
		if (treeStore == null) return;
		
		treeStore.close();		
		
		treeStore = null;
	}

	/**
	 * Returns the root of the constructed virtual tree
	 */
	public final DirectoryList buildTree(BackupContext ctx, BackupSet set, ShadowCopy shadow) throws ShadowExpt, IOException
	{
		selection = set;
		
		boolean usePVSS = set.isShadowCopyEnabled();
		
		// Reset so an earlier abort does not stop this run.
		aborted = false;
		backupEvent.addListener(treeListener);
		progressEvents.addListener(listener);
		try
		{
			//add backup privilege
			if (!ctx.skipBackupPrivilege())
			{
				// Backup privilege is requested only on NT-line Windows, where windowsUtil exists,
				// and only when the context does not ask to skip it.
				if (windowsUtil != null)
				{
					windowsUtil.enableBackupPrivilege();
				}				
			}
	
			// Top node under which each root's outermost ancestor is linked; it shares this list's
			// store and event source.
			DirectoryList root = new DirectoryList(treeStore, "ROOT", 0, backupEvent);			
	
			List roots = collectRoots(set);			
						
			// Sorted in natural string order, so roots are walked in that order; for example, C:\a
			// comes before D:\.
			Collections.sort(roots);
			
			for (int j = 0; j < roots.size() && !aborted; j++)
			{				
				String rootStr = (String)roots.get(j);
				
				if (IdMapping.debugEnabled)
				{
					IdMapping.debugMethod("FileTreeLocal", "Roots", rootStr);
				}
				
				File dir = new File(rootStr);
				File shadowDir = null;
	
				// With shadow copy on, the root is read from its shadow volume path instead of the
				// live path. For a drive root such as C:\, a backslash is joined as a child path
				// onto the shadow volume.
				if (usePVSS && useShadowCopy)
				{
					//map to shadow copy
					String shadowVolume = shadow.VolumeToShadowPath(rootStr);
	
					if (rootStr.endsWith(":\\"))
					{
						shadowDir = new File(shadowVolume, "\\");
					}
					else
					{
	
						shadowDir = new File(shadowVolume);
					}
	
					//check existence in shadow copy
					if (!FileUtil.exists(shadowDir))
					{
						// The warning shows root -> shadow path when the live path exists and
						// differs from the shadow path, so it is clear that the root is missing
						// only in the snapshot. Otherwise it shows the root alone; either way the
						// root is skipped.
						String message = rootStr;
						
						if (FileUtil.exists(dir) && !rootStr.equals(shadowDir.getPath()))
						{
							message = new StringBuffer(rootStr).append(" -> ").append(shadowDir.getPath()).toString();
						}
						
						message = messages.getMessage("BS_FILE_DOES_NOT_EXIST",message);
						
						//Selected item does not exits
						backupEvent.fireLogWarnEvent(message);
						backupEvent.fireLogServerWarnEvent(message);
						continue;
					}
				}
				else
				{
					// Without shadow copy the live root must exist; otherwise it is reported and
					// skipped.
					shadowDir = new File(rootStr);
	
					if (!FileUtil.exists(shadowDir))
					{
						String message = messages.getMessage("BS_FILE_DOES_NOT_EXIST", shadowDir.getPath());
						
						//Selected item does not exits
						backupEvent.fireLogWarnEvent(message);
						backupEvent.fireLogServerWarnEvent(message);
						continue;
					}
				}
	
				RemoteFile currentDirectory = null;
				DirectoryList currentNode = null;
				
				// Attributes are read only when the set asks for them. On systems with the volume
				// check, they are also dropped when the root, mapped back from the shadow path, is
				// a logical drive or a network share root.
				boolean useAttributes = !set.useFileAttributes()?false:(!useVolumeCheck || !(isSpecialRoot(shadow.ShadowPathToVolume(shadowDir.getAbsolutePath())) || isNetworkRoot(shadowDir.getAbsolutePath())));
					
				// Drive roots such as C:\ get a RemoteFile built from fixed values instead of one
				// read from disk; other roots are read through FileUtil.
				if (rootStr.endsWith(":\\"))
				{
					currentDirectory = new RemoteFile(shadowDir.getAbsolutePath(), true, false, 0, 0, "", false, 0);
				}
				else
				{
					currentDirectory = FileUtil.getRemoteFile(shadowDir.getAbsolutePath(), useAttributes);
				}
	
				currentNode = new DirectoryList(treeStore, rootStr, currentDirectory.getModifiedTime(), currentDirectory.getDisplayName(), 0, backupEvent);
				//construct the path
	
				FileListNode directoryToAdd = currentNode;
				File parentDir;
	
				// Walks up from the root to its top ancestor, linking each node into a parent node
				// that is looked up under this list's key or else made new. For example, for
				// C:\data\docs the root node is linked under a node for C:\data, and that node
				// under one for C:\, which ends the loop; the top node is then linked under ROOT.
				while ((parentDir = dir.getParentFile()) != null)
				{
					String parentPath = parentDir.getAbsolutePath();
					DirectoryList parent = (DirectoryList) findChildDir(parentPath);
	
					RemoteFile parentFile = FileUtil.getRemoteFile(parentPath, useAttributes);
	
					if (parent == null)
					{
						parent = new DirectoryList(treeStore, parentFile.getPath(), parentFile.lastModified(), parentFile.getDisplayName(), 0, backupEvent);
					}
	
					// A link is added only when findChildDir does not already return a child with
					// the same name.
					if (parent.findChildDir(directoryToAdd.getName3()) == null)
					{
						parent.addChild(directoryToAdd);
					}
	
					dir = parentDir;
					directoryToAdd = parent;
				}
	
				if (root.findChildDir(directoryToAdd.getName3()) == null)
				{
					root.addChild(directoryToAdd);
				}
	
				{
					// Announces that reading of this root has started, with the root path as the
					// value.
					String key = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_START_READ_LOCAL_FILES"));
					String values = rootStr;
					
					BackupLogEvent event = new BackupLogEvent();
					
					event.key = key;
					event.value = values;
					event.index = -1;
					
					backupEvent.fireLogBackupEvent(event);
				}
	
				// Fills the root's subtree. The result is ignored here, so a root stays linked
				// even when nothing under it is added.
				buildChildren(currentDirectory, currentNode, set, shadow, backupEvent);									
			}
	
			if (IdMapping.debugEnabled)
			{
				IdMapping.debug("FileLocalTree", "End buildTree");
			}
			
			// The commit happens only when every root finishes without an exception; the finally
			// block below runs either way.
			treeStore.commit();
			
			return root;
		}
		finally
		{
			backupEvent.removeListener(treeListener);
		}		
	}

	/**
	 * Constructs the whole backup tree from a directory creating files on demand (in the addFile()
	 * method)
	 */
	private final boolean buildChildren(RemoteFile currentDirectory, FileListNode currentNode, BackupSet set, ShadowCopy shadow, BackupSetEvent eventBroadcaster) throws ShadowExpt, IOException
	{
		// Returns true when anything was stored at or below currentNode, which lets the caller
		// keep or remove that node. It always runs on the list that started the build, so the
		// counters and the aborted flag are shared across the whole recursion.
		int searchMode = 0;
		boolean added = false;
		
		//Thread abort
		if (aborted)
		{
			// An abort reports nothing added, so the caller drops the node unless it is on a
			// selected path or is a filter root.
			return added;
		}

		boolean usePVSS = set.isShadowCopyEnabled() && LicenseFlags.IS_WINDOWS_XP_OR_LATER;

		// Filter and selection tests use the volume path, so rules written for live paths also
		// match while reading from a shadow copy.
		String currentPath = currentDirectory.getPath();
		//return the shadow volume path copy

		String volumePath = (usePVSS) ? shadow.ShadowPathToVolume(currentPath) : currentPath;
		ArrayList filters = set.getFilters();
		boolean isExcluded = FilterRule.matchesAnyPath(filters, volumePath);

		boolean isSelected = set.isSelected(volumePath);
		boolean isSelectedChild = set.hasSelectedChild(volumePath);

		// searchMode is 1 when the path is selected or the set reports a selected child under it,
		// else 0.
		searchMode = (isSelected || isSelectedChild) ? 1 : 0;

		// Unlike the root test in buildTree, attributes are read here only when the volume check
		// applies and the set asks for them.
		boolean useAttributes = !useVolumeCheck?false:(set.useFileAttributes());

		// A path that matches no filter rule and is not on a selected path is left out entirely.
		if (!isExcluded && (searchMode == 0))
		{
			return added;
		}
		
		//Process link
		if (currentDirectory.isLink())
		{//link
			// Link checks run before the folder walk. A link is skipped when links are not
			// followed, when its target is itself selected, or when it points at one of its own
			// ancestors (for example /home/u/loop to /home/u). The ancestor case is allowed only
			// if the link is selected exactly or has a selected child.
			if (IdMapping.debugEnabled)
			{
				IdMapping.debugMethod("FileTreeLocal", "buildNative File is Link", currentDirectory.getPath());
			}
			try
			{
					String linkTarget = FileUtil.readLink(currentDirectory.getAbsolutePath());
					String linkSource = currentDirectory.getAbsolutePath();
					
					//follow link?
					if (!set.isFollowLinks())
					{
						String value = messages.getMessage("BS_SYMBOLIC_LINK_SKIPPED", linkSource, linkTarget);

						eventBroadcaster.fireLogInfoEvent(value);
						eventBroadcaster.fireLogServerInfoEvent(value);
											
						return added;
					}
					
					//check if link target is already selected
					if (set.isSelected(linkTarget))
					{						
						String value = messages.getMessage("BS_SYMBOLIC_LINK_ALREADY_SELECTED", linkSource, linkTarget);

						eventBroadcaster.fireLogInfoEvent(value);
						eventBroadcaster.fireLogServerInfoEvent(value);									
						
						return added;
					}									
										
					ArrayList linkSelection = set.getSelectedPaths();
					
					boolean exactlySelected = false;
					
					for (int i = 0; i < linkSelection.size(); i++)
					{
						String selectedLink = (String)linkSelection.get(i);
						
						if (linkSource.equals(selectedLink))
						{
							exactlySelected = true;
							
							if (IdMapping.debugEnabled)
							{
								IdMapping.debugMethod("FileTreeLocal", "buildNative File is ExcatlySelected", currentDirectory.getPath());
							}
							
							break;
						}
					}															
					
					//check for loops
					if (linkSource.startsWith(linkTarget))
					{						
						if (!exactlySelected && !set.hasSelectedChild(linkSource))
						{
							String value = messages.getMessage("BS_SYMBOLIC_LINK_TO_PARENT", linkSource, linkTarget);
	
							eventBroadcaster.fireLogInfoEvent(value);
							eventBroadcaster.fireLogServerInfoEvent(value);										
													
							return added;
						}
					}					
			}			
			catch (IOException ioe)
			{
				// If the link cannot be read, the error is logged and the entry is processed as if
				// it passed the checks.
				eventBroadcaster.fireLogErrorEvent("[FileTreeLocal.buildLin] Failed getting link information for '" + currentPath + "'"
						+ ioe.getMessage());
			}
		}

		//build children						
		if (currentDirectory.isFolder())
		{
			try
			{
				
				if (IdMapping.debugEnabled)
				{
					IdMapping.debugMethod("FileTreeLocal", "FolderIterator.getInstance", currentDirectory.getPath());
				}
				
				FolderIterator fi = FolderIterator.getInstance(currentDirectory.getAbsolutePath());							
							
				//check for files
				while (fi.hasNext())
				{
					String childName = (String) fi.next();											
				
					if (IdMapping.debugEnabled)
					{
						IdMapping.debugMethod("FileTreeLocal", "Child path of " + currentDirectory.getAbsolutePath(), childName);
					}
					
					File childFile = new File(currentDirectory, childName);
					
					// Each child is read with the attribute choice made above.
					RemoteFile childDirectory = FileUtil.getRemoteFile(childFile.getAbsolutePath(), useAttributes);
					
					//Thread abort
					if (aborted)
					{
						return added;
					}

					String newPath = childDirectory.getPath();
					String volPath = (usePVSS) ? shadow.ShadowPathToVolume(newPath) : newPath;
					
					isExcluded = FilterRule.matchesAnyPath(filters, volPath);
					isSelected = set.isSelected(volPath);
					isSelectedChild = set.hasSelectedChild(volPath);									
					
					searchMode = (isSelected || isSelectedChild) ? 1 : 0;
					
					String key = messages.getMessage("BS_GENERAL_MSG_WITH_SYMBOL", messages.getMessage("BS_START_READ_LOCAL_FILES"));					

					// The post-increment mask sends a progress event for the 1st, 65th, 129th
					// child and so on. The count runs over the whole build and includes children
					// skipped below.
					if ((logCounter++ & 0x3F) == 0)
					{
						BackupLogEvent event = new BackupLogEvent();
						
						event.key = key;
						event.value = volPath;
						event.index = -1;
						
						eventBroadcaster.fireLogBackupEvent(event);
					}
					
					// The same keep test as for the current path, applied before the child is
					// looked at further.
					if (!isExcluded && (searchMode == 0)) continue;

                    // Child links use the same checks as above, except that a link to an ancestor
                    // is always skipped, with no exception for exact selection.
                    if (childDirectory.isLink())
                    {//link
                        try
                        {
                                String linkTarget = FileUtil.readLink(childDirectory.getAbsolutePath());
                                String linkSource = childDirectory.getAbsolutePath();
                                
                                //follow link?
                                if (!set.isFollowLinks())
                                {
	                                String value = messages.getMessage("BS_SYMBOLIC_LINK_SKIPPED", linkSource, linkTarget);
	
	                                eventBroadcaster.fireLogInfoEvent(value);
	                                eventBroadcaster.fireLogServerInfoEvent(value);
	                                
	                                continue;
                                }
                                
                                //check if link target is already selected
                                if (set.isSelected(linkTarget))
                                {
	                                String value = messages.getMessage("BS_SYMBOLIC_LINK_ALREADY_SELECTED", linkSource, linkTarget);
	
	                                eventBroadcaster.fireLogInfoEvent(value);
	                                eventBroadcaster.fireLogServerInfoEvent(value);
	                                
	                                continue;
                                }
                                
                                //check for loops
                                if (linkSource.startsWith(linkTarget))
                                {
	                                String value = messages.getMessage("BS_SYMBOLIC_LINK_TO_PARENT", linkSource, linkTarget);
	
	                                eventBroadcaster.fireLogInfoEvent(value);
	                                eventBroadcaster.fireLogServerInfoEvent(value);
	                                
	                                continue;
                                }                               
                        }
                        catch (IOException ioe)
                        {
                                eventBroadcaster.fireLogErrorEvent("[FileTreeLocal] Failed getting link information for '" + currentPath + "'"
                                                + ioe.getMessage());
                        }
                    }																														

					// A subfolder node is linked in before recursing, so its files have a parent
					// entry. It stays when the recursion added something, when it is on a selected
					// path, or when its filter status is 0; otherwise it is unlinked again.
					if (childDirectory.isFolder())
					{
						DirectoryList child = new DirectoryList(treeStore, volPath, childDirectory.getModifiedTime(), childDirectory.getDisplayName(), 0, eventBroadcaster);
						
						currentNode.addChild(child);
						
						int k = searchMode;																			
						//added flag:
						// - if a child is added the parent will be added as well
						boolean isFilterRoot = FilterRule.getFilterStatus(filters, new File(volPath)) == 0;
						boolean childAdded = buildChildren(childDirectory, child, set, shadow, eventBroadcaster);
						
						//remove children if nothing happend
						if (childAdded || (k != 0) || (isFilterRoot))
						{							
							added = true;
						}
						else
						{
							currentNode.removeChild(child);
						}						
					}
					else if (childDirectory.isLink())
					{
	                        // A link that is not a folder is stored as the file reached by
	                        // following canonical paths until no link remains, filed under the
	                        // link's own volume path.
	                        addFileEntry(resolveCanonical(childDirectory, useAttributes), volPath, currentNode);
	                        
	                        added = true;
					}
					else if (LicenseFlags.REGULAR_FILES_ONLY && !childDirectory.isFile())
					{
						//not added, but still counted as handled
						added = true;
					}
					else
					{
						// Reached by regular files, and by every other non-folder, non-link entry
						// when REGULAR_FILES_ONLY is off; with that flag on, such entries are
						// marked added but never stored.
						addFileEntry(childDirectory, volPath, currentNode);

						added = true;
					}					
				}
			}
			catch (IOException ioe)
			{
				
				// A listing error with shadow copy on and the snapshot gone ends the whole build
				// with ShadowExpt. Any other error only logs a warning and keeps what was already
				// added.
				if (usePVSS && !(shadow.isSnapShotExist()))
				{
					// we have a snapshot crash.
					throw new ShadowExpt(messages.getMessage("SC_MISSING"));
				}
				
				

				eventBroadcaster.fireLogWarnEvent("\"" + volumePath + "\" " + ioe.getMessage());					
			}
		}
		else if (currentDirectory.isLink())
		{//link
			// A current path that is not a folder is stored as a single file entry under its own
			// node.
			addFileEntry(resolveCanonical(currentDirectory, useAttributes), volumePath, currentNode);
			
			added = true;
		}		
		else
		{
			addFileEntry(currentDirectory, volumePath, currentNode);
			
			added = true;
		}
		
		return added;
	}

	/**
	 * Creates a specialized LocalFile object and adds it to the Tree at the specified node
	 */
	private final void addFileEntry(RemoteFile entry, String path, FileListNode parent) throws IOException
	{
		if (aborted)
		{
			return;
		}
			
		// Only the exact name .DS_Store is skipped; the bars make the test compare the whole name.
		if (! ("|" + FileUtil.getFileName(entry.getPath()) + "|").equals ("|.DS_Store|"))
		{									
			// On every 1024th file, starting with the first, garbage collection and finalization
			// are forced before the entry is added.
			if ((fileCounter++ & 0x3FF) == 0)
			{				
				System.gc();
				System.runFinalization();
			}
				
			parent.addFile(new LocalFileSource(entry, path, BackupContext.isMacOS));
		}
	}

	/**
	 * Decode the root path
	 */
	protected final String decodeRootPath(String path)
	{
		// Reverses an underscore encoding: a leading __ becomes \\, and an underscore in the
		// second place becomes a colon. For example, C_\data gives C:\data, C_ gives C:\ after the
		// step below, and __srv\share gives \\srv\share; null returns null.
		if (path == null) return null;
		
		String newPath = path;
		
		if (newPath.startsWith("__"))
		{
			newPath = new StringBuffer("\\\\").append(newPath.substring(2)).toString();
		}

		if (newPath.length() > 1)
		{
			if (newPath.charAt(1) == '_')
			{
				newPath = new StringBuffer(newPath.substring(0, 1)).append(":").append(newPath.substring(2)).toString();
			}
		}

		// A bare drive such as C: gets a trailing backslash.
		if (newPath.endsWith(":"))
		{
			newPath = new StringBuffer(newPath).append("\\").toString();
		}
		
		return newPath;
	}
	
	
	public final Iterator iterateChildren()
	{		
		// Iterates only the keys stored under this node's path, unlike getAllIterator, which
		// covers the whole store.
		return treeStore.keyIterator(path);
	}

	/**
	 * Returns a iterator iterating the whole backup set
	 */
	public final Iterator getAllIterator()
	{
		return treeStore.entryIterator();
	}
	
	public final String getPath()
	{
		return linkTarget;
	}

	public final String getDisplayName()
	{
		return forkName;
	}
	
	public final void setDisplayName(String forkName)
	{
		this.forkName = forkName;
	}
	
	public final long getSize()
	{
		return fileSize;
	}
	
	public final long getModifiedTime()
	{
		return modifiedTime;
	}
		
	/**
	 * Returns a uncdir from filename
	 */
	public final String matchVolumePrefix(String path)
	{		
		// Returns the first drive UNC that is a prefix of path or has path as its prefix. An empty
		// path matches the first drive listed, and with no match path comes back unchanged.
		String[] uncDirs = DriveUtil.getLogicalDrives();

		for (int i = 0; i < uncDirs.length; i++)
		{			
			String entry = DriveUtil.getUNC(uncDirs[i]);
						
			if (path.startsWith(entry) || entry.startsWith(path))
			{								
				return entry;
			}			
		}

		return path;
	}
	
	public final boolean isSpecialRoot(String root)
	{
		// Exact string match against the logical drive list, with no prefix test.
		String[] uncDirs = DriveUtil.getLogicalDrives();

		for (int i = 0; i < uncDirs.length; i++)
		{
			if (root.equals(uncDirs[i]))
			{
				return (true);
			}
		}

		return (false);
	}
	
	protected static final boolean isNetworkRoot(String root)
	{
		// On macOS, / and /Volumes/ count as roots, as does an existing directory directly below
		// /Volumes/. For example, /Volumes/Share/ trims to /Volumes/Share, which has no slash from
		// index 10 on, while /Volumes/Share/x does not count.
		if (LicenseFlags.IS_MAC)
		{
			final String VOLUMES = "/Volumes/";
			
			if ("/".equals(root) || VOLUMES.equals(root)) return true;
			
			String temp = FileNames.removeTrailing(root, "/");
			
			if (temp.startsWith(VOLUMES) && temp.length() > VOLUMES.length())
			{
				// a folder directly below /Volumes/
				int index = temp.indexOf("/", VOLUMES.length() + 1);
				
				if (index == -1 && new File(root).isDirectory())
				{
					return true;
				}
			}			
		}
		
		if (LicenseFlags.IS_WINDOWS)
		{
			final String startUNDirectory = "\\\\";
			final String startRoot = "\\\\?\\";

			// UNC paths count, except the \\?\ form. For example, \\srv and \\srv\share\ are
			// network roots and \\srv\share\dir is not, since at most one backslash may remain
			// after trimming.
			boolean IS_WINDOWS = root.startsWith(startUNDirectory) && !root.startsWith(startRoot);

			if (IS_WINDOWS)
			{
				String remaining = FileNames.removeLeading(root, startUNDirectory);
				
				remaining = FileNames.removeTrailing(remaining, "\\");

				int index = remaining.indexOf("\\");
				
				if (index == -1)
				{
					return true;
				}

				return (remaining.indexOf("\\", index + 1) == -1);
			}
		}
		else if (LicenseFlags.IS_NETWARE)
		{
		}
		else if (DirectoryList.skipNative)
		{
		}

		// Any other system, and any path that fails these tests, gives false.
		return (false);
	}
	
	/**
	 * Collects the roots for the current backup set and makes sure the roots get traversed in the
	 * right order
	 */
	public final List collectRoots(BackupSet set)
	{
		ArrayList roots = new ArrayList(128);
		ArrayList paths = set.getSelectedPaths();

		for (int i = 0; i < paths.size(); i++)
		{
			String path = (String) paths.get(i);
			File f = new File(path);

			//check existence
			if (!FileUtil.exists(f))
			{				
				// Missing selections are only warned about and left out of the roots.
				String message = messages.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", path);
				   			
				backupEvent.fireLogWarnEvent(message);
			}
			else
			{
				//conditionally remove file name
				if (FileUtil.isFile(f))
				{
					// A selected file is replaced by its folder, which becomes the root.
					path = f.getParent();					
				}
					
				// On Windows the root is made canonical; if that fails, the message is printed and
				// the path is kept as it was.
				if (LicenseFlags.IS_WINDOWS) 
				{
					try
					{
						path = new File(path).getCanonicalPath();
					}
					catch (IOException e)
					{
						System.out.println(e.getMessage());
					}
				}
				
				roots.add(path);				
			}
		}

		//additional filter roots
		ArrayList filters = set.getFilters();		

		// Each filter rule path is added as a further root, so buildTree walks it even when
		// nothing is selected there.
		for (int i = 0; i < filters.size(); i++)
		{
			String path = ((FilterRule) filters.get(i)).getPath();
			
			File parent = new File(path).getParentFile();
			
			//strip dir separator to be consequent
			if ((parent != null) && path.endsWith(File.separator))
			{							
				// Drops one trailing separator when the path has a parent, so C:\data\ and C:\data
				// give the same root; a bare root keeps its separator.
				path = path.substring(0, path.length() - 1);				
			}		
						
			// Filter paths that are / or \\ themselves, or that sit directly below them such as
			// /home, are not used as roots.
			if ((path.startsWith("\\\\") || path.startsWith("/")) && ("\\\\".equals(path) || "/".equals(path) || (new File(path).getParent().equals("\\\\")) || (new File(path).getParent().equals("/"))))
			{
				continue;
			}
			else
			{
				File dummy = new File(path);
				String initPath;
				
				// On Windows the canonical path is used, falling back to the absolute path on any
				// error; elsewhere the path is kept as written.
				if (LicenseFlags.IS_WINDOWS)
				{
					try
					{
						initPath = dummy.getCanonicalPath();
					}
					catch(Exception e)
					{
						initPath = dummy.getAbsolutePath();
					}
				}
				else
				{
						initPath = path;
				}
				roots.add(initPath);
			}
		}
		
		// The list is stored on the set and also returned unsorted, with any duplicates kept;
		// buildTree sorts it.
		set.setRoots(roots);

		return roots;		
	}
	
	public final RemoteFile resolveCanonical(RemoteFile remoteFile, boolean useExternalS)  throws IOException
	{
		// Reads the file at the canonical path and repeats while the result is still a link.
		remoteFile = FileUtil.getRemoteFile(remoteFile.getCanonicalPath(), useExternalS);
            		
		if (remoteFile.isLink())
		{
			//Invoke resolveCanonical again
			return resolveCanonical(remoteFile, useExternalS);
		}	
		
		return remoteFile;					
	}
	
	static final BackupSet getSelection(DirectoryList list)
	{
		return list.selection;
	}
	
}
