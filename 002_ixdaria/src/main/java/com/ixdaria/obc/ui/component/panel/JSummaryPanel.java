/*
 * Shows a titled summary of the account's storage: quota usage, data and recycle-bin sizes, backup
 * and restore totals, and up to two recent backup events, plus buttons that open the backup and
 * restore log dialogs. The constructor builds the nested panels once, then loadSummary reads
 * figures from the CdpUtil in AppContext into the protected String and long fields.
 * refreshQuotaLabels copies those fields into the value labels, and refreshHistory fills the
 * history grid from UploadBase. updateTexts re-reads every caption from the message bundle and
 * re-applies the stored values, so it expects loadSummary to have filled the fields first.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.afc.ui.JTitledPanel;
import com.ixdaria.obc.ByteUtil2;
import com.ixdaria.encryptedio.BackupEvent;
import com.ixdaria.encryptedio.CdpUtil;
import com.ixdaria.encryptedio.GroupQuotaInfo;
import com.ixdaria.obc.ui.UploadBase;
import com.ixdaria.obc.ui.HelpIdBinder;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.afc.util.SizeFormatter;
import com.ixdaria.obc.ui.component.JHistoryItem;
import com.ixdaria.obc.ui.component.JTextIconButton;
import com.ixdaria.obc.ui.window.JBackupLogDialog;
import com.ixdaria.obc.ui.window.JRestoreLogDialog;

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

public class JSummaryPanel extends JTitledPanel
{
	private static final Icon quotaTitleIcon = new ImageIcon(JSummaryPanel.class.getResource("/images/subtitle_quota.png"));
	private static final Icon statisticsTitleIcon = new ImageIcon(JSummaryPanel.class.getResource("/images/subtitle_stat.png"));
	private static final Icon historyTitleIcon = new ImageIcon(JSummaryPanel.class.getResource("/images/subtitle_lastbk.png"));
	private static final Icon LogButtonIcon = new ImageIcon(JSummaryPanel.class.getResource("/images/ico-b_log.png"));
	private static final Icon MoreButtonIcon = new ImageIcon(JSummaryPanel.class.getResource("/images/ico-b_rightarrow.png"));

	/**
	 * Display strings that are built in loadSummary and only read in refreshQuotaLabels;
	 * groupUsedQuota is null when the CdpUtil reports no group quota, and that null decides
	 * whether the group row is shown.
	 */
	protected String ownerName, usedQuota, groupUsedQuota, dataQuota, recycleQuota, totalBackup, totalRestore;
	/**
	 * Raw byte counts shown in brackets after the matching strings, formatted with SizeFormatter
	 * rather than ByteUtil2.
	 */
	protected long dataQuotaSize, recycleQuotaSize, totalBackupSize, totalRestoreSize;

	JPanel jSummaryPanel = new JPanel();
	JDefaultTitledLineBorderPanel jQuotaPanel
			= new JDefaultTitledLineBorderPanel(com.ixdaria.obc.ui.Messages.bundle.getMessage("QUOTA_USAGE"), quotaTitleIcon, 4);
	JDefaultTitledLineBorderPanel jStatisticsTitledPanel
			= new JDefaultTitledLineBorderPanel(com.ixdaria.obc.ui.Messages.bundle.getMessage("STATISTICS"), statisticsTitleIcon, 4);
	JDefaultTitledLineBorderPanel jHistoryPanel
			= new JDefaultTitledLineBorderPanel(com.ixdaria.obc.ui.Messages.bundle.getMessage("LAST_BACKUP"), historyTitleIcon, 4);

	BorderLayout jSummaryPanelBorderLayout = new BorderLayout(0, 12);

	JPanel jSummaryContentPanel = new JPanel();
	BorderLayout jSummaryContentPanelBorderLayout = new BorderLayout();

	BorderLayout jQuotaPanelBorderLayout = new BorderLayout();
	JPanel jCQuotaContentPanel = new JPanel();
	/**
	 * Caption column and value column are both single-column grids with the same gap, so a caption
	 * and its value line up only while both hold their rows in the same order.
	 */
	GridLayout jCQuotaContentPanelGridLayout = new GridLayout(0,1,0,3);
	JIxdariaLabel jUsedQuotaLabel = new JIxdariaLabel(Messages.bundle.getMessage("USED")+" :");
	JIxdariaLabel jGroupUsedQuotaLabel = new JIxdariaLabel(Messages.bundle.getMessage("GROUP_USED")+" :");
	JIxdariaLabel jDataQuotaLabel = new JIxdariaLabel(Messages.bundle.getMessage("DATA")+" :");
	JIxdariaLabel jRecycleQuotaLabel = new JIxdariaLabel(Messages.bundle.getMessage("RECYCLE_BIN")+" :");
	JIxdariaLabel jRecycleQuotaVLabel = new JIxdariaLabel();
	JIxdariaLabel jDataQuotaVLabel = new JIxdariaLabel();
	JIxdariaLabel jUsedQuotaVLabel = new JIxdariaLabel();
	JIxdariaLabel jGroupUsedQuotaVLabel = new JIxdariaLabel();
	JPanel jWQuotaContentPanel = new JPanel();
	GridLayout jWQuotaContentPanelGridLayout = new GridLayout(0,1,0,3);

	BorderLayout statisticsTitledBorderLayout = new BorderLayout();
	JPanel jWStatisticsPanel = new JPanel();
	JPanel jCStatisticsPanel = new JPanel();
	GridLayout wStatisticsGridLayout = new GridLayout(0,1,0,3);
	GridLayout cStatisticsGridLayout = new GridLayout(0,1,0,3);
	JIxdariaLabel jTotalBackupLabel = new JIxdariaLabel(Messages.bundle.getMessage("TOTAL_BACKUP")+" :");
	JIxdariaLabel jTotalRestoreLabel = new JIxdariaLabel(Messages.bundle.getMessage("TOTAL_RESTORE")+" :");
	JIxdariaLabel jTotalBackupVLabel = new JIxdariaLabel();
	JIxdariaLabel jTotalRestoreVLabel = new JIxdariaLabel();

	BorderLayout jHistoryPanelBorderLayout = new BorderLayout();
	JPanel jCHistoryContentPanel = new JPanel();
	FlowLayout jSHistoryContentPanelFlowLayout = new FlowLayout(FlowLayout.RIGHT, 4, 4);
	GridBagLayout jCHistoryContentPanelGridBagLayout = new GridBagLayout();

	JPanel jQuotaContentPanel = new JPanel();
	BorderLayout jQuotaContentPanelBorderLayout = new BorderLayout(8, 0);
	JPanel jStatisticsPanel = new JPanel();
	JPanel jHistoryContentPanel = new JPanel();
	BorderLayout jHistoryContentPanelBorderLayout = new BorderLayout();
	JIxdariaLabel jNoHistoryMsgLabel = new JIxdariaLabel(Messages.bundle.getMessage("NO_BACKUP_LOG_FOUND"));
	JPanel jEStatisticsPanel = new JPanel();
	GridLayout eStatisticsGridLayout = new GridLayout(0,1,0,3);
	/**
	 * Overriding doClick routes this button's action to showBackupLog, which finds the owning
	 * window at the time of the click.
	 */
	JTextIconButton jBackupLogButton
			= new JTextIconButton(Messages.bundle.getMessage("BACKUP_LOG"), LogButtonIcon)
			{
				public void doClick()
				{
					showBackupLog();
				}
			};

	JTextIconButton jRestoreLogButton
			= new JTextIconButton(Messages.bundle.getMessage("RESTORE_LOG"), LogButtonIcon)
			{
				public void doClick()
				{
					showRestoreLog();
				}
			};

	/**
	 * Sits at the bottom of jSummaryPanel; reloadAds clears and refills it without touching the
	 * summary figures.
	 */
	JAdPanel adPanel = new JAdPanel();

	JPanel jStatisticsInfoCPanel = new JPanel();
	BorderLayout jStatisticsInfoCBorderLayout = new BorderLayout();
	JPanel jStatisticsInfoPanel = new JPanel();
	GridBagLayout jStatisticsInfoGridBagLayout = new GridBagLayout();
	GridBagLayout jStatisticsGridBagLayout = new GridBagLayout();

	public JSummaryPanel()
	{
		init();
	}

	/**
	 * Layout errors are printed but not rethrown, and loadSummary still runs afterwards, so a
	 * half-built panel can still receive values.
	 */
	private void init()
	{
		try
		{
			buildLayout();
			attachPanel();
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
		loadSummary();
	}

	private void buildLayout()
	{
		// The negative top inset pulls the content up against the title area, while the other
		// three sides get 4 pixels of padding.
		jSummaryPanel.setBorder(BorderFactory.createEmptyBorder(-4,4,4,4));
		jSummaryPanel.setOpaque(false);
		jSummaryPanel.setLayout(jSummaryPanelBorderLayout);

		jSummaryContentPanel.setLayout(jSummaryContentPanelBorderLayout);
		jSummaryContentPanel.setOpaque(false);

		jQuotaPanel.setLayout(jQuotaPanelBorderLayout);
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
        jQuotaContentPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
        jQuotaContentPanel.setOpaque(false);

        jStatisticsPanel.setLayout(jStatisticsGridBagLayout);
        jStatisticsPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 4));
        jStatisticsPanel.setOpaque(false);

        jHistoryContentPanel.setLayout(jHistoryContentPanelBorderLayout);
        jHistoryContentPanel.setOpaque(false);
        jNoHistoryMsgLabel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		jEStatisticsPanel.setLayout(eStatisticsGridLayout);
		jEStatisticsPanel.setOpaque(false);

		jStatisticsInfoCPanel.setOpaque(false);
		jStatisticsInfoCPanel.setLayout(jStatisticsInfoCBorderLayout);
		jStatisticsInfoPanel.setLayout(jStatisticsInfoGridBagLayout);
		jStatisticsInfoPanel.setOpaque(false);
		jStatisticsInfoCBorderLayout.setHgap(8);

		// add sub panels
		jSummaryContentPanel.add(jQuotaPanel, BorderLayout.NORTH);
		// Only the used, data and recycle rows are added here; the group row is inserted at index
		// 1 later by refreshQuotaLabels when a group quota exists.
		jCQuotaContentPanel.add(jUsedQuotaVLabel);
		jCQuotaContentPanel.add(jDataQuotaVLabel);
		jCQuotaContentPanel.add(jRecycleQuotaVLabel);
		jQuotaPanel.add(jQuotaContentPanel, BorderLayout.NORTH);
		jQuotaContentPanel.add(jWQuotaContentPanel, BorderLayout.WEST);

		jSummaryContentPanel.add(jStatisticsTitledPanel, BorderLayout.CENTER);
		jSummaryContentPanel.add(jHistoryPanel, BorderLayout.SOUTH);
		jWQuotaContentPanel.add(jUsedQuotaLabel);
		jWQuotaContentPanel.add(jDataQuotaLabel);
		jWQuotaContentPanel.add(jRecycleQuotaLabel);
		jWStatisticsPanel.add(jTotalBackupLabel);
		jWStatisticsPanel.add(jTotalRestoreLabel);
		jCStatisticsPanel.add(jTotalBackupVLabel);
		jCStatisticsPanel.add(jTotalRestoreVLabel);
        jStatisticsInfoCPanel.add(jWStatisticsPanel, BorderLayout.CENTER);
        jStatisticsTitledPanel.add(jStatisticsPanel, BorderLayout.NORTH);
        jQuotaContentPanel.add(jCQuotaContentPanel, BorderLayout.CENTER);
        jHistoryPanel.add(jHistoryContentPanel, BorderLayout.NORTH);
        jHistoryContentPanel.add(jCHistoryContentPanel, BorderLayout.CENTER);
		jEStatisticsPanel.add(jBackupLogButton);
		jEStatisticsPanel.add(jRestoreLogButton);
        // The "no backup log" label sits above the history grid and is hidden by refreshHistory
        // once at least one entry is found.
        jHistoryContentPanel.add(jNoHistoryMsgLabel, BorderLayout.NORTH);

		jSummaryPanel.add(adPanel, BorderLayout.SOUTH);
		jSummaryPanel.add(jSummaryContentPanel, BorderLayout.NORTH);
		jStatisticsInfoCPanel.add(jCStatisticsPanel, BorderLayout.EAST);
        // Column 1 holds the two log buttons anchored east, and column 0 holds the caption/value
        // block anchored west; both have weight 1.0, so they share the extra width.
        jStatisticsPanel.add(jEStatisticsPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 8, 0, 0), 0, 0));
        jStatisticsPanel.add(jStatisticsInfoPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        jStatisticsInfoPanel.add(jStatisticsInfoCPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
	}

	private void attachPanel()
	{
		getContentPane().add(jSummaryPanel, BorderLayout.CENTER);
		applyHelpIds();
	}

	/**
	 * Chooses one of two help-ID families depending on AppContext.isObm(); each caption label and
	 * its value label get the same ID, so help for either one leads to the same topic.
	 */
	private void applyHelpIds()
	{
		if (com.ixdaria.obc.ui.AppContext.isObm())
		{
			HelpIdBinder.setHelpId(jQuotaPanel, "OBM-MF-10009");
			HelpIdBinder.setHelpId(jUsedQuotaLabel, "OBM-MF-10010");
			HelpIdBinder.setHelpId(jUsedQuotaVLabel, "OBM-MF-10010");
			HelpIdBinder.setHelpId(jDataQuotaLabel, "OBM-MF-10011");
			HelpIdBinder.setHelpId(jDataQuotaVLabel, "OBM-MF-10011");
			HelpIdBinder.setHelpId(jRecycleQuotaLabel, "OBM-MF-10012");
			HelpIdBinder.setHelpId(jRecycleQuotaVLabel, "OBM-MF-10012");
			HelpIdBinder.setHelpId(jStatisticsTitledPanel, "OBM-MF-10013");
			HelpIdBinder.setHelpId(jTotalBackupLabel, "OBM-MF-10014");
			HelpIdBinder.setHelpId(jTotalBackupVLabel, "OBM-MF-10014");
			HelpIdBinder.setHelpId(jBackupLogButton, "OBM-MF-10014");
			HelpIdBinder.setHelpId(jBackupLogButton, "OBM-MF-10015");
			HelpIdBinder.setHelpId(jTotalRestoreLabel, "OBM-MF-10016");
			HelpIdBinder.setHelpId(jTotalRestoreVLabel, "OBM-MF-10016");
			HelpIdBinder.setHelpId(jRestoreLogButton, "OBM-MF-10016");
	        HelpIdBinder.setHelpId(jRestoreLogButton, "OBM-MF-10017");
	        HelpIdBinder.setHelpId(jHistoryPanel, "OBM-MF-10018");
		}
		else
		{
			HelpIdBinder.setHelpId(jQuotaPanel, "ACB-MF-10009");
			HelpIdBinder.setHelpId(jUsedQuotaLabel, "ACB-MF-10010");
			HelpIdBinder.setHelpId(jUsedQuotaVLabel, "ACB-MF-10010");
			HelpIdBinder.setHelpId(jDataQuotaLabel, "ACB-MF-10011");
			HelpIdBinder.setHelpId(jDataQuotaVLabel, "ACB-MF-10011");
			HelpIdBinder.setHelpId(jRecycleQuotaLabel, "ACB-MF-10012");
			HelpIdBinder.setHelpId(jRecycleQuotaVLabel, "ACB-MF-10012");
			HelpIdBinder.setHelpId(jStatisticsTitledPanel, "ACB-MF-10013");
			HelpIdBinder.setHelpId(jTotalBackupLabel, "ACB-MF-10014");
			HelpIdBinder.setHelpId(jTotalBackupVLabel, "ACB-MF-10014");
			HelpIdBinder.setHelpId(jBackupLogButton, "ACB-MF-10014");
			HelpIdBinder.setHelpId(jBackupLogButton, "ACB-MF-10015");
			HelpIdBinder.setHelpId(jTotalRestoreLabel, "ACB-MF-10016");
			HelpIdBinder.setHelpId(jTotalRestoreVLabel, "ACB-MF-10016");
			HelpIdBinder.setHelpId(jRestoreLogButton, "ACB-MF-10016");
	        HelpIdBinder.setHelpId(jRestoreLogButton, "ACB-MF-10017");
	        HelpIdBinder.setHelpId(jHistoryPanel, "ACB-MF-10018");
		}
	}

	/**
	 * Uses the top-level window as the dialog owner, choosing the Dialog or Frame constructor to
	 * match; if the panel is not yet inside either kind of window, nothing is opened.
	 */
	private void showBackupLog()
	{
		Container container = getTopLevelAncestor();
		if (container instanceof Dialog)
		{
			new JBackupLogDialog((Dialog)container, 0).setVisible(true);
		}
		else if (container instanceof Frame)
		{
			new JBackupLogDialog((Frame)container, 0).setVisible(true);
		}
	}

	private void showRestoreLog()
	{
		Container container = getTopLevelAncestor();
		if (container instanceof Dialog)
		{
			new JRestoreLogDialog((Dialog)container, 0).setVisible(true);
		}
		else if (container instanceof Frame)
		{
			new JRestoreLogDialog((Frame)container, 0).setVisible(true);
		}
	}

	/**
	 * Re-applies the stored strings without recomputing them, so the figures shown only change
	 * after loadSummary has run again.
	 */
	private void refreshQuotaLabels()
	{
		// The owner name is put in the panel title, for example "Summary (alice)"; when there is
		// no CdpUtil, ownerName is "" and the title ends in "()".
		setTitle(Messages.bundle.getMessage("SUMMARY") + " (" + ownerName + ")");

		jUsedQuotaVLabel.setText(usedQuota);
		boolean hasGroupQuota = groupUsedQuota != null ? true : false;
		if (hasGroupQuota)
		{
			jGroupUsedQuotaVLabel.setText(groupUsedQuota);
			// Both the caption and the value are inserted at index 1, just below the "used" row,
			// so the two grids stay aligned. Container.add takes a component out of its current
			// parent first, so repeated refreshes do not duplicate the row.
			jWQuotaContentPanel.add(jGroupUsedQuotaLabel, 1);
			jCQuotaContentPanel.add(jGroupUsedQuotaVLabel, 1);
		}
		else
		{
			jWQuotaContentPanel.remove(jGroupUsedQuotaLabel);
			jCQuotaContentPanel.remove(jGroupUsedQuotaVLabel);
		}
		// Adding or removing grid rows changes the layout, so the panel is revalidated and
		// repainted for the change to appear.
		jQuotaContentPanel.revalidate();
		jQuotaContentPanel.repaint();
		// Each value reads as the ByteUtil2 text followed by the SizeFormatter text in brackets,
		// with two spaces between them.
		jDataQuotaVLabel.setText(dataQuota + "  (" + SizeFormatter.format(dataQuotaSize) + ")");
		jRecycleQuotaVLabel.setText(recycleQuota + "  (" + SizeFormatter.format(recycleQuotaSize) + ")");
		jTotalBackupVLabel.setText(totalBackup + "  (" + SizeFormatter.format(totalBackupSize) + ")");
		jTotalRestoreVLabel.setText(totalRestore + "  (" + SizeFormatter.format(totalRestoreSize) + ")");
	}

	/**
	 * Draws the backup history from UploadBase; if the list is null or empty, it returns before
	 * touching the panel, leaving the previous items and the no-log label as they were.
	 */
	private void refreshHistory()
	{
		ArrayList history = UploadBase.getBackupHistory();
		if(history == null || history.size() <= 0)
		{
			return;
		}

		jNoHistoryMsgLabel.setVisible(false);

		// show at most two history entries
		int count = 0;
		int i = 0;
		JHistoryItem historyItem = null;
		// Old items are cleared only after a non-empty history is confirmed, so a refresh replaces
		// the rows instead of adding to them.
		jCHistoryContentPanel.removeAll();
		// The loop skips entries that are not BackupEvent and stops after two accepted items. For
		// example, with [event, other, event, event], the items at indices 0 and 2 are shown.
		while(count < 2 && i < history.size())
		{
			Object obj = history.get(i);
			if(obj instanceof BackupEvent)
			{
				historyItem = new JHistoryItem(((BackupEvent)obj).getTitle(), ((BackupEvent)obj).getDetail());
				// The grid row is the list index i, not count, so skipped entries leave empty
				// rows; GridBagLayout gives empty rows no height, so the items still appear
				// stacked.
				jCHistoryContentPanel.add(historyItem,
						new GridBagConstraints(0, i, 1, 1,
							1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
							new Insets(0, 0, 0, 0), 0, 0)
					);
				count++;
			}
			i++;
		}
		// historyItem holds the last item added, and only that one gets the 3-pixel bottom padding
		// that closes the section.
		if(historyItem != null)
		{
			historyItem.setBorder(BorderFactory.createEmptyBorder(2, 20, 3, 4));
		}
	}

	public void reloadAds()
	{
		adPanel.clearAds();
		adPanel.loadAds();
	}

	/**
	 * Recomputes every display field from the CdpUtil and then refreshes both the quota labels and
	 * the history. If there is no CdpUtil, only ownerName is reset and the labels keep their
	 * earlier text.
	 */
	public void loadSummary()
	{
		CdpUtil cdp = com.ixdaria.obc.ui.AppContext.getInstance().getCdpUtil();
		if(cdp == null)
		{
			ownerName = "";
			return;
		}

		ownerName = cdp.getOwnerName();

		long quota = cdp.getQuota();
		long dataSize = cdp.getDataSize();
		long recycleSize = cdp.getRecycleSize();
		// "Used" is the sum of data size and recycle-bin size, and it is compared against the
		// total quota.
		long usedQuota = dataSize + recycleSize;

		this.usedQuota = ByteUtil2.formatSize(usedQuota, 2) + " / " +
				ByteUtil2.formatSize(quota, 2) + " (";

		// Zero usage always shows 0%, even when the quota is also zero, which also avoids dividing
		// by zero below.
		if(usedQuota == 0)
		{
			this.usedQuota += "0%";
		}
		else if(quota == 0 || quota < usedQuota)
		{
			this.usedQuota += Messages.bundle.getMessage("QUOTA_EXCEEDED_MSG");
		}
		else
		{
			// Integer division truncates the percentage. For example, 999 bytes used of 1000 gives
			// 99%, and 1000 of 1000 gives 100%.
			this.usedQuota+=Long.toString(usedQuota*100L/quota) + "%";
		}

		this.usedQuota+=")";

		// The group quota follows the same three cases as the personal quota: 0%, exceeded, or
		// truncated percentage.
		GroupQuotaInfo groupQuotaInfo = cdp.getGroupQuotaInfo();
		if(groupQuotaInfo != null)
		{
			long groupusedQuota = groupQuotaInfo.getUsedQuota();
			long groupQuota = groupQuotaInfo.getQuota();
			this.groupUsedQuota = ByteUtil2.formatSize(groupusedQuota, 2) + " / " +
					ByteUtil2.formatSize(groupQuota, 2) + " (";
			if(groupusedQuota == 0)
			{
				this.groupUsedQuota += "0%";
			}
			else if(groupQuota == 0 || groupQuota < groupusedQuota)
			{
				this.groupUsedQuota += Messages.bundle.getMessage("QUOTA_EXCEEDED_MSG");
			}
			else
			{
				this.groupUsedQuota += Long.toString(groupusedQuota*100L/groupQuota) + "%";
			}
			this.groupUsedQuota += ")";
		}
		else
		{
			// Resetting to null matters because refreshQuotaLabels takes a non-null value as the
			// signal to show the group row, so a stale value would keep it visible.
			this.groupUsedQuota = null;
		}

		// The data and recycle strings are formatted from the same sizes that were summed for
		// usage above, while the bracketed sizes come from separate CdpUtil getters.
		dataQuota = ByteUtil2.formatSize(dataSize, 2);
		dataQuotaSize = cdp.getDataQuotaSize();
		recycleQuota = ByteUtil2.formatSize(recycleSize, 2);
		recycleQuotaSize = cdp.getRecycleQuotaSize();
		totalBackup = ByteUtil2.formatSize(cdp.getTotalBackup(), 2);
		totalBackupSize = cdp.getTotalBackupSize();
		totalRestore = ByteUtil2.formatSize(cdp.getTotalRestore(), 2);
		totalRestoreSize = cdp.getTotalRestoreSize();
		refreshQuotaLabels();
		refreshHistory();
	}

	/**
	 * Meant for a language switch: captions and titles are fetched again from Messages.bundle,
	 * then the stored values and the history items are refreshed to match.
	 */
	public void updateTexts()
	{
		jQuotaPanel.setTitleText(com.ixdaria.obc.ui.Messages.bundle.getMessage("QUOTA_USAGE"));
		jUsedQuotaLabel.setText(Messages.bundle.getMessage("USED")+" :");
		// The group caption is updated even when it is not in the panel, so it already has the
		// current text if refreshQuotaLabels inserts it.
		jGroupUsedQuotaLabel.setText(Messages.bundle.getMessage("GROUP_USED")+" :");
		jDataQuotaLabel.setText(Messages.bundle.getMessage("DATA")+" :");
		jRecycleQuotaLabel.setText(Messages.bundle.getMessage("RECYCLE_BIN")+" :");
		jStatisticsTitledPanel.setTitleText(Messages.bundle.getMessage("STATISTICS"));
		jTotalBackupLabel.setText(Messages.bundle.getMessage("TOTAL_BACKUP")+" :");
		jTotalRestoreLabel.setText(Messages.bundle.getMessage("TOTAL_RESTORE")+" :");
		jHistoryPanel.setTitleText(Messages.bundle.getMessage("LAST_BACKUP"));
		jBackupLogButton.setButtonText(Messages.bundle.getMessage("BACKUP_LOG"));
		jRestoreLogButton.setButtonText(Messages.bundle.getMessage("RESTORE_LOG"));
		jNoHistoryMsgLabel.setText(Messages.bundle.getMessage("NO_BACKUP_LOG_FOUND"));

		refreshQuotaLabels();

		// Only JHistoryItem children are asked to update; the grid holds no other kind of
		// component once refreshHistory has filled it.
		Component[] cTestComp = jCHistoryContentPanel.getComponents();
		if(cTestComp != null)
		{
			for(int i = 0; i < cTestComp.length; i++)
			{
				if(cTestComp[i] instanceof JHistoryItem)
				{
					((JHistoryItem)cTestComp[i]).updateTexts();
				}
			}
		}
	}

}
