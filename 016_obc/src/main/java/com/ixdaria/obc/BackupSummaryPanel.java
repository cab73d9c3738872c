/*
 * Shows the signed-in user's quota usage, backup and restore statistics, and up to two recent
 * backup entries above a log panel. The constructor builds the component tree in layoutComponents
 * and adds it to the inherited content panel in attachToParent. It then calls loadQuotaData, which
 * reads the session's user profile into the text and count fields and pushes them into the labels
 * with refreshSummaryText. refreshLabels re-reads captions later, for example after a language
 * change. The static onQuotaClick and onLastBackupClick let package classes open this panel's
 * private dialog methods.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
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
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;

public class BackupSummaryPanel extends HeaderedPanel
{

    /**
     * Icons are loaded from the classpath once, when the class is loaded, and shared by all
     * instances.
     */
    private static final Icon quotaIcon = new ImageIcon(BackupSummaryPanel.class.getResource("/images/subtitle_quota.png"));
    private static final Icon statisticsIcon = new ImageIcon(BackupSummaryPanel.class.getResource("/images/subtitle_stat.png"));
    private static final Icon lastBackupIcon = new ImageIcon(BackupSummaryPanel.class.getResource("/images/subtitle_lastbk.png"));
    private static final Icon logIcon = new ImageIcon(BackupSummaryPanel.class.getResource("/images/ico-b_log.png"));
    private static final Icon arrowIcon = new ImageIcon(BackupSummaryPanel.class.getResource("/images/ico-b_rightarrow.png"));

    /**
     * Formatted texts filled by loadQuotaData; usedText stays null when no user profile exists,
     * which refreshLabels checks before redrawing the values.
     */
    protected String userName;
    protected String usedText;
    protected String dataText;
    protected String recycleText;
    protected String totalBackupText;
    protected String totalRestoreText;

    /**
     * File counts shown in brackets after the matching byte texts.
     */
    protected long dataFiles;
    protected long recycleFiles;
    protected long totalBackupFiles;
    protected long totalRestoreFiles;

    /**
     * Root of this panel's own tree: summaryPanel at NORTH and logPanel at SOUTH, 12 pixels apart.
     */
    JPanel mainPanel = new JPanel();
    JDefaultTitledLineBorderPanel quotaSection = new JDefaultTitledLineBorderPanel(Messages.bundle.getString("QUOTA_USAGE"), quotaIcon);
    JDefaultTitledLineBorderPanel statisticsSection = new JDefaultTitledLineBorderPanel(Messages.bundle.getString("STATISTICS"), statisticsIcon);
    JDefaultTitledLineBorderPanel lastBackupSection = new JDefaultTitledLineBorderPanel(Messages.bundle.getString("LAST_BACKUP"), lastBackupIcon);

    BorderLayout mainLayout = new BorderLayout(0, 12);
    JPanel summaryPanel = new JPanel();
    BorderLayout summaryLayout = new BorderLayout(0, 4);
    BorderLayout quotaLayout = new BorderLayout();
    JPanel quotaPanel = new JPanel();
    GridLayout quotaGridLayout = new GridLayout(0, 1, 0, 3);
    /**
     * Captions and value labels sit in separate one-column grids, so each caption lines up with
     * the value added at the same position.
     */
    JIxdariaLabel usedLabel = new JIxdariaLabel(Messages.bundle.getString("USED") + " :");
    JIxdariaLabel dataLabel = new JIxdariaLabel(Messages.bundle.getString("DATA") + " :");
    JIxdariaLabel recycleLabel = new JIxdariaLabel(Messages.bundle.getString("RECYCLE_BIN") + " :");

    JIxdariaLabel recycleValue = new JIxdariaLabel();
    JIxdariaLabel dataValue = new JIxdariaLabel();
    JIxdariaLabel usedValue = new JIxdariaLabel();

    JPanel quotaLabelPanel = new JPanel();
    GridLayout quotaLabelLayout = new GridLayout(0, 1, 0, 3);

    // STATISTIC panel
    BorderLayout statisticsLayout = new BorderLayout();
    JPanel backupStatsPanel = new JPanel();
    JPanel restoreStatsPanel = new JPanel();
    GridLayout backupStatsLayout = new GridLayout(0, 1, 0, 3);
    GridLayout restoreStatsLayout = new GridLayout(0, 1, 0, 3);
    JIxdariaLabel totalBackupLabel = new JIxdariaLabel(Messages.bundle.getString("TOTAL_BACKUP") + " :");
    JIxdariaLabel totalRestoreLabel = new JIxdariaLabel(Messages.bundle.getString("TOTAL_RESTORE") + " :");
    JIxdariaLabel totalBackupValue = new JIxdariaLabel();
    JIxdariaLabel totalRestoreValue = new JIxdariaLabel();

    // LAST BACK UP panel
    BorderLayout lastBackupLayout = new BorderLayout();
    JPanel lastBackupPanel = new JPanel();
    FlowLayout lastBackupFlow = new FlowLayout(FlowLayout.RIGHT, 4, 4);
    GridBagLayout lastBackupGrid = new GridBagLayout();

    // Spacing panels
    JPanel quotaHeaderPanel = new JPanel();
    BorderLayout quotaHeaderLayout = new BorderLayout(8, 0);

    JPanel statsHeaderPanel = new JPanel();
    BorderLayout statsHeaderLayout = new BorderLayout(8, 0);

    JPanel lastBackupWrap = new JPanel();
    BorderLayout lastBackupWrapLayout = new BorderLayout();

    JIxdariaLabel noLogLabel = new JIxdariaLabel(Messages.bundle.getString("NO_BACKUP_LOG_FOUND"));

    JPanel logButtonPanel = new JPanel();
    GridLayout logButtonLayout = new GridLayout(0, 1, 0, 3);
    /**
     * Both buttons get this panel and the same log icon; they are hidden when ProductMode reports
     * logs as hidden.
     */
    ActionButton backupLogButton = new BackupLogButton(this, Messages.bundle.getString("BACKUP_LOG"), logIcon);
    ActionButton restoreLogButton = new  RestoreLogButton(this, Messages.bundle.getString("RESTORE_LOG"), logIcon);

    LogPanel logPanel = new LogPanel();

    public BackupSummaryPanel()
    {
        initialize();
    }

    private final void initialize()
    {
        // A layout failure is only printed; construction goes on and the quota data is still
        // loaded.
        try
        {
            layoutComponents();
            attachToParent();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        loadQuotaData();
    }

    /**
     * The indentation mirrors the nesting: summaryPanel stacks the quota, statistics and
     * last-backup sections; each section has a header panel with captions at WEST and values at
     * CENTER.
     */
    private final void layoutComponents()
    {
        // Empty borders take top, left, bottom, right insets.
        mainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        mainPanel.setOpaque(false);
        mainPanel.setLayout(mainLayout);
            summaryPanel.setLayout(summaryLayout);
            summaryPanel.setOpaque(false);
                quotaSection.setLayout(quotaLayout);
                quotaPanel.setLayout(quotaGridLayout);
                quotaLabelPanel.setLayout(quotaLabelLayout);
                quotaLabelPanel.setOpaque(false);
                quotaPanel.setOpaque(false);
                statisticsSection.setLayout(statisticsLayout);
                backupStatsPanel.setLayout(backupStatsLayout);
                restoreStatsPanel.setLayout(restoreStatsLayout);
                restoreStatsPanel.setOpaque(false);
                backupStatsPanel.setOpaque(false);
                lastBackupSection.setLayout(lastBackupLayout);
                lastBackupPanel.setLayout(lastBackupGrid);
                lastBackupPanel.setOpaque(false);

                quotaHeaderPanel.setLayout(quotaHeaderLayout);
                quotaHeaderPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
                quotaHeaderPanel.setOpaque(false);

                statsHeaderPanel.setLayout(statsHeaderLayout);
                statsHeaderPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 4));
                statsHeaderPanel.setOpaque(false);

                lastBackupWrap.setLayout(lastBackupWrapLayout);
                lastBackupWrap.setOpaque(false);

                noLogLabel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));

                logButtonPanel.setLayout(logButtonLayout);
                logButtonPanel.setOpaque(false);

        summaryPanel.add(quotaSection, BorderLayout.NORTH);
            // The order matters: used, data and recycle values must match the caption order added
            // to quotaLabelPanel below.
            quotaPanel.add(usedValue);
            quotaPanel.add(dataValue);
            quotaPanel.add(recycleValue);
            quotaSection.add(quotaHeaderPanel, BorderLayout.NORTH);
                quotaHeaderPanel.add(quotaLabelPanel, BorderLayout.WEST);
        summaryPanel.add(statisticsSection, BorderLayout.CENTER);
        summaryPanel.add(lastBackupSection, BorderLayout.SOUTH);
                quotaLabelPanel.add(usedLabel);
                quotaLabelPanel.add(dataLabel);
                quotaLabelPanel.add(recycleLabel);
                // Despite their names, backupStatsPanel holds both captions and restoreStatsPanel
                // holds both values.
                backupStatsPanel.add(totalBackupLabel);
                backupStatsPanel.add(totalRestoreLabel);
                restoreStatsPanel.add(totalBackupValue);
                restoreStatsPanel.add(totalRestoreValue);
            statisticsSection.add(statsHeaderPanel, BorderLayout.NORTH);
                quotaHeaderPanel.add(quotaPanel, BorderLayout.CENTER);
                statsHeaderPanel.add(restoreStatsPanel, BorderLayout.CENTER);
            lastBackupSection.add(lastBackupWrap, BorderLayout.NORTH);
                lastBackupWrap.add(lastBackupPanel, BorderLayout.CENTER);
                statsHeaderPanel.add(backupStatsPanel, BorderLayout.WEST);
                statsHeaderPanel.add(logButtonPanel, BorderLayout.EAST);
                logButtonPanel.add(backupLogButton);
                logButtonPanel.add(restoreLogButton);
                // noLogLabel stays at NORTH until refreshLogEntries finds recent items and hides
                // it.
                lastBackupWrap.add(noLogLabel, BorderLayout.NORTH);
            mainPanel.add(logPanel, BorderLayout.SOUTH);
        mainPanel.add(summaryPanel, BorderLayout.NORTH);
    }

    private final void attachToParent()
    {
        // The tree goes into the content panel provided by HeaderedPanel, not into this panel
        // directly.
        getContentPanel().add(mainPanel, BorderLayout.CENTER);

        backupLogButton.setVisible(!ProductMode.isLogHidden());
        restoreLogButton.setVisible(!ProductMode.isLogHidden());

    }

    private final void openStatisticsDialog()
    {
        // A dialog opens only when the top-level ancestor is a Dialog or a Frame; otherwise,
        // including when the panel is not yet in a window, nothing happens.
        Container parent = this.getTopLevelAncestor();
        //Only support Dialog and Frame
        StatisticsDialog statisticsDialog;

        if(parent instanceof Dialog)
        {
            statisticsDialog = new StatisticsDialog((Dialog) parent);
            statisticsDialog.setVisible(true);
        }
        else if(parent instanceof Frame)
        {
            statisticsDialog = new StatisticsDialog((Frame) parent);
            statisticsDialog.setVisible(true);
        }
    }

    private final void openLastBackupDialog()
    {
        Container parent = this.getTopLevelAncestor();

        //Only support Dialog and Frame
        LastBackupDialog lastBackupDialog;

        if(parent instanceof Dialog)
        {
            lastBackupDialog = new LastBackupDialog((Dialog) parent);
            lastBackupDialog.setVisible(true);
        }
        else if(parent instanceof Frame)
        {
            lastBackupDialog = new LastBackupDialog((Frame) parent);
            lastBackupDialog.setVisible(true);

        }
    }

    private final void refreshSummaryText()
    {
        // Header reads the SUMMARY caption with the user name in brackets; userName is empty when
        // no profile was found.
        setHeaderTitle(Messages.bundle.getString("SUMMARY") + " (" + userName + ")");
        usedValue.setText(usedText);
        // Each value label shows the byte text followed by two spaces and the file count formatted
        // by SizeFormatter in brackets.
        dataValue.setText(dataText +  "  (" + SizeFormatter.formatFiles(dataFiles) + ")");
        recycleValue.setText(recycleText +  "  (" + SizeFormatter.formatFiles(recycleFiles) + ")");
        totalBackupValue.setText(totalBackupText +  "  (" + SizeFormatter.formatFiles(totalBackupFiles) + ")");
        totalRestoreValue.setText(totalRestoreText +  "  (" + SizeFormatter.formatFiles(totalRestoreFiles) + ")");
    }

    private final void refreshLogEntries()
    {
        // With a null or empty list the method returns early and noLogLabel stays visible.
        ArrayList li = BackupSetManager.getRecentItems();
        if (li == null || !(li.size() > 0))
        {
            return;
        }

        noLogLabel.setVisible(false);

        // i counts panels added and j walks the list; the loop stops after two CommandItem entries
        // or at the end of the list, skipping other object types.
        int i = 0;
        CommandItem command;
        int j = 0;

        ToolbarPanel toolbarpanel = null;
        for (; i < 2 && j < li.size(); j++)
        {
            Object obj = li.get(j);
            if (!(obj instanceof CommandItem))
            {
                continue;
            }
            command = (CommandItem) obj;

            toolbarpanel = new ToolbarPanel(command.getValue(), command.getDescription());
            // The grid row is the list index j, so a skipped item leaves an unused row number,
            // which GridBagLayout gives no height.
            lastBackupPanel.add(toolbarpanel, new GridBagConstraints(0, j, 1, 1, 1.0D, 0.0D, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

            i++;
        }

        // Only the last panel added gets the padded border that closes the section.
        if (toolbarpanel != null)
        {
            toolbarpanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 3, 4));
        }
    }

    /**
     * Delegates to logPanel, calling refresh before reload.
     */
    public final void reloadLogs()
    {
        logPanel.refresh();
        logPanel.reload();
    }

    private final void loadQuotaData()
    {
        // Without a profile, userName becomes empty and nothing else is formatted, so the value
        // labels and the recent entries are left as built.
        UserProfileXml userProfileXml = SessionHolder.current().getUserProfile();
        if (userProfileXml == null)
        {
            userName = "";
            return;
        }

        userName = userProfileXml.getUserName();

        long quotaBytes = userProfileXml.getQuotaBytes();
        long dataBytes = userProfileXml.getDataBytes();
        long recycleBytes = userProfileXml.getRecycleBytes();
        // Used space counts the recycle bin as well as data.
        long usedBytes = dataBytes + recycleBytes;

        // Example: 300 data bytes plus 100 recycle bytes against a 1000-byte quota gives the
        // sizes, then "(40%)" after the branches below.
        usedText = ByteUtil2.formatSize(usedBytes, 2) + " / " + ByteUtil2.formatSize(quotaBytes, 2) + " (";
        if (usedBytes == 0L)
        {
            usedText = usedText + "0%";
        }
        else if (quotaBytes == 0L || quotaBytes < usedBytes)
        {
            // A zero quota, or usage above the quota, shows the exceeded message in place of a
            // percentage.
            usedText = usedText + Messages.bundle.getString("QUOTA_EXCEEDED_MSG");
        }
        else
        {
            // Integer division floors, so 1 byte of 1000 shows 0%; the product fits in a long only
            // while usedBytes stays below Long.MAX_VALUE / 100.
            usedText = usedText + Long.toString(usedBytes * 100L / quotaBytes) + "%";
        }

        usedText = usedText + ")";

        dataText = ByteUtil2.formatSize(dataBytes, 2);
        dataFiles = userProfileXml.getDataFiles();

        recycleText = ByteUtil2.formatSize(recycleBytes, 2);
        recycleFiles = userProfileXml.getRecycleFiles();

        totalBackupText = ByteUtil2.formatSize(userProfileXml.getTotalBackupBytes(), 2);
        totalBackupFiles = userProfileXml.getTotalBackupFiles();

        totalRestoreText = ByteUtil2.formatSize(userProfileXml.getTotalRestoreBytes(), 2);
        totalRestoreFiles = userProfileXml.getTotalRestoreFiles();

        // Texts are complete here, so the labels can be filled, then the recent entries added.
        refreshSummaryText();
        refreshLogEntries();
    }

    /**
     * Re-reads every caption from the message bundle, then refreshes the summary text (once the
     * quota data is loaded) and each entry panel.
     */
    public final void refreshLabels()
    {
        quotaSection.setTitle(Messages.bundle.getString("QUOTA_USAGE"));
        usedLabel.setText(Messages.bundle.getString("USED") + " :");
        dataLabel.setText(Messages.bundle.getString("DATA") + " :");
        recycleLabel.setText(Messages.bundle.getString("RECYCLE_BIN") + " :");

        statisticsSection.setTitle(Messages.bundle.getString("STATISTICS"));
        totalBackupLabel.setText(Messages.bundle.getString("TOTAL_BACKUP") + " :");
        totalRestoreLabel.setText(Messages.bundle.getString("TOTAL_RESTORE") + " :");

        lastBackupSection.setTitle(Messages.bundle.getString("LAST_BACKUP"));

        backupLogButton.setCaption(Messages.bundle.getString("BACKUP_LOG"));
        restoreLogButton.setCaption(Messages.bundle.getString("RESTORE_LOG"));


        if (usedText != null)
        {
            refreshSummaryText();
        }

        // Only ToolbarPanel children added by refreshLogEntries are refreshed; other children of
        // lastBackupPanel are passed over.
        Component acomponent[] = lastBackupPanel.getComponents();
        if(acomponent != null)
        {
            int i = 0;
            do
            {
                if(i >= acomponent.length)
                {
                    break;
                }
                if(acomponent[i] instanceof ToolbarPanel)
                {
                    ((ToolbarPanel)acomponent[i]).refresh();
                }
                i++;
            } while(true);
        }
    }

    /**
     * Static entry point so other package classes can open the private statistics dialog for a
     * given panel.
     */
    static final void onQuotaClick(BackupSummaryPanel component) {
        component.openStatisticsDialog();
    }

    /**
     * Static entry point to the private last-backup dialog, mirroring onQuotaClick.
     */
    static final void onLastBackupClick(BackupSummaryPanel component) {
        component.openLastBackupDialog();
    }

}
