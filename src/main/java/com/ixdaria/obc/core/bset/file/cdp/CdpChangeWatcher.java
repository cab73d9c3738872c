package com.ixdaria.obc.core.bset.file.cdp;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * The change feed of the CDP service where the native one (Windows) is not there: it watches the
 * folders of the users' CDP sets through the JDK's file watch service and hands each file created
 * or changed (action 1) and each path deleted (action 2) that a set backs up to the service's
 * change list (RunCDP.addInfoList). Folders of the sets that appear later are watched from then on.
 */
class CdpChangeWatcher extends Thread
{
	private final RunCDP cdp;

	private final HashMap watched = new HashMap();

	CdpChangeWatcher(RunCDP cdp, String name)
	{
		super(name);
		this.cdp = cdp;
	}

	public void run()
	{
		try (WatchService service = FileSystems.getDefault().newWatchService())
		{
			while (!RunCDP.isStopped(cdp))
			{
				ArrayList roots = RunCDP.getSourcePaths(cdp);
				for (int i = 0; i < roots.size(); i++)
				{
					watchTree(service, new File((String) roots.get(i)).toPath());
				}
				WatchKey key = service.poll(1, TimeUnit.SECONDS);
				if (key == null)
				{
					continue;
				}
				Path dir = (Path) watched.get(key);
				for (Iterator i = key.pollEvents().iterator(); dir != null && i.hasNext();)
				{
					WatchEvent event = (WatchEvent) i.next();
					if (event.kind() == StandardWatchEventKinds.OVERFLOW)
					{
						continue;
					}
					Path path = dir.resolve((Path) event.context());
					boolean isDir = Files.isDirectory(path);
					if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE && isDir)
					{
						watchTree(service, path);
					}
					if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY && isDir)
					{
						// a folder changes with each change in it, which comes as its own event
						continue;
					}
					if (cdp.isPathUpload(path.toString()))
					{
						byte action = event.kind() == StandardWatchEventKinds.ENTRY_DELETE ? (byte) 2 : (byte) 1;
						cdp.addInfoList(path.toString(), "", action);
					}
				}
				if (!key.reset())
				{
					watched.remove(key);
				}
			}
		}
		catch (Exception e)
		{
			RunCDP.getLogger(cdp).postMessage(RunCDP.getLogPrefix() + "[error] Change watch ended: " + e);
		}
	}

	/**
	 * Watches the folder and the folders under it that are not watched yet.
	 */
	private void watchTree(WatchService service, Path root) throws IOException
	{
		if (!Files.isDirectory(root) || watched.containsValue(root))
		{
			return;
		}
		Files.walkFileTree(root, new SimpleFileVisitor<Path>()
		{
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs)
			{
				if (!watched.containsValue(dir))
				{
					try
					{
						watched.put(dir.register(service, StandardWatchEventKinds.ENTRY_CREATE,
							StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY), dir);
					}
					catch (IOException e)
					{
						return FileVisitResult.SKIP_SUBTREE;
					}
				}
				return FileVisitResult.CONTINUE;
			}

			public FileVisitResult visitFileFailed(Path file, IOException e)
			{
				return FileVisitResult.CONTINUE;
			}

			public FileVisitResult postVisitDirectory(Path dir, IOException e)
			{
				return FileVisitResult.CONTINUE;
			}
		});
	}
}
