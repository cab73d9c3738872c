/*
 * Builds and fills an account summary view: a quota-usage box, a statistics box and a last-backup
 * box stacked in one panel, with an ad panel below them. The constructor lays out the nested
 * panels, adds them to the titled content area, removes or hides parts according to simple mode
 * and feature-read checks, then calls loadSummaryData. loadSummaryData reads the current account
 * info and turns usage, quota and file counts into stored text fields. updateQuotaLabels and
 * updateHistory then write those fields into the value labels and the history rows. refreshTexts
 * re-reads the captions and reuses the stored texts, so values only appear once a load has set
 * them.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.afc.ui.JTitledPanel;
import com.ixdaria.obc.ByteUtil2;
import com.ixdaria.afc.util.SizeFormatter;
import com.ixdaria.backup.AccountInfo;
import com.ixdaria.backup.GroupQuota;
import com.ixdaria.obc.ui.BackupHistory;
import com.ixdaria.obc.ui.ComponentAccessHelper;
import com.ixdaria.obc.ui.LicenseConfig;
import com.ixdaria.obc.ui.ProductContext;
import com.ixdaria.obc.ui.UIResources;
import com.ixdaria.obc.ui.component.JHistoryItem;
import com.ixdaria.obc.ui.component.JTextIconButton;
import com.ixdaria.obc.ui.window.JBackupLogDialog;
import com.ixdaria.obc.ui.window.JRestoreLogDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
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

/**
 * A titled panel whose fields hold both its Swing components and the last loaded summary values;
 * the public fields can be read and written from outside the class.
 */
public class JSummaryPanel extends JTitledPanel
{
    /**
     * These icons must stay above the titled-panel and button fields, because field initializers
     * run in source order and those fields read the icons while being built.
     */
    private Icon quotaTitleIcon = new ImageIcon(JSummaryPanel.class.getResource("/images/subtitle_quota.png"));
    private Icon statisticsTitleIcon = new ImageIcon(JSummaryPanel.class.getResource("/images/subtitle_stat.png"));
    private Icon historyTitleIcon = new ImageIcon(JSummaryPanel.class.getResource("/images/subtitle_lastbk.png"));
    private Icon LogButtonIcon = new ImageIcon(JSummaryPanel.class.getResource("/images/ico-b_log.png"));

    /**
     * Set by loadSummaryData. percent ranges from 0 to 100; it is held at 100 when usage exceeds
     * the quota or the quota is zero.
     */
    public String userName = null;
    public Long percent = null;
    public String used = null;
    /**
     * Display texts built by loadSummaryData and written out by updateQuotaLabels. groupQuotaText
     * is null when the account has no group quota, and updateQuotaLabels uses that null to decide
     * whether to show the group row.
     */
    protected String quotaUsageText = null;
    protected String groupQuotaText = null;
    protected String dataQuotaText = null;
    protected String recycleQuotaText = null;
    protected String totalBackupText = null;
    protected String totalRestoreText = null;
    
    /**
     * Despite the names, these hold file counts from AccountInfo, not byte sizes;
     * updateQuotaLabels shows each one through SizeFormatter in brackets after its byte text.
     */
    protected long dataQuotaSize = 0L;
    protected long recycleQuotaSize = 0L;
    protected long totalBackupSize = 0L;
    protected long totalRestoreSize = 0L;

    /* Instantiate necessary items*/
    JPanel jSummaryPanel = new JPanel();
    /**
     * Each titled box can be hidden as a whole by applyFeatureRestrictions, and its title is
     * re-read by refreshTexts.
     */
    JDefaultTitledLineBorderPanel jQuotaTitledPanel = new JDefaultTitledLineBorderPanel(UIResources.resources.getMessage("QUOTA_USAGE"), quotaTitleIcon, 4);
    JDefaultTitledLineBorderPanel jStatisticsTitledPanel = new JDefaultTitledLineBorderPanel(UIResources.resources.getMessage("STATISTICS"), statisticsTitleIcon, 4);
    JDefaultTitledLineBorderPanel jHistoryPanel = new JDefaultTitledLineBorderPanel(UIResources.resources.getMessage("LAST_BACKUP"), historyTitleIcon, 4);

