/*
 * Searches a backup job for files in one of two ways. When subfolders are included, it starts a
 * background DecryptSearchTask that reports results through a fresh SearchEventDispatcher.
 * Otherwise it lists the job synchronously with DecryptListCmd. The constructor swaps in a
 * decrypt-specific path item, and stopSearch acts on the task kept from the last background
 * search.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.vmhost.BackupJobContext;
import com.ixdaria.vmhost.DecryptListCmd;
import com.ixdaria.vmhost.DecryptSearchTask;
import com.ixdaria.vmhost.FileFilter2;
import com.ixdaria.vmhost.SearchCriteria;
import com.ixdaria.vmhost.SearchEventDispatcher;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.DialogUtil;
import com.ixdaria.obc.ui.component.JDecryptPathItem;

import javax.swing.JOptionPane;

import java.awt.Window;
import java.io.File;
import java.util.ArrayList;

public class JDecryptSearchExplorer
extends JRestoreSearchExplorer
{
	/**
	 * Set only by the subfolder branch of startSearch; while it is still null, stopSearch does
	 * nothing.
	 */
	protected DecryptSearchTask searchTask = null;
	
	public JDecryptSearchExplorer(Window owner)
	{
		super(owner);
		
		jSearchFilePathPanel.remove(jSearchFilePath);
		// Built from getSourceNode(), which is null unless the inherited source node is a
		// BackupJobContext.
		jSearchFilePath = new JDecryptPathItem(getSourceNode());
		jSearchFilePathPanel.add(jSearchFilePath, "Center");
		
		searchEvents = new SearchEventDispatcher();
	}
	
	public BackupJobContext getSourceNode()
	{
		if (!(sourceNode instanceof BackupJobContext))
		{
			return null;
		}
		else
		{
			return (BackupJobContext)sourceNode;
		}
	}
	
	protected void startSearch()
	{
		BackupJobContext jc = getSourceNode();
		// Nothing happens when the source node is not a BackupJobContext.
		if (jc == null)
		{
			return;
		}

		BackupContext m15context = AppContext.getBackupContext();
		
		if (jSearchSubfolderCheckBox.isSelected())
		{
			String loc = jc.getBackupJob();
			// The fourth argument is 2 when the backup job string is empty and 1 otherwise, so loc
			// "" gives 2.
			SearchCriteria filter = new SearchCriteria(
					jc.getBackupSetId(),
    				jc.getLocation(),
                    loc,
                    ("".equals(loc))?2:1,
                    getDateFilter(),
                    jMatchPatternTextField.getText(),
                    getSizeFilter(),
                    getMatchMode(),
                    -1
            );
			
			// Old listeners are cleared first so only this run's SearchResultListener receives
			// results.
			searchEvents.removeAllListeners();
			SearchResultListener lsnr = new SearchResultListener(this);
			searchEvents.addListener(lsnr);
			
			DialogUtil.setInputEnabled(this, false);
			
			jSearchButton.setEnabled(false);
			jStopButton.setEnabled(true);
			jSearchProgressBar.setIndeterminate(true);
			
			// The visible result list is emptied before the new search fills it.
			showResults(new ArrayList());
	        
			// The task gets the parent directory of the decrypt path, so /data/x gives /data. It
			// runs on its own thread, so startSearch returns at once.
			searchTask = new DecryptSearchTask(m15context, filter, new File(jc.getDecryptPath()).getParent(), searchEvents);
			Thread runner = new Thread(searchTask);
			runner.start();
		}
		else
		{
			// Without subfolders the listing runs on the calling thread, and results are shown
			// only after it returns.
			FileFilter2 filter = new FileFilter2(jMatchPatternTextField.getText(), getSizeFilter(), "toFileDir");
			
			ArrayList result_array = new ArrayList();

			try
			{
				// Listing failures are reported, and the results may be empty or partial.
				DecryptListCmd.collectDecryptFiles(jc, result_array, getDateFilter(), jc.getBackupJob(), 0, -1, "ALL", filter, "", "", jc.getBackupJob());
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				JOptionPane.showMessageDialog(null, ex.toString(), null, JOptionPane.ERROR_MESSAGE);
			}
			
			showResults(result_array);
		}
	}

	protected void stopSearch()
	{
		if (searchTask == null)
		{
			return;
		}
		
		try
		{
			// Failures while stopping are only printed.
			searchTask.stop();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

}
