/*
 * Search panel bound to a DecryptSetOptions source. Depending on the subfolders checkbox, it
 * either lists matching files through a background FileListTask or fills the result list directly
 * on the calling thread.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;

public class SearchResultPanel extends SearchPanel
{
	protected FileListTask currentTask = null;
	
	public final DecryptSetOptions getSelectedNode()
	{
		if (!(source instanceof DecryptSetOptions))
			return null;
		return (DecryptSetOptions)source;
	}
	
	public SearchResultPanel(Window owner)
	{
		super(owner);

		this.resultCollector.remove(this.locationField);
		this.locationField = new DialogLauncherPanel(getSelectedNode());
		this.resultCollector.add(this.locationField, BorderLayout.CENTER);

		this.progressSource = new ProgressSource();
	}
	
	protected final void search()
	{
		DecryptSetOptions fileSet = getSelectedNode();
		if (fileSet == null)
			return;
		BackupContext rpc = ServerMode.getBackupContext();
		
		if (this.subfoldersCheck.isSelected())
		{
			String userGuid = fileSet.getOwnerId();
			int backupSetCode = "".equals(userGuid) ? 2 : 1;
			BackupInfo browserInfo = new BackupInfo(fileSet.getSetId(), userGuid, backupSetCode,
					this.getSearchLocation(), this.patternField.getText(), this.getMatchMode(),
					this.getScope(), -1);
			// Listeners from an earlier search are dropped so that only the new handler receives
			// progress, and the results are emptied before the task starts.
			progressSource.clearListeners();
			SearchResultHandler handler = new SearchResultHandler(this);
			progressSource.addListener(handler);

			this.searchButton.setEnabled(false);
			this.stopButton.setEnabled(true);
			this.progressBar.setIndeterminate(true);

			this.setResults(new ArrayList());

			// The task gets the parent directory of the set's getDescription2 path and runs on its
			// own thread, so search returns at once.
			currentTask = new FileListTask(rpc, browserInfo, new File(fileSet.getDescription2()).getParent(), (ProgressSource) this.progressSource);

			(new Thread(currentTask)).start();
		}
		else
		{
			BackupSetDescriptorEntry bsde = new BackupSetDescriptorEntry(patternField.getText(), this.getMatchMode(), "toFileDir");
			ArrayList entries = new ArrayList();
			// Errors are shown in a dialog, and the list is still set with whatever entries were
			// gathered before the failure.
			try
			{
				BackupRestoreHelper.fillFileList(fileSet, entries, this.getSearchLocation(), fileSet.getOwnerId(), 0, -1, "ALL",
						bsde);
			}
			catch (RuntimeException ex)
			{
				ActionHandler4.showInfoDialog(this, ex.getMessage());
			}
			catch (Throwable ex)
			{
				ActionHandler4.showInfoDialog(this, ex.toString());
			}
			this.setResults(entries);
		}
	}

	protected final void stopSearch()
	{
		// This does nothing until a background search has set currentTask.
		if (currentTask == null)
			return;
		try
		{
			currentTask.stopTask();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