    BorderLayout jSummaryPanelBorderLayout = new BorderLayout(0, 12);
    JPanel jSummaryContentPanel = new JPanel();
    BorderLayout jSummaryContentPanelBorderLayout = new BorderLayout();
    BorderLayout jQuotaPanelBorderLayout = new BorderLayout();
    JPanel jCQuotaContentPanel = new JPanel();
    /**
     * Captions (the W panels) and values (the C panels) live in separate one-column grids, so each
     * caption lines up with the value at the same index. Adding or removing only one side shifts
     * every later row out of line.
     */
    GridLayout jCQuotaContentPanelGridLayout = new GridLayout(0, 1, 0, 3);
    JIxdariaLabel jUsedQuotaLabel = new JIxdariaLabel(UIResources.resources.getMessage("USED") + " :");
    /**
     * The group caption and its value label are not placed by layoutPanels; updateQuotaLabels
     * inserts or removes them on each call.
     */
    JIxdariaLabel jGroupUsedQuotaLabel = new JIxdariaLabel(UIResources.resources.getMessage("GROUP_USED") + " :");

    JIxdariaLabel jDataQuotaLabel = new JIxdariaLabel(UIResources.resources.getMessage("DATA") + " :");
    JIxdariaLabel jRecycleQuotaLabel = new JIxdariaLabel(UIResources.resources.getMessage("RECYCLE_BIN") + " :");

    public JIxdariaLabel jRecycleQuotaVLabel = new JIxdariaLabel();
    public JIxdariaLabel jDataQuotaVLabel = new JIxdariaLabel();
    public JIxdariaLabel jUsedQuotaVLabel = new JIxdariaLabel();
    JIxdariaLabel jGroupUsedQuotaVLabel = new JIxdariaLabel();

    JPanel jWQuotaContentPanel = new JPanel();
    GridLayout jWQuotaContentPanelGridLayout = new GridLayout(0, 1, 0, 3);

    BorderLayout statisticsTitledBorderLayout = new BorderLayout();
    JPanel jWStatisticsPanel = new JPanel();
    JPanel jCStatisticsPanel = new JPanel();
    GridLayout wStatisticsGridLayout = new GridLayout(0, 1, 0, 3);
    GridLayout cStatisticsGridLayout = new GridLayout(0, 1, 0, 3);
    JIxdariaLabel jTotalBackupLabel = new JIxdariaLabel(UIResources.resources.getMessage("TOTAL_BACKUP") + " :");
    JIxdariaLabel jTotalRestoreLabel = new JIxdariaLabel(UIResources.resources.getMessage("TOTAL_RESTORE") + " :");
    public JIxdariaLabel jTotalBackupVLabel = new JIxdariaLabel();
    public JIxdariaLabel jTotalRestoreVLabel = new JIxdariaLabel();

    BorderLayout jHistoryPanelBorderLayout = new BorderLayout();
    public JPanel jCHistoryContentPanel = new JPanel();
    GridBagLayout jCHistoryContentPanelGridBagLayout = new GridBagLayout();
    JPanel jQuotaContentPanel = new JPanel();
    BorderLayout jQuotaContentPanelBorderLayout = new BorderLayout(8, 0);
    JPanel jStatisticsPanel = new JPanel();

    JPanel jHistoryContentPanel = new JPanel();
    BorderLayout jHistoryContentPanelBorderLayout = new BorderLayout();
    JIxdariaLabel jNoHistoryMsgLabel = new JIxdariaLabel(UIResources.resources.getMessage("NO_BACKUP_LOG_FOUND"));

