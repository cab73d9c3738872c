/*
 * Runs a name search over a restore set on a background thread and, on OK, merges the checked hits
 * into the set's included files. The inner explorer walks folders through listFolder, recursing
 * depth-first when subfolders are searched, and posts each folder's matches to the event thread. A
 * volatile stopped flag and the currentSearch thread reference together end an old walk. OK,
 * Cancel and a new search all set stopped. A new search also replaces currentSearch, so an
 * outdated thread leaves its loops and its queued results are dropped.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.panel.explorer.ExplorerNode;
import com.ixdaria.obc.ui.component.panel.explorer.JRestoreSearchExplorer;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.SwingUtilities;

/**
 * Searches the files of a restore set by name, from a folder down (or in that folder only), and
 * adds the files checked in the result to the set's selection when OK is pressed.
 */
public class JRestoreSearchDialog extends JBasicCtrlDialog
{
	protected final RestoreFileSet restoreSet;

	protected final String searchPath;

	protected RestoreSearchExplorer jSearchExplorer;

	public JRestoreSearchDialog(Dialog owner, RestoreFileSet restoreSet, String searchPath)
	{
		super(owner);
		this.restoreSet = restoreSet;
		// A null path becomes "", which the search then passes to listFolder as its starting
		// folder.
		this.searchPath = searchPath == null ? "" : searchPath;
		init();
	}

	public JRestoreSearchDialog(Frame owner, RestoreFileSet restoreSet, String searchPath)
	{
		super(owner);
		this.restoreSet = restoreSet;
		this.searchPath = searchPath == null ? "" : searchPath;
		init();
	}

	private void init()
	{
		setTitle(Messages.resources.getMessage("SEARCH"));
		minimumSize = new Dimension(600, 400);
		jSearchExplorer = new RestoreSearchExplorer(this);
		getBasePanel().add(jSearchExplorer, BorderLayout.CENTER);
	}

	protected void onOk()
	{
		jSearchExplorer.stopSearch();
		// Each checked hit is added at most once; a file the set already includes is skipped
		// rather than added a second time.
		ArrayList selected = jSearchExplorer.getSelectedResults();
		for (int i = 0; i < selected.size(); i++)
		{
			if (!restoreSet.getIncludedFiles().contains(selected.get(i)))
			{
				restoreSet.getIncludedFiles().add(selected.get(i));
			}
		}
		closeDialog();
	}

	protected void onCancel()
	{
		jSearchExplorer.stopSearch();
		closeDialog();
	}

	/**
	 * The entries of the set in this folder; null when they cannot be listed.
	 */
	protected Collection listFolder(String path)
	{
		return ExplorerNode.listDirectory(restoreSet, path, "");
	}

	/**
	 * Lists the set's folders on a thread of its own and shows the files whose names match.
	 */
	protected class RestoreSearchExplorer extends JRestoreSearchExplorer
	{
		protected volatile boolean stopped = false;

		private volatile Thread currentSearch;

		RestoreSearchExplorer(Dialog owner)
		{
			super(owner);
		}

		protected void startSearch()
		{
			// Ends any earlier walk and clears the shown results before the flag is reset for this
			// one.
			stopSearch();
			showResults(new ArrayList());
			stopped = false;
			final boolean subfolders = isSearchSubfolder();
			searchThread = new Thread(new Runnable()
			{
				public void run()
				{
					search(searchPath, subfolders);
				}
			}, "RestoreSearch");
			// Set before start, so the new thread's first loop check already finds itself current.
			currentSearch = searchThread;
			searchThread.start();
		}

		protected void stopSearch()
		{
			stopped = true;
		}

		protected void search(String path, boolean subfolders)
		{
			Collection list = listFolder(path);
			// A folder that cannot be listed ends only this branch; the caller goes on with its
			// remaining folders.
			if (list == null)
			{
				return;
			}
			final ArrayList found = new ArrayList();
			ArrayList folders = new ArrayList();
			final Thread self = Thread.currentThread();
			for (Iterator it = list.iterator(); it.hasNext() && !stopped && self == currentSearch; )
			{
				Object obj = it.next();
				if (!(obj instanceof FileEntry))
				{
					continue;
				}
				FileEntry entry = (FileEntry) obj;
				if (matches(entry.getName()))
				{
					found.add(entry);
				}
				if (subfolders && entry.isDir())
				{
					folders.add(entry.getFullPath());
				}
			}
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					// Checked on the event thread, so results a replaced search queued before it
					// was replaced are still dropped.
					if (self == currentSearch)
					{
						addSearchResults(found);
					}
				}
			});
			// Subfolders are searched only after this folder's matches are posted, so a parent's
			// results show before its children's.
			for (int i = 0; i < folders.size() && !stopped && self == currentSearch; i++)
			{
				search((String) folders.get(i), true);
			}
		}
	}
}
