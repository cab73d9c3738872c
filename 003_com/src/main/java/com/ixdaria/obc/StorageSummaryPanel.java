/*
 * Shows storage figures from the user profile held by ServerMode in three titled sections: quota
 * usage, backup and restore statistics with log buttons, and recent backup sets. Construction
 * builds the nested panels, places them in the header panel's content area, then loads the
 * profile, formats the text fields and fills the labels and log entries. refreshLabels re-reads
 * every caption and re-renders from the stored fields without reloading the profile. The two
 * static methods at the end give package code a way to open the private dialog methods.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class StorageSummaryPanel extends HeaderBarPanel
{
    private static final Icon quotaIcon = new ImageIcon( StorageSummaryPanel.class.getResource( "/images/subtitle_quota.png" ) );
    private static final Icon statisticsIcon = new ImageIcon( StorageSummaryPanel.class.getResource( "/images/subtitle_stat.png" ) );
    private static final Icon lastBackupIcon = new ImageIcon( StorageSummaryPanel.class.getResource( "/images/subtitle_lastbk.png" ) );
    private static final Icon logIcon = new ImageIcon( StorageSummaryPanel.class.getResource( "/images/ico-b_log.png" ) );
    private static final Icon arrowIcon = new ImageIcon( StorageSummaryPanel.class.getResource( "/images/ico-b_rightarrow.png" ) );
    
    /**
     * Text fields are filled by loadStorageInfo and rendered by updateSummaryText; all but
     * summaryName stay null when no profile is found.
     */
    protected String  summaryName;
    protected String  quotaText;
    protected String  usedText;
    protected String  recycleBinText;
    protected String  totalBackupText;
    protected String  totalRestoreText;
    
    /**
     * Despite the names, these four hold file counts: loadStorageInfo fills them from the
     * profile's file-count getters and updateSummaryText formats them with formatFiles.
     */
    protected long    dataBytes;
    protected long    recycleBinBytes;
    protected long    totalBackupBytes;
    protected long    totalRestoreBytes;

    JPanel contentPanel6 = new JPanel();
    
    IconTextButton quotaSection = new IconTextButton(UIRes.res.getMessage("QUOTA_USAGE"), quotaIcon);
    IconTextButton statisticsSection = new IconTextButton(UIRes.res.getMessage("STATISTICS"), statisticsIcon);
    IconTextButton lastBackupSection = new IconTextButton(UIRes.res.getMessage("LAST_BACKUP"), lastBackupIcon);

    /**
     * The 12-pixel vertical gap separates the summary sections (NORTH) from logRefresher (SOUTH).
     */
    BorderLayout contentLayout6 = new BorderLayout(0, 12);
    
    JPanel summaryPanel = new JPanel();
    BorderLayout summaryLayout = new BorderLayout(0, 4);
    BorderLayout quotaLayout = new BorderLayout();
    JPanel usagePanel = new JPanel();
    /**
     * One column of rows 3 pixels apart; usagePanel and labelPanel each hold three items in the
     * same order, so each value lines up beside its label.
     */
    GridLayout usageLayout = new GridLayout(0, 1, 0, 3);
    
    JIxdariaLabel usedLabel = new JIxdariaLabel(UIRes.res.getMessage("USED") + " :");
    JIxdariaLabel dataLabel = new JIxdariaLabel(UIRes.res.getMessage("DATA") + " :");
    JIxdariaLabel recycleBinLabel = new JIxdariaLabel(UIRes.res.getMessage("RECYCLE_BIN") + " :");
    
    JIxdariaLabel recycleBinValue = new JIxdariaLabel();
    JIxdariaLabel dataValue = new JIxdariaLabel();
    JIxdariaLabel usedValue = new JIxdariaLabel();

    JPanel labelPanel = new JPanel();
    GridLayout labelLayout = new GridLayout(0, 1, 0, 3);
    BorderLayout statisticsLayout = new BorderLayout();
    JPanel totalsLabelPanel = new JPanel();
    JPanel totalsValuePanel = new JPanel();
    GridLayout totalsLabelLayout = new GridLayout(0, 1, 0, 3);
    GridLayout totalsValueLayout = new GridLayout(0, 1, 0, 3);
    
    JIxdariaLabel totalBackupLabel = new JIxdariaLabel(UIRes.res.getMessage("TOTAL_BACKUP") + " :");
    JIxdariaLabel totalRestoreLabel = new JIxdariaLabel(UIRes.res.getMessage("TOTAL_RESTORE") + " :");
    JIxdariaLabel totalBackupValue = new JIxdariaLabel();
    JIxdariaLabel totalRestoreValue = new JIxdariaLabel();
    
    BorderLayout lastBackupLayout = new BorderLayout();
    JPanel logPanel = new JPanel();
    FlowLayout logButtonFlow = new FlowLayout( FlowLayout.RIGHT, 4, 4 );
    GridBagLayout logGridBag = new GridBagLayout();
    
    JPanel quotaInner = new JPanel();
    BorderLayout quotaInnerLayout = new BorderLayout(8, 0);
    JPanel statisticsInner = new JPanel();
    BorderLayout statisticsInnerLayout = new BorderLayout(8, 0);
    JPanel lastBackupInner = new JPanel();
    BorderLayout lastBackupInnerLayout = new BorderLayout();
    
    JIxdariaLabel noLogLabel = new JIxdariaLabel(UIRes.res.getMessage("NO_BACKUP_LOG_FOUND"));
    JPanel logButtonPanel = new JPanel();
    GridLayout logButtonLayout = new GridLayout(0, 1, 0, 3);
    
    /**
     * Both log buttons are given this panel and are shown only when log access is enabled, as
     * decided in attachPanel.
     */
    IconButton3 backupLogButton =  
    new ButtonClickListener(this,
                            UIRes.res.getMessage("BACKUP_LOG"),
                            logIcon);
                            
    IconButton3 restoreLogButton =
    new ClickHandler2(this,
                      UIRes.res.getMessage("RESTORE_LOG"),
                      logIcon);
    
    /**
     * Sits at the bottom of contentPanel6 and is reset and reloaded by refreshLogs.
     */
    LogRefresher logRefresher = new LogRefresher();
    
    public StorageSummaryPanel()
    {
        init();
    }
    
    private final void init()
    {
        try
        {
            buildLayout();
            attachPanel();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        
        // Runs outside the try, so profile data still loads even if building the layout failed.
        loadStorageInfo();
    }
    
    private final void buildLayout()
    {
        contentPanel6.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        contentPanel6.setOpaque(false);
        contentPanel6.setLayout(contentLayout6);
        
        summaryPanel.setLayout(summaryLayout);
        summaryPanel.setOpaque(false);
        quotaSection.setLayout(quotaLayout);
        
        usagePanel.setLayout(usageLayout);
        usagePanel.setOpaque(false);
        labelPanel.setLayout(labelLayout);
        labelPanel.setOpaque(false);
        
        statisticsSection.setLayout(statisticsLayout);
        
        totalsLabelPanel.setLayout(totalsLabelLayout);
        totalsLabelPanel.setOpaque(false);
        totalsValuePanel.setLayout(totalsValueLayout);
        totalsValuePanel.setOpaque(false);
        
        lastBackupSection.setLayout(lastBackupLayout);
        logPanel.setLayout(logGridBag);
        logPanel.setOpaque(false);
        
        quotaInner.setLayout(quotaInnerLayout);
        quotaInner.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
        quotaInner.setOpaque(false);
        
        statisticsInner.setLayout(statisticsInnerLayout);
        statisticsInner.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 4));
        statisticsInner.setOpaque(false);
        
        lastBackupInner.setLayout(lastBackupInnerLayout);
        lastBackupInner.setOpaque(false);
        
        noLogLabel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
        
        logButtonPanel.setLayout(logButtonLayout);
        logButtonPanel.setOpaque(false);
        
        // Quota goes NORTH, statistics CENTER and last backup SOUTH of summaryPanel; inside each,
        // captions sit WEST and values CENTER.
        summaryPanel.add(quotaSection, BorderLayout.NORTH);
        
        usagePanel.add(usedValue);
        usagePanel.add(dataValue);
        usagePanel.add(recycleBinValue);
        
        
        quotaSection.add(quotaInner, BorderLayout.NORTH);
        quotaInner.add(labelPanel, BorderLayout.WEST);
        summaryPanel.add(statisticsSection, BorderLayout.CENTER);
        summaryPanel.add(lastBackupSection, BorderLayout.SOUTH);
        
        labelPanel.add(usedLabel);
        labelPanel.add(dataLabel);
        labelPanel.add(recycleBinLabel);
        
        totalsLabelPanel.add(totalBackupLabel);
        totalsLabelPanel.add(totalRestoreLabel);
        totalsValuePanel.add(totalBackupValue);
        totalsValuePanel.add(totalRestoreValue);
         
        statisticsSection.add(statisticsInner, BorderLayout.NORTH);
        quotaInner.add(usagePanel, BorderLayout.CENTER);
        statisticsInner.add(totalsValuePanel, BorderLayout.CENTER);
        lastBackupSection.add(lastBackupInner, BorderLayout.NORTH);
        lastBackupInner.add(logPanel, BorderLayout.CENTER);
        statisticsInner.add(totalsLabelPanel, BorderLayout.WEST);
        // The log buttons stack on the right of the statistics totals.
        statisticsInner.add(logButtonPanel, BorderLayout.EAST);
        logButtonPanel.add(backupLogButton);
        logButtonPanel.add(restoreLogButton);
        
        // noLogLabel sits above logPanel and is hidden once the backup-set list is non-empty.
        lastBackupInner.add(noLogLabel, BorderLayout.NORTH);
        
        contentPanel6.add(logRefresher, BorderLayout.SOUTH);
        contentPanel6.add(summaryPanel, BorderLayout.NORTH);
    }
    
    private final void attachPanel()
    {
        this.getContentPanel().add(contentPanel6, BorderLayout.CENTER);
        // The flag is checked once, at construction; a later change does not show or hide the
        // buttons.
        backupLogButton.setVisible(!FeatureFlags.isLogAccessDisabled());
        restoreLogButton.setVisible(!FeatureFlags.isLogAccessDisabled());
    }

    private final void showOverviewDialog()
    {
        // The dialog needs a Dialog or Frame owner; if the top-level ancestor is neither, such as
        // null before the panel is in a window, nothing opens.
        Container c = this.getTopLevelAncestor();
        
        if(c instanceof java.awt.Dialog)
        {
            new OverviewDialog((java.awt.Dialog)c).setVisible(true);
        }
        else if(c instanceof java.awt.Frame)
        {
            new OverviewDialog((java.awt.Frame)c).setVisible(true);
        }
    }

    private final void showDetailDialog()
    {
        // Same owner rule as showOverviewDialog, opening the restore log dialog.
        Container c = this.getTopLevelAncestor();
        
        if(c instanceof java.awt.Dialog)
        {
            new RestoreLogDialog((java.awt.Dialog)c).setVisible(true);
        }
        else if(c instanceof java.awt.Frame)
        {
            new RestoreLogDialog((java.awt.Frame)c).setVisible(true);
        }
    }

    private final void updateSummaryText()
    {
        // The title reads as the SUMMARY caption followed by the profile's user name in
        // parentheses.
        this.setTitle(
        UIRes.res.getMessage("SUMMARY") + " (" + summaryName + ")"
        );
        
        usedValue.setText(quotaText);
        
        // Each value line is size text, two spaces, then the formatted file count in parentheses;
        // usedValue shows quotaText alone.
        dataValue.setText(
        usedText
        + "  ("
        + SizeFormatter.formatFiles(dataBytes)
        + ")"
        );
        
        recycleBinValue.setText(
        recycleBinText
        + "  ("
        + SizeFormatter.formatFiles(recycleBinBytes)
        + ")"
        );
        
        totalBackupValue.setText(
        totalBackupText
        + "  ("
        + SizeFormatter.formatFiles(totalBackupBytes)
        + ")"
        );
        
        totalRestoreValue.setText(
        totalRestoreText
        + "  ("
        + SizeFormatter.formatFiles(totalRestoreBytes)
        + ")"
        );
    }

    private final void addLogEntryPanels()
    {
        // Only adds panels; nothing here removes ones added earlier, and it is called only from
        // loadStorageInfo.
        ArrayList sets = BackupSetUtils.getBackupSetsWithTimestamps();

        if((sets != null) && (sets.size() > 0))
        {
            noLogLabel.setVisible(false);
            
            int k = 0;
            BackupSetSummaryPanel entryPanel = null;
                    
            // at most two entries are shown
            for(int i = 0; (k < 2) && (i < sets.size()); i++)
            {
                Object o = sets.get(i);
                
                if(o instanceof NamedValue)
                {
                    entryPanel = 
                    new BackupSetSummaryPanel(
                    ((NamedValue)o).getName(),
                    ((NamedValue)o).getDescription());
                    
                    // gridy uses the list index i, so a skipped item leaves an unused row index
                    // rather than shifting later entries up.
                    logPanel.add(
                    entryPanel,
                    new GridBagConstraints(
                    0, i,
                    1, 1,
                    1.0, 0.0,
                    GridBagConstraints.CENTER, 
                    GridBagConstraints.HORIZONTAL, 
                    new Insets(0, 0, 0, 0), 0, 0));
                    
                    k++;
                }
            }

            if(entryPanel != null)
            {
                // Only the last entry added gets this border; with two entries, the second one.
                entryPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 3, 4));
            }
        }
    }
    
    public final void refreshLogs()
    {
        // reset runs before reload so the refresher starts from a cleared state.
        logRefresher.reset();
        logRefresher.reload();
    }
    
    private final void loadStorageInfo()
    {
    	ServerMode sm = ServerMode.getInstance();
    	UserProfile prof = sm.getUserProfile();
    	// Without a profile the name is blank and nothing else is filled; the title and values
    	// stay unset.
    	if(prof == null)
    	{
    		summaryName = "";
    		return;
    	}

        summaryName = prof.getUserName();
        
        long lAllotted = prof.getQuota();
		long lUsed = prof.getDataSize();
		long lRB = prof.getRecycleBinSize();
		
	    // used space counts the recycle bin as well
	    lUsed += lRB;
	    
	    // Produces "used / quota (" plus a percentage or message; usage includes the recycle bin,
	    // e.g. 3 GiB data plus 1 GiB bin against 10 GiB reads 40%.
	    quotaText =
	    SizeFormatter2.formatBinarySize(lUsed, 2)
	    + " / "
	    + SizeFormatter2.formatBinarySize(lAllotted, 2)
	    + " (";
	    
	    // Zero usage reads 0% even when the quota is 0.
	    if(lUsed == 0)
	    {
	        quotaText = quotaText + "0%";
	    }
	    else if((lAllotted == 0) || (lAllotted < lUsed))
	    {
	        // A zero quota with any usage, or usage above the quota, shows the exceeded message
	        // instead of a number.
	        quotaText = quotaText + UIRes.res.getMessage("QUOTA_EXCEEDED_MSG");
	    }
	    else
	    {
	        // Integer division truncates: 1 GiB of 3 GiB shows 33%.
	        quotaText = quotaText + Long.toString((lUsed * 100) / lAllotted) + "%"; 
	    }
	    
	    quotaText = quotaText + ")";

	    // Subtracting the recycle bin again gives the data-only size, since lUsed was raised to
	    // include it.
	    usedText = SizeFormatter2.formatBinarySize(lUsed - lRB, 2);
	    dataBytes = prof.getDataFileCount();
	    recycleBinText = SizeFormatter2.formatBinarySize(lRB, 2);
	    recycleBinBytes = prof.getRecycleBinFileCount();
	    totalBackupText = SizeFormatter2.formatBinarySize(prof.getTotalBackupSize(), 2);
	    totalBackupBytes = prof.getTotalBackupFileCount();
	    totalRestoreText = SizeFormatter2.formatBinarySize(prof.getTotalRestoreSize(), 2);
	    totalRestoreBytes = prof.getTotalRestoreFileCount();
	    
	    updateSummaryText();
	    addLogEntryPanels();
    }
    
    /**
     * Re-reads every caption from UIRes.res and re-renders the values from the stored fields; the
     * profile is not reloaded.
     */
    public final void refreshLabels()
    {
        quotaSection.setLabelText(UIRes.res.getMessage("QUOTA_USAGE"));
        usedLabel.setText(UIRes.res.getMessage("USED") + " :");
        dataLabel.setText(UIRes.res.getMessage("DATA") + " :");
        recycleBinLabel.setText(UIRes.res.getMessage("RECYCLE_BIN") + " :");
        statisticsSection.setLabelText(UIRes.res.getMessage("STATISTICS"));
        totalBackupLabel.setText(UIRes.res.getMessage("TOTAL_BACKUP") + " :");
        totalRestoreLabel.setText(UIRes.res.getMessage("TOTAL_RESTORE") + " :");
        lastBackupSection.setLabelText(UIRes.res.getMessage("LAST_BACKUP"));
        backupLogButton.setCaption(UIRes.res.getMessage("BACKUP_LOG"));
        restoreLogButton.setCaption(UIRes.res.getMessage("RESTORE_LOG"));
        
        updateSummaryText();
        
        // Existing backup-set entries refresh themselves; other children of logPanel are left
        // alone.
        Component[] components = logPanel.getComponents();
        
        if(components != null)
        {
            for (Component component : components)
            {
                if(component instanceof BackupSetSummaryPanel)
                {
                    ((BackupSetSummaryPanel)component).refresh();
                }
            }
        }
    }

    /**
     * Package-level entry to the private overview dialog opener.
     */
    static final void showOverviewDialogFor(StorageSummaryPanel ssp)
    {
        ssp.showOverviewDialog();
    }

    /**
     * Package-level entry to the private restore log dialog opener.
     */
    static final void showDetailDialogFor(StorageSummaryPanel ssp)
    {
        ssp.showDetailDialog();
    }
}