    JPanel jEStatisticsPanel = new JPanel();
    GridLayout eStatisticsGridLayout = new GridLayout(0, 1, 0, 3);
    /**
     * Both anonymous subclasses route clicks to this panel's private openBackupLog and
     * openRestoreLog methods.
     */
    public JTextIconButton jBackupLogButton = new JTextIconButton(UIResources.resources.getMessage("BACKUP_LOG"), LogButtonIcon) {

        public void doButtonClick() {
            openBackupLog();
        }
    };
    public JTextIconButton jRestoreLogButton = new JTextIconButton(UIResources.resources.getMessage("RESTORE_LOG"), LogButtonIcon) {

        public void doButtonClick() {
            openRestoreLog();
        }
    };
    /**
     * Sits at the bottom of jSummaryPanel and is only reset and refreshed through refreshAdPanel.
     */
    JAdPanel adPanel = new JAdPanel();
    JPanel jStatisticsInfoCPanel = new JPanel();
    BorderLayout jStatisticsInfoCBorderLayout = new BorderLayout();
    JPanel jStatisticsInfoPanel = new JPanel();
    GridBagLayout jStatisticsInfoGridBagLayout = new GridBagLayout();
    GridBagLayout jStatisticsGridBagLayout = new GridBagLayout();
    JPanel jQuotaPanel = new JPanel();
    GridBagLayout quotaGridBagLayout = new GridBagLayout();
    JPanel jQuotaButtonPanel = new JPanel();
    GridLayout quotaButtonGridLayout = new GridLayout(0, 1, 0, 3);
    JPanel jQuotaInfoPanel = new JPanel();
    GridBagLayout quotaInfoGridBagLayout = new GridBagLayout();

    /**
     * Builds the panel and loads the summary data.
     */
    public JSummaryPanel()
    {
        initialize();
    }

    /**
     * run at initialization time
     */
    private void initialize()
    {
        // Failures in layout or setup are only printed, so the panel may be partly built;
        // loadSummaryData still runs afterwards and sets the label texts.
        try
        {
            layoutPanels();
            setupSummary();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        loadSummaryData();
    }

    /* Add panels*/
    private void layoutPanels()
    {
        // The negative top inset pulls the summary content four pixels up into the titled area.
        jSummaryPanel.setBorder(BorderFactory.createEmptyBorder(-4, 4, 4, 4));
        jSummaryPanel.setOpaque(false);
        jSummaryPanel.setLayout(jSummaryPanelBorderLayout);
        jSummaryContentPanel.setLayout(jSummaryContentPanelBorderLayout);
        jSummaryContentPanel.setOpaque(false);
        jQuotaTitledPanel.setLayout(jQuotaPanelBorderLayout);
        jCQuotaContentPanel.setLayout(jCQuotaContentPanelGridLayout);
        jWQuotaContentPanel.setLayout(jWQuotaContentPanelGridLayout);
        jWQuotaContentPanel.setOpaque(false);
        jCQuotaContentPanel.setOpaque(false);
        jStatisticsTitledPanel.setLayout(statisticsTitledBorderLayout);
        jWStatisticsPanel.setLayout(wStatisticsGridLayout);
        jCStatisticsPanel.setLayout(cStatisticsGridLayout);
        jCStatisticsPanel.setOpaque(false);
        jWStatisticsPanel.setOpaque(false);

        jHistoryPanel.setLayout(jHistoryPanelBorderLayout);

        jCHistoryContentPanel.setLayout(jCHistoryContentPanelGridBagLayout);
        jCHistoryContentPanel.setOpaque(false);
        jQuotaContentPanel.setLayout(jQuotaContentPanelBorderLayout);
        jQuotaContentPanel.setOpaque(false);

        jQuotaPanel.setLayout(quotaGridBagLayout);
        jQuotaPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 4));
        jQuotaPanel.setOpaque(false);

        jQuotaButtonPanel.setLayout(quotaButtonGridLayout);
        jQuotaButtonPanel.setOpaque(false);
        jQuotaInfoPanel.setLayout(quotaInfoGridBagLayout);
        jQuotaInfoPanel.setOpaque(false);

