package com.ixdaria.obc;

import com.ixdaria.afc.event.BackupSetEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

/**
 * One folder of a local file tree read for a backup: the folder at a path relative to its file
 * source, with the sub folders added to it. Listeners set dirty when a file of the set could not
 * be read, so the set is read again next time.
 */
public class FolderFileSet
{
	public boolean dirty = false;
	protected boolean interrupted = false;
	protected final BackupSetEvent backupSetEvent;
	protected final BackupSetEvent logEventSource;
	protected EventListener eventListener = new ErrorFlagListener(this);
	protected String rootPath;
	private final FileSource fileSource;
	private final String path;
	private final List folders = new ArrayList();

	public FolderFileSet(FileSource fileSource, BackupSetEvent event)
	{
		this(fileSource, "", event);
	}

	public FolderFileSet(FileSource fileSource, String path, BackupSetEvent event)
	{
		this.fileSource = fileSource;
		this.path = path == null ? "" : path;
		this.backupSetEvent = event;
		this.logEventSource = event;
		this.rootPath = fileSource == null ? null : fileSource.getRoot().getAbsolutePath();
	}

	public FolderFileSet(String basePath, String path, BackupSetEvent event)
	{
		this(createSource(new File(basePath)), path, event);
	}

	public static FileSource createSource(File rootDir)
	{
		return new FileSource(rootDir);
	}

	public static FileSource create(File rootDir)
	{
		return createSource(rootDir);
	}

	public FileSource getFileSource()
	{
		return fileSource;
	}

	public String getBasePath()
	{
		return fileSource.getRoot().getPath();
	}

	public String getPath()
	{
		return path;
	}

	public void addFolder(FolderFileSet folder)
	{
		folders.add(folder);
	}

	/** Starts a read: clears the marks of the last one and listens for unreadable files. */
	public void init()
	{
		dirty = false;
		interrupted = false;
		if (backupSetEvent != null) backupSetEvent.addListener(eventListener);
	}

	/** Ends a read: stops listening for unreadable files. */
	public void close()
	{
		if (backupSetEvent != null) backupSetEvent.removeListener(eventListener);
	}

	/** Lets go of the folders read, once the tree has been compared. */
	public void dispose()
	{
		folders.clear();
	}
}
