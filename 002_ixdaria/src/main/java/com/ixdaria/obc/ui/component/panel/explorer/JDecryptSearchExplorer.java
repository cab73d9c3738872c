/*
 * Search panel for encrypted backup sets. It swaps in a path field that understands decryption and
 * runs searches against the current BackupSet2. A subfolder search runs as an ItemListingTask on
 * its own thread and reports through searchDispatcher. A non-recursive search collects the files
 * synchronously and shows them at once, and cancelSearch stops the task started most recently.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.encryptedio.BackupSet2;
import com.ixdaria.encryptedio.DecryptListCmd;
import com.ixdaria.encryptedio.DecryptOptions;
import com.ixdaria.encryptedio.EventDispatcher;
import com.ixdaria.encryptedio.ItemListingTask;
import com.ixdaria.encryptedio.JobInfo;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.HelpIdBinder;
import com.ixdaria.obc.ui.component.JDecryptPathItem;

import javax.swing.JOptionPane;

import java.awt.BorderLayout;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;

public class JDecryptSearchExplorer extends JRestoreSearchExplorer
{
	/**
	 * The background task started last; null until the first subfolder search.
	 */
	protected ItemListingTask searchTask = null;

	public JDecryptSearchExplorer( Window parent )
	{
		super( parent );
		jSearchFilePathPanel.remove( jSearchFilePath );
		// The replacement field is bound to whatever backup set is current when the panel is
		// constructed.
		jSearchFilePath = new JDecryptPathItem( getBackupSet() );

		jSearchFilePathPanel.add( jSearchFilePath, BorderLayout.CENTER );

		searchDispatcher = new EventDispatcher();

	}

	public BackupSet2 getBackupSet()
	{
		return ( currentSet instanceof BackupSet2 ) ? (BackupSet2) currentSet : null;
	}

	protected void startSearch()
	{
		BackupSet2 backupSet = getBackupSet();
		// Nothing happens unless the current set is a BackupSet2.
		if ( backupSet == null ) return;

		BackupContext context = AppContext.getContext();

		if ( jSearchSubfolderCheckBox.isSelected() )
		{
			String jid = backupSet.getBackupJob();
			// An empty job id gives JobInfo mode 2, and any other id gives mode 1.
			JobInfo jobInfo = new JobInfo( backupSet.getJobName(), backupSet.getEncryptKey(),
					jid, "".equals( jid ) ? 2 : 1, getSearchPath(), jMatchPatternTextField
							.getText(), getMatchMode(), getSearchOption(), -1 );
			// Old adapters are removed first so that results from a new search reach only the new
			// adapter.
			searchDispatcher.removeAllListeners();
			DecryptSearchAdapter adapter = new DecryptSearchAdapter( this );
			searchDispatcher.addListener( adapter );

			// The controls are disabled and the old results cleared before the thread starts.
			// Nothing in this method enables the controls again afterwards.
			HelpIdBinder.setEnabledAll( this, false );
			jSearchButton.setEnabled( false );
			jStopButton.setEnabled( true );
			jSearchProgressBar.setIndeterminate( true );
			showResults( new ArrayList() );
			// The task receives the directory that holds the set file.
			searchTask = new ItemListingTask( context, jobInfo, new File( backupSet.getSetFilePath() ).getParent(), searchDispatcher );

			Thread searchThread = new Thread( searchTask );
			searchThread.start();
		}
		else
		{
			DecryptOptions dOption = new DecryptOptions( jMatchPatternTextField.getText(), getMatchMode(), "toFileDir" );
			ArrayList v = new ArrayList();
			try
			{
				DecryptListCmd.collectFiles( backupSet, v, getSearchPath(), backupSet.getBackupJob(), 0, -1, "ALL", dOption, "", "", backupSet.getBackupJob() );
			}
			catch ( Exception e )
			{
				e.printStackTrace();
				JOptionPane.showMessageDialog( null, e.toString(), null, JOptionPane.ERROR_MESSAGE );
			}
			// Listing errors are reported, and whatever was collected before the failure is still
			// shown.
			showResults( v );
		}
	}

	protected void cancelSearch()
	{
		// Does nothing before the first subfolder search; a failure to stop is only printed.
		if ( searchTask == null ) return;

		try
		{
			searchTask.stop();
		}
		catch ( Exception er )
		{
			er.printStackTrace();
		}
	}

}