        jStatisticsPanel.setLayout(jStatisticsGridBagLayout);
        jStatisticsPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 4));
        jStatisticsPanel.setOpaque(false);

        jEStatisticsPanel.setLayout(eStatisticsGridLayout);
        jEStatisticsPanel.setOpaque(false);

        jStatisticsInfoPanel.setLayout(jStatisticsInfoGridBagLayout);
        jStatisticsInfoPanel.setOpaque(false);

        jHistoryContentPanel.setLayout(jHistoryContentPanelBorderLayout);
        jHistoryContentPanel.setOpaque(false);
        jNoHistoryMsgLabel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
        jStatisticsInfoCPanel.setOpaque(false);
        jStatisticsInfoCPanel.setLayout(jStatisticsInfoCBorderLayout);
        jStatisticsInfoCBorderLayout.setHgap(8);

        // Quota goes north, statistics centre and history south of the content panel. Because the
        // content panel is pinned north of jSummaryPanel and nothing fills its centre, any extra
        // height ends up between the summary and the ad panel.
        jSummaryContentPanel.add(jQuotaTitledPanel, BorderLayout.NORTH);

        // The value labels are added in the same order as the captions added to
        // jWQuotaContentPanel below (Used, Data, Recycle bin), which keeps the rows paired.
        jCQuotaContentPanel.add(jUsedQuotaVLabel);
        jCQuotaContentPanel.add(jDataQuotaVLabel);
        jCQuotaContentPanel.add(jRecycleQuotaVLabel);
        jQuotaContentPanel.add(jWQuotaContentPanel, BorderLayout.WEST);
        jQuotaTitledPanel.add(jQuotaPanel, BorderLayout.NORTH);
        jSummaryContentPanel.add(jStatisticsTitledPanel, BorderLayout.CENTER);

        jWQuotaContentPanel.add(jUsedQuotaLabel);
        jWQuotaContentPanel.add(jDataQuotaLabel);
        jWQuotaContentPanel.add(jRecycleQuotaLabel);

        jWStatisticsPanel.add(jTotalBackupLabel);
        jWStatisticsPanel.add(jTotalRestoreLabel);
        jCStatisticsPanel.add(jTotalBackupVLabel);
        jCStatisticsPanel.add(jTotalRestoreVLabel);
        // Statistics captions take the centre of this panel and their values are added to the east
        // side at the end of this method, with an 8-pixel gap between them.
        jStatisticsInfoCPanel.add(jWStatisticsPanel, BorderLayout.CENTER);

        jStatisticsTitledPanel.add(jStatisticsPanel, BorderLayout.NORTH);

        jSummaryContentPanel.add(jHistoryPanel, BorderLayout.SOUTH);
        jQuotaContentPanel.add(jCQuotaContentPanel, BorderLayout.CENTER);

        jHistoryPanel.add(jHistoryContentPanel, BorderLayout.NORTH);
        jHistoryContentPanel.add(jCHistoryContentPanel, BorderLayout.CENTER);
        jEStatisticsPanel.add(jBackupLogButton);
        jEStatisticsPanel.add(jRestoreLogButton);

        // The no-history message sits above the history item panel; updateHistory hides it once
        // rows exist.
        jHistoryContentPanel.add(jNoHistoryMsgLabel, BorderLayout.NORTH);
        jSummaryPanel.add(adPanel, BorderLayout.SOUTH);
        jSummaryPanel.add(jSummaryContentPanel, BorderLayout.NORTH);
        // Anchor 26 is GridBagConstraints.LAST_LINE_END and 17 is WEST. In simple mode this puts
        // the log buttons at the lower right of the quota box, beside the caption and value block
        // on the left.
        jQuotaPanel.add(jQuotaButtonPanel, new GridBagConstraints(1, 0, 1, 1, 1.0D, 1.0D, 26, 0, new Insets(0, 8, 0, 0), 0, 0));
        jQuotaPanel.add(jQuotaInfoPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        jQuotaInfoPanel.add(jQuotaContentPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        // Anchor 13 is EAST, so the log buttons sit to the right of the totals in normal mode.
        jStatisticsPanel.add(jEStatisticsPanel, new GridBagConstraints(1, 0, 1, 1, 1.0D, 1.0D, 13, 0, new Insets(0, 8, 0, 0), 0, 0));
        jStatisticsPanel.add(jStatisticsInfoPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));

        jStatisticsInfoPanel.add(jStatisticsInfoCPanel, new GridBagConstraints(0, 0, 1, 1, 1.0D, 1.0D, 17, 0, new Insets(0, 0, 0, 0), 0, 0));
        jStatisticsInfoCPanel.add(jCStatisticsPanel, BorderLayout.EAST);
    }

    /* setup summary after initialising everything*/
    private void setupSummary()
    {
        // In simple mode, adding the buttons to jQuotaButtonPanel takes them out of
        // jEStatisticsPanel, because a Swing component has only one parent at a time. This must
        // run before applyFeatureRestrictions, which reads the statistics box's visibility.
        getContentPanel().add(jSummaryPanel, BorderLayout.CENTER);
        // hide the statistics panel and show the log buttons in the quota panel instead
        if (LicenseConfig.isSimpleMode())
        {
            jStatisticsTitledPanel.setVisible(false);
            jQuotaButtonPanel.add(jBackupLogButton);
            jQuotaButtonPanel.add(jRestoreLogButton);

        }

        // do feature control
        applyFeatureRestrictions();
    }

    /**
     * Hides or removes the parts of the summary that the feature settings do not allow.
     */
    private void applyFeatureRestrictions()
    {
        // Quota usage feature control
        if (!ComponentAccessHelper.canRead(ProductContext.isOBM() ? "OBM-MF-10009" : "ACB-MF-10009"))
        {
            // Each check picks the OBM or ACB form of the same key through ProductContext.isOBM. A
            // denied top-level key hides the whole box, and the per-row keys below are then not
            // consulted.
            jQuotaTitledPanel.setVisible(false);
        }
        else
        {
            if (!ComponentAccessHelper.canRead(ProductContext.isOBM() ? "OBM-MF-10010" : "ACB-MF-10010"))
            {
                // Caption and value are removed as a pair so the two grids stay row-aligned.
                jWQuotaContentPanel.remove(jUsedQuotaLabel);
                jCQuotaContentPanel.remove(jUsedQuotaVLabel);
            }
            if (!ComponentAccessHelper.canRead(ProductContext.isOBM() ? "OBM-MF-10011" : "ACB-MF-10011"))
            {
                jWQuotaContentPanel.remove(jDataQuotaLabel);
                jCQuotaContentPanel.remove(jDataQuotaVLabel);
            }
            if (!ComponentAccessHelper.canRead(ProductContext.isOBM() ? "OBM-MF-10012" : "ACB-MF-10012"))
            {
                jWQuotaContentPanel.remove(jRecycleQuotaLabel);
                jCQuotaContentPanel.remove(jRecycleQuotaVLabel);
            }
        }

        // only execute if the parent panel is visible
        if (jStatisticsTitledPanel.isVisible())
        {
            // Statistics feature control
            if (!ComponentAccessHelper.canRead(ProductContext.isOBM() ? "OBM-MF-10013" : "ACB-MF-10013")) jStatisticsTitledPanel.setVisible(false);
            else
            {
                // The statistics checks run only while the box's visible flag is set, and
                // setupSummary clears that flag in simple mode. In that mode, the log buttons
                // moved into the quota box are not subject to these checks. A denied 10014 key
                // removes the total and its log button; when 10014 is allowed, 10015 alone can
                // still remove just the button.
                if (!ComponentAccessHelper.canRead(ProductContext.isOBM() ? "OBM-MF-10014" : "ACB-MF-10014"))
                {
                    jWStatisticsPanel.remove(jTotalBackupLabel);
                    jCStatisticsPanel.remove(jTotalBackupVLabel);
                    jEStatisticsPanel.remove(jBackupLogButton);
                }
                else if (!ComponentAccessHelper.canRead(ProductContext.isOBM() ? "OBM-MF-10015" : "ACB-MF-10015")) jEStatisticsPanel.remove(jBackupLogButton);

                // This is the same pairing for restore: 10016 removes the restore total and its
                // button, and 10017 removes only the button.
                if (!ComponentAccessHelper.canRead(ProductContext.isOBM() ? "OBM-MF-10016" : "ACB-MF-10016"))
                {
                    jWStatisticsPanel.remove(jTotalRestoreLabel);
                    jCStatisticsPanel.remove(jTotalRestoreVLabel);
                    jEStatisticsPanel.remove(jRestoreLogButton);
                }
                else if (!ComponentAccessHelper.canRead(ProductContext.isOBM() ? "OBM-MF-10017" : "ACB-MF-10017")) jEStatisticsPanel.remove(jRestoreLogButton);
            }
        }

        // Backup history feature control
        if (!ComponentAccessHelper.canRead(ProductContext.isOBM() ? "OBM-MF-10018" : "ACB-MF-10018")) jHistoryPanel.setVisible(false);
    }

    /**
     * Opens the backup log dialog owned by this panel's top-level window; the cast chooses the
     * matching constructor. When the ancestor is neither a Dialog nor a Frame (for example null
     * before the panel is in a window), nothing opens.
     */
    private void openBackupLog()
    {
        Container window = getTopLevelAncestor();
        if (window instanceof Dialog)
        {
            JBackupLogDialog backupLogDialog = new JBackupLogDialog((Dialog) window, 0);
            backupLogDialog.setVisible(true);
        }
        else if (window instanceof Frame)
        {
            JBackupLogDialog backupLogDialog = new JBackupLogDialog((Frame) window, 0);
            backupLogDialog.setVisible(true);
        }
    }

    /**
     * Uses the same owner lookup as openBackupLog, this time for the restore log dialog.
     */
    private void openRestoreLog()
    {
        Container window = getTopLevelAncestor();
        if (window instanceof Dialog)
        {
            JRestoreLogDialog jRestoreLogDialog = new JRestoreLogDialog((Dialog) window, 0);
            jRestoreLogDialog.setVisible(true);
        }
        else if (window instanceof Frame)
        {
            JRestoreLogDialog jRestoreLogDialog = new JRestoreLogDialog((Frame) window, 0);
            jRestoreLogDialog.setVisible(true);
        }
    }

    private void updateQuotaLabels()
    {
        // The title uses the login name last stored by loadSummaryData.
        setTitle(UIResources.resources.getMessage("SUMMARY") + " (" + userName + ")");

        jUsedQuotaVLabel.setText(quotaUsageText);

        boolean hasGroupQuota = false;

        if (groupQuotaText != null)
        {
            hasGroupQuota = true;
        }

        // The group row goes in at index 1 of both grids, right after the Used row when that row
        // is present. Re-adding a component that is already in a container moves it instead of
        // adding a second copy, so repeated calls keep a single group row.
        if (hasGroupQuota == true)
        {
            jGroupUsedQuotaVLabel.setText(groupQuotaText);
            jWQuotaContentPanel.add(jGroupUsedQuotaLabel, 1);
            jCQuotaContentPanel.add(jGroupUsedQuotaVLabel, 1);
        }
        else
        {
            jWQuotaContentPanel.remove(jGroupUsedQuotaLabel);
            jCQuotaContentPanel.remove(jGroupUsedQuotaVLabel);
        }

        // Each value reads as the byte text, two spaces, then the formatted file count in
        // brackets.
        jDataQuotaVLabel.setText(dataQuotaText + "  (" + SizeFormatter.format(dataQuotaSize) + ")");
        jRecycleQuotaVLabel.setText(recycleQuotaText + "  (" + SizeFormatter.format(recycleQuotaSize) + ")");

        jTotalBackupVLabel.setText(totalBackupText + "  (" + SizeFormatter.format(totalBackupSize) + ")");
        jTotalRestoreVLabel.setText(totalRestoreText + "  (" + SizeFormatter.format(totalRestoreSize) + ")");
    }

    /**
     * Reads the list from BackupHistory. Only ChoiceItem entries become JHistoryItem rows, each
     * built from the item's id and value; a null or empty list leaves the history panel as it is.
     */
    private void updateHistory()
    {
        // Used to store the history found
        ArrayList histories = BackupHistory.getHistoryList();

        // Confirm that something was found
        if (histories != null && histories.size() > 0)
        {
            // Hide the no history label
            jNoHistoryMsgLabel.setVisible(false);

            JHistoryItem tempHistoryItem = null;

            // Old rows are cleared first so that a reload replaces them rather than appending.
            jCHistoryContentPanel.removeAll();

            for (int i = 0, count = 0; count < 2 && i < histories.size(); i++)
            {
                Object temp = histories.get(i);
                if (temp instanceof com.ixdaria.backup.ChoiceItem)
                {
                    tempHistoryItem = new JHistoryItem(((com.ixdaria.backup.ChoiceItem) temp).getId(), ((com.ixdaria.backup.ChoiceItem) temp).getValue());

                    // gridy is the list index. weightx 1 with fill 2 (HORIZONTAL) and anchor 10
                    // (CENTER) stretch the row across the panel's width.
                    jCHistoryContentPanel.add(tempHistoryItem, new GridBagConstraints(0, i, 1, 1, 1.0D, 0.0D, 10, 2, new Insets(0, 0, 0, 0), 0, 0));
                    count++;
                    break;
                }

            }
            if (tempHistoryItem != null)
            {
                // The 20-pixel left inset lines the row up with the other boxes, which use the
                // same left indent.
                tempHistoryItem.setBorder(BorderFactory.createEmptyBorder(2, 20, 3, 4));
            }
        }
    }

    /**
     * Resets and then refreshes the ad panel at the bottom of the summary, independently of
     * loadSummaryData.
     */
    public void refreshAdPanel()
    {
        adPanel.reset();
        adPanel.refresh();
    }

    /**
     * Loads the account's quota usage and statistics and updates the labels
     */
    public void loadSummaryData()
    {
        // With no account info, only userName is cleared; the labels and stored texts keep
        // whatever an earlier load left in them.
        AccountInfo acctInfo = ProductContext.getCurrent().getAccountInfo();

        if (acctInfo == null)
        {
            userName = "";
            return;
        }

        userName = acctInfo.getLoginName();

        // user quota usage
        long quota = acctInfo.getQuota();
        // Simple mode reads the simple-mode usage figures instead of the full ones. The total used
        // below is data usage plus recycle bin usage.
        long dataUsage = LicenseConfig.isSimpleMode() ? acctInfo.getSimpleModeDataUsage() : acctInfo.getDataUsage();
        long rdataUsage = LicenseConfig.isSimpleMode() ? acctInfo.getSimpleModeRecycleBinUsage() : acctInfo.getRecycleBinUsage();
        long totalUsage = dataUsage + rdataUsage;
        quotaUsageText = ByteUtil2.formatSize(totalUsage, 2) + " / " + ByteUtil2.formatSize(quota, 2) + " (";

        used = ByteUtil2.formatSize(totalUsage, 2);

        // Zero usage is tested first, so an account with zero quota and zero usage shows 0%.
        // Otherwise a zero quota, or usage above the quota, shows the exceeded message with
        // percent 100, which also keeps the division below from dividing by zero. Example: 250
        // used of 1000 gives 250*100/1000 = 25, so the text ends "(25%)" and percent is 25.
        // Integer division truncates, so 999 of 1000 gives 99.
        if (totalUsage == 0)
        {
            quotaUsageText += "0%";
            percent = 0L;
        }
        else if (quota == 0 || quota < totalUsage)
        {
            quotaUsageText += UIResources.resources.getMessage("QUOTA_EXCEEDED_MSG");
            percent = 100L;
        }
        else
        {
            quotaUsageText += Long.toString(totalUsage * 100 / quota);
            quotaUsageText += "%";
            percent = totalUsage * 100 / quota;
        }
        quotaUsageText += ")";

        GroupQuota groupQuota = acctInfo.getGroupQuota();
        boolean hasGroupQuota = false;
        if (groupQuota != null)
        {
            hasGroupQuota = true;
        }

        if (hasGroupQuota == true)
        {
            // The group quota follows the same three-way rule as the user quota, but no percent
            // field is kept for it.
            long groupUsage = groupQuota.getUsage();
            long totalGroupQuota = groupQuota.getQuota();
            groupQuotaText = ByteUtil2.formatSize(groupUsage, 2) + " / " + ByteUtil2.formatSize(totalGroupQuota, 2) + " (";
            if (groupUsage == 0)
            {
                groupQuotaText += "0%";
            }
            else if (totalGroupQuota == 0 || totalGroupQuota < groupUsage)
            {
                groupQuotaText += UIResources.resources.getMessage("QUOTA_EXCEEDED_MSG");
            }
            else
            {
                groupQuotaText += Long.toString(groupUsage * 100 / totalGroupQuota);
                groupQuotaText += "%";
            }

            groupQuotaText += ")";
        }
        else
        {
            // Reset to null so that a later load without a group quota makes updateQuotaLabels
            // remove the group row.
            groupQuotaText = null;
        }

        // data and recycle bin quota usage
        dataQuotaText = ByteUtil2.formatSize(dataUsage, 2);
        // The byte texts come from the usage figures chosen above for the current mode, while the
        // size fields receive file counts.
        dataQuotaSize = acctInfo.getDataFileCount();
        recycleQuotaText = ByteUtil2.formatSize(rdataUsage, 2);
        recycleQuotaSize = acctInfo.getRecycleBinFileCount();

        // user statistics
        totalBackupText = ByteUtil2.formatSize(acctInfo.getTotalBackupSize(), 2);
        // The backup and restore totals come straight from the account info and do not depend on
        // simple mode.
        totalBackupSize = acctInfo.getTotalBackupFileCount();
        totalRestoreText = ByteUtil2.formatSize(acctInfo.getTotalRestoreSize(), 2);
        totalRestoreSize = acctInfo.getTotalRestoreFileCount();

        // set texts
        updateQuotaLabels();

        // set backup history
        updateHistory();
    }

    public void refreshTexts()
    {
        // Re-reads every caption, title and button text from UIResources, then rebuilds the value
        // labels from the stored texts without calling loadSummaryData again.
        jQuotaTitledPanel.setTitle(UIResources.resources.getMessage("QUOTA_USAGE"));
        jUsedQuotaLabel.setText(UIResources.resources.getMessage("USED") + " :");
        jGroupUsedQuotaLabel.setText(UIResources.resources.getMessage("GROUP_USED") + " :");
        jDataQuotaLabel.setText(UIResources.resources.getMessage("DATA") + " :");
        jRecycleQuotaLabel.setText(UIResources.resources.getMessage("RECYCLE_BIN") + " :");
        jStatisticsTitledPanel.setTitle(UIResources.resources.getMessage("STATISTICS"));
        jTotalBackupLabel.setText(UIResources.resources.getMessage("TOTAL_BACKUP") + " :");
        jTotalRestoreLabel.setText(UIResources.resources.getMessage("TOTAL_RESTORE") + " :");
        jHistoryPanel.setTitle(UIResources.resources.getMessage("LAST_BACKUP"));
        jBackupLogButton.setButtonText(UIResources.resources.getMessage("BACKUP_LOG"));
        jRestoreLogButton.setButtonText(UIResources.resources.getMessage("RESTORE_LOG"));

        jNoHistoryMsgLabel.setText(UIResources.resources.getMessage("NO_BACKUP_LOG_FOUND"));

        // quotaUsageText stays null until a load with account info has run. Skipping the update
        // then avoids concatenating "null" into the value labels.
        if (quotaUsageText != null)
        {
            updateQuotaLabels();
        }
        // Each JHistoryItem refreshes its own texts; any other component in the history panel is
        // skipped.
        Component[] temp = jCHistoryContentPanel.getComponents();
        if (temp != null)
        {
            Component[] componentArray;
            int i = (componentArray = temp).length;
            for (int j = 0; j < i; j++)
            {
                Component ii = componentArray[j];
                if ((ii instanceof JHistoryItem))
                {
                    ((JHistoryItem) ii).refreshTexts();
                }
            }
        }
    }
}
