/*
 * Two-step restore wizard. The first step shows the backup-set list, which is built once and
 * rebuilt only after bSetListLoaded is cleared. Next opens the second step, which builds or reuses
 * a restorer component chosen by the set's type string and places the destination and permission
 * settings below it. Permission flags computed in updateVisibility decide which buttons and
 * destination choices may appear. Start validates the selection and destination, then passes the
 * restorer's collector, the destination path, the filter and the advanced options to the restore
 * progress dialog. Listener classes reach the private handlers through the static handle methods
 * at the end.
 */
package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MAPINodes$MAPINode;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.microsoft.MSExMessageExpt$UnableToLoadLibrary;
import com.ixdaria.afc.ui.FileUtil;
import com.ixdaria.afc.ui.JIxdariaCheckBox;
import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaList;
import com.ixdaria.afc.ui.JIxdariaRadioButtonPanel;
import com.ixdaria.afc.ui.JIxdariaScrollPane;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.vmhost.AlternateDestSelector;
import com.ixdaria.vmhost.AppFlags;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.vmhost.BackupPathCollector;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.vmhost.DestItem;
import com.ixdaria.vmhost.DisplayItem;
import com.ixdaria.vmhost.ExchangeBackupTypes;
import com.ixdaria.vmhost.FileFilter2;
import com.ixdaria.vmhost.FileListing;
import com.ixdaria.vmhost.RestoreOptions;
import com.ixdaria.vmhost.SettingsPanelBorder;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.ui.Alerts;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.DialogUtil;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.TreeNodeFactory;
import com.ixdaria.obc.ui.UiContext;
import com.ixdaria.obc.ui.component.JFilePathItem;
import com.ixdaria.obc.ui.component.JTextIconButton;
import com.ixdaria.obc.ui.component.panel.explorer.AbstractFileNode;
import com.ixdaria.obc.ui.component.panel.explorer.JFileRestorer;
import com.ixdaria.obc.ui.component.panel.explorer.JFileTreeExplorer;
import com.ixdaria.obc.ui.component.panel.explorer.JMSExchangeMailRestorer;
import com.ixdaria.obc.ui.component.panel.explorer.JMSExchangeMailTreeRestorer;
import com.ixdaria.obc.ui.component.panel.explorer.JMSExchangeVSSRestorer;
import com.ixdaria.obc.ui.component.panel.explorer.JMSVMRestorer;
import com.ixdaria.obc.ui.component.panel.explorer.JShadowProtectRestorer;
import com.ixdaria.obc.ui.component.panel.explorer.JVMwareRestorer;
import com.ixdaria.obc.ui.component.panel.explorer.JWinServer2008Restorer;
import com.ixdaria.obc.ui.window.JBasicConfirmDialog;
import com.ixdaria.obc.ui.window.JBasicCtrlDialog;
import com.ixdaria.obc.ui.window.JRestoreDeleteBSetProgressDialog;
import com.ixdaria.obc.ui.window.JRestoreOptionsDialog;
import com.ixdaria.obc.ui.window.JRestoreProgressDialog;
import com.ixdaria.obc.ui.window.JRestoreSearchDialog;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;

public class JRestoreWizardDialog extends JBasicCtrlDialog implements AlternateDestSelector
{

	private static final Icon destDirTitleIcon = new ImageIcon(JRestoreWizardDialog.class.getResource("/images/subtitle_destdir.png"));

	private static final Icon previousButtonIcon = new ImageIcon(JRestoreWizardDialog.class.getResource("/images/ico-b_leftarrow.png"));

	private static final Icon nextButtonIcon = new ImageIcon(JRestoreWizardDialog.class.getResource("/images/ico-b_rightarrow.png"));

	private static final Icon playButtonIcon = new ImageIcon(JRestoreWizardDialog.class.getResource("/images/ico-b_play.png"));

	private static final Icon searchButtonIcon = new ImageIcon(JRestoreWizardDialog.class.getResource("/images/ico-b_search.png"));

	private static final Icon deleteButtonIcon = new ImageIcon(JRestoreWizardDialog.class.getResource("/images/ico-b_remove.png"));

	/**
	 * Uses the same image as the Next button.
	 */
	private static final Icon advancedButtonIcon = new ImageIcon(JRestoreWizardDialog.class.getResource("/images/ico-b_rightarrow.png"));

	/**
	 * Text of the placeholder entry shown when no set is listed. The placeholder holds a null
	 * value, and showBSetStep and getSelectedBSet test for that null.
	 */
	protected String noBSetMessage = Messages.bundle.getMessage("NO_EXISTING_BACKUP_SET");

	/**
	 * 1 while the set list is shown and 2 on the restore-source step. The Next button passes it to
	 * goToStep, which acts only on 1.
	 */
	protected int currentStep = 1;

	/**
	 * The second step's restorer. showRestoreSrcStep keeps it across Previous and Next while it
	 * still belongs to the selected set and replaces it otherwise.
	 */
	protected JFileRestorer restorer = null;

	/**
	 * Guards populateBSetList, so the list is rebuilt only after this flag is cleared, as
	 * deleteBSet does.
	 */
	protected boolean bSetListLoaded = false;

	/**
	 * Sets from loadBSetItems, used by isUnlistedBSet to check displayed entries by id. It is null
	 * when there is no context or listing failed.
	 */
	protected ArrayList backupSets;

	/**
	 * Keeps the advanced options between openings; startRestore reads them through
	 * getRestoreOptions.
	 */
	protected JRestoreOptionsDialog advancedOptionsDialog = new JRestoreOptionsDialog(this);

	/**
	 * Filled by updateVisibility. The set*Visible helpers AND these flags with what each step
	 * wants, so a disallowed button stays hidden on every step.
	 */
	protected boolean allowDelete = false;

	protected boolean allowDestDir = false;

	protected boolean allowOriginalDest = false;

	protected boolean allowAlternateDest = false;

	protected boolean allowPermission = false;

	protected boolean allowSearch = false;

	protected boolean allowStart = false;

	/**
	 * Fetched on the first MAPI mail restore that has a context and is not in applet mode, then
	 * reused. Otherwise it stays null and is passed to the restorer as null.
	 */
	protected MAPIExMessageBackupManager mailBackupManager = null;

	/**
	 * Destination arrays keyed by set type string. They are computed once per dialog, so later
	 * visits skip enumerating mailboxes or drives.
	 */
	protected Hashtable destCache = new Hashtable();

	JPanel jBSetPanel = new JPanel();

	BorderLayout jBSetBorderLayout = new BorderLayout(0, 4);

	JIxdariaLabel jSelectBSetMsgLabel = new JIxdariaLabel(Messages.bundle.getMessage("PLEASE_SELECT_BACKUP_SET"));

	JIxdariaScrollPane jBSetScrollPane = new JIxdariaScrollPane();

	JIxdariaList jBSetList = new JIxdariaList();

	/**
	 * Holds DisplayItems that wrap BackupSets, or a single placeholder whose value is null.
	 */
	DefaultComboBoxModel bSetListModel = new DefaultComboBoxModel();

	JPanel jRestoreSrcPanel = new JPanel();

	BorderLayout jRestoreSrcBorderLayout = new BorderLayout();

	JPanel jSettingsPanel = new JPanel();

	BorderLayout jSettingsBorderLayout = new BorderLayout(0, 4);

	SettingsPanelBorder jSettingsBorder = new SettingsPanelBorder();

	JDefaultTitledLineBorderPanel jDestDirPanel = new JDefaultTitledLineBorderPanel(Messages.bundle.getMessage("RESTORE_FILES_TO"), destDirTitleIcon);

	BorderLayout jDestDirBorderLayout = new BorderLayout();

	JPanel jDestDirCPanel = new JPanel();

	JIxdariaRadioButtonPanel jOriginalDestRadioButton = new JIxdariaRadioButtonPanel(Messages.bundle.getMessage("ORIGINAL_LOCATION"));

	JPanel jAlternateDestPanel = new JPanel();

	BorderLayout jAlternateDestBorderLayout = new BorderLayout(8, 0);

	JIxdariaRadioButtonPanel jAlternateDestRadioButton = new JIxdariaRadioButtonPanel(Messages.bundle.getMessage("ALTERNATE_LOCATION") + " :");

	JPanel jAlternateDestInputPanel = new JPanel();

	BorderLayout jAlternateDestInputLayout = new BorderLayout();

	/**
	 * Free-form alternate path. For types with a fixed list of destinations, the combo box below
	 * is shown instead.
	 */
	JFilePathItem jAlternateDestItem = new JFilePathItem(Messages.bundle.getMessage("SELECT_RESTORE_DESTINATION"));

	JIxdariaComboBox jAlternateDestComboBox = new JIxdariaComboBox();

	JPanel jPermissionPanel = new JPanel();

	FlowLayout jPermissionFlowLayout = new FlowLayout(FlowLayout.RIGHT, 0, 0);

	JIxdariaCheckBox jPermissionCheckBox = new JIxdariaCheckBox(Messages.bundle.getMessage("RESTORE_FILE_PERMISSIONS"));

	ButtonGroup destDirButtonGroup = new ButtonGroup();

	JPanel jLeftButtonPanel = new JPanel();

	FlowLayout leftButtonFlowLayout = new FlowLayout(FlowLayout.RIGHT, 4, 0);

	/**
	 * Each button's onClick only delegates to a wizard method; each step sets their visibility and
	 * enablement.
	 */
	protected JTextIconButton jSearchButton = new JTextIconButton(Messages.bundle.getMessage("SEARCH"), searchButtonIcon)
	{
		public void onClick(MouseEvent e)
		{
			refreshAfterSearch();
		}
	};

	protected JTextIconButton jDeleteButton = new JTextIconButton(Messages.bundle.getMessage("DELETE_ALL_FILES"), deleteButtonIcon)
	{
		public void onClick(MouseEvent evt)
		{
			deleteBSet();
		}
	};

	protected JTextIconButton jPreviousButton = new JTextIconButton(previousButtonIcon, Messages.bundle.getMessage("PREVIOUS"))
	{
		public void onClick(MouseEvent e)
		{
			goBack();
		}
	};

	protected JTextIconButton jNextButton = new JTextIconButton(Messages.bundle.getMessage("NEXT"), nextButtonIcon)
	{
		public void onClick(MouseEvent e)
		{
			// currentStep is 1 while the list is shown, so this opens the restore-source step; on
			// step 2 this button is hidden.
			goToStep(currentStep);
		}
	};

	protected JTextIconButton jStartButton = new JTextIconButton(Messages.bundle.getMessage("START_RESTORE"), playButtonIcon)
	{
		public void onClick(MouseEvent e)
		{
			confirmAndRestore();
		}
	};

	BorderLayout destDirCBorderLayout = new BorderLayout();

	/**
	 * Opens the advanced options dialog on click.
	 */
	protected JTextIconButton jAdvancedButton = new JRestoreWizardDialog$11(this, Messages.bundle.getMessage("ADVANCED"), advancedButtonIcon);

	public JRestoreWizardDialog()
	{
		super();
		init();
	}

	public JRestoreWizardDialog(Frame owner)
	{
		super(owner);
		init();
	}

	public JRestoreWizardDialog(Dialog owner)
	{
		super(owner);
		init();
	}

	/**
	 * Lays out components, fills in content and permissions, then attaches listeners last, so the
	 * initial selection and enabled states set up here raise no events through them. An exception
	 * is only printed, which leaves the dialog partly built.
	 */
	private void init()
	{
		try
		{
			layoutComponents();

			setupContent();

			addListeners();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void layoutComponents()
	{
		setResizable(true);
		setTitle(Messages.bundle.getMessage("RESTORE"));

		jBSetPanel.setLayout(jBSetBorderLayout);
		jBSetPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		jBSetPanel.setOpaque(false);

		jBSetList.setModel(bSetListModel);
		jBSetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jRestoreSrcPanel.setLayout(jRestoreSrcBorderLayout);
		jSettingsPanel.setLayout(jSettingsBorderLayout);
		jPermissionPanel.setLayout(jPermissionFlowLayout);
		jDestDirPanel.setLayout(jDestDirBorderLayout);

		jRestoreSrcPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		jRestoreSrcPanel.setOpaque(false);
		jSettingsPanel.setBorder(jSettingsBorder);
		jSettingsPanel.setOpaque(false);
		jDestDirCPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		jDestDirCPanel.setOpaque(false);
		jDestDirCPanel.setLayout(destDirCBorderLayout);
		jPermissionPanel.setOpaque(false);
		jAlternateDestPanel.setLayout(jAlternateDestBorderLayout);
		jAlternateDestPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
		jAlternateDestPanel.setOpaque(false);
		jAlternateDestInputPanel.setLayout(jAlternateDestInputLayout);
		jAlternateDestInputPanel.setOpaque(false);

		// The original location starts selected, so the alternate path field and combo box start
		// disabled to match.
		jOriginalDestRadioButton.setSelected(true);
		setAlternateDestEnabled(false);

		jPermissionFlowLayout.setHgap(16);

		jBSetPanel.add(jBSetScrollPane, BorderLayout.CENTER);
		jBSetScrollPane.getViewport().add(jBSetList);
		jBSetPanel.add(jSelectBSetMsgLabel, BorderLayout.NORTH);
		// The settings panel starts here; showRestoreSrcStep adds it again below the restorer each
		// time that step is shown.
		jRestoreSrcPanel.add(jSettingsPanel, BorderLayout.SOUTH);
		jSettingsPanel.add(jDestDirPanel, BorderLayout.CENTER);
		jSettingsPanel.add(jPermissionPanel, BorderLayout.SOUTH);
		jPermissionPanel.add(jPermissionCheckBox);
		jAlternateDestPanel.add(jAlternateDestInputPanel, BorderLayout.CENTER);
		jAlternateDestInputPanel.add(jAlternateDestItem, BorderLayout.CENTER);
		jAlternateDestInputPanel.add(jAlternateDestComboBox, BorderLayout.SOUTH);
		jAlternateDestPanel.add(jAlternateDestRadioButton, BorderLayout.WEST);
		// Only the inner radio buttons join the group, which makes the two destination choices
		// exclusive.
		destDirButtonGroup.add(jOriginalDestRadioButton.getRadioButton());
		destDirButtonGroup.add(jAlternateDestRadioButton.getRadioButton());
		jDestDirCPanel.add(jAlternateDestPanel, BorderLayout.SOUTH);
		jDestDirCPanel.add(jOriginalDestRadioButton, BorderLayout.NORTH);
		jDestDirPanel.add(jDestDirCPanel, BorderLayout.NORTH);

		jLeftButtonPanel.setOpaque(false);
		// The negative side insets offset the FlowLayout's 4-pixel gaps at the panel edges.
		jLeftButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
		jLeftButtonPanel.setLayout(leftButtonFlowLayout);
		jLeftButtonPanel.add(jSearchButton);
		jLeftButtonPanel.add(jDeleteButton);
		jLeftButtonPanel.add(jAdvancedButton);
	}

	private void setupContent()
	{
		// 700 by 500 pixels, stored in a field inherited from the base dialog.
		minimumSize = new Dimension(700, 500);
		String homeFolder = System.getProperty("user.home");
		// The alternate path defaults to the user's home folder only if that folder exists.
		if ((new File(homeFolder)).exists())
			jAlternateDestItem.setPath(homeFolder);

		getBottomPanel().add(jLeftButtonPanel, BorderLayout.WEST);

		// Replaces the base dialog's buttons with the wizard's own, keeping the inherited Cancel
		// button last.
		JPanel ctrlPanel = getButtonPanel();
		ctrlPanel.removeAll();
		ctrlPanel.add(jPreviousButton);
		ctrlPanel.add(jNextButton);
		ctrlPanel.add(jStartButton);
		ctrlPanel.add(jCancelButton);

		BackupContext context = AppContext.getContext();
		// File permissions cannot be restored without a context or in applet mode.
		// updateVisibility may also hide the checkbox.
		if (context == null || context.isApplet())
		{
			jPermissionCheckBox.setEnabled(false);
		}

		jDeleteButton.setToolTipText(Messages.bundle.getMessage("DELETE_ALL_FILES_IN_BSET"));

		jBSetList.setCellRenderer(new JRestoreWizardDialog$RestoreSetListCellRenderer(this));

		jAdvancedButton.setToolTipText(Messages.bundle.getMessage("ADVANCED_RESTORE_OPTIONS"));

		updateVisibility();
	}

	protected void updateVisibility()
	{
		// Reads the permissions once; each getter supplies the OBM or non-OBM code that
		// DialogUtil.isAllowed checks.
		boolean isObm = AppContext.isObm();
		BackupContext context = AppContext.getContext();
		// Delete needs the context's delete right (assumed when there is no context) and an
		// allowed code. Outside OBM, getDeleteCode returns null, so the result depends on how
		// isAllowed treats null.
		allowDelete = (context == null || context.canDelete()) && DialogUtil.isAllowed(getDeleteCode(isObm));

		allowDestDir = DialogUtil.isAllowed(getDestDirCode(isObm));
		jDestDirPanel.setVisible(allowDestDir);
		if (allowDestDir)
		{
			allowOriginalDest = DialogUtil.isAllowed(getOriginalDestCode(isObm));
			allowAlternateDest = DialogUtil.isAllowed(getAlternateDestCode(isObm));
			// If neither destination is allowed, the whole destination section is dropped and
			// allowDestDir is cleared, which makes updateDestOptions return early later.
			if (!allowOriginalDest && !allowAlternateDest)
			{
				allowDestDir = false;
				jDestDirPanel.setVisible(false);
			}
		}

		allowPermission = DialogUtil.isAllowed(getPermissionCode(isObm));
		jPermissionCheckBox.setVisible(allowPermission);

		// Search and Start are not shown or hidden here; setSearchVisible and setStartVisible
		// apply these flags when a step shows the buttons.
		allowSearch = DialogUtil.isAllowed(getSearchCode(isObm));

		allowStart = DialogUtil.isAllowed(getStartCode(isObm));
	}

	protected String getDeleteCode(boolean isObm)
	{
		// Subclasses can override these code getters. A null code means no code is defined for
		// that mode.
		return isObm ? "OBM-RD-10012" : null;
	}

	protected String getDestDirCode(boolean isObm)
	{
		return isObm ? "OBM-RD-10006" : "ACB-RD-10006";
	}

	protected String getOriginalDestCode(boolean isObm)
	{
		return isObm ? "OBM-RD-10007" : "ACB-RD-10007";
	}

	protected String getAlternateDestCode(boolean isObm)
	{
		return isObm ? "OBM-RD-10008" : "ACB-RD-10008";
	}

	protected String getPermissionCode(boolean isObm)
	{
		return isObm ? "OBM-RD-10010" : "ACB-RD-10010";
	}

	protected String getSearchCode(boolean isObm)
	{
		return isObm ? "OBM-RD-10003" : "ACB-RD-10003";
	}

	protected String getStartCode(boolean isObm)
	{
		return isObm ? "OBM-RD-10011" : "ACB-RD-10011";
	}

	private void addListeners()
	{

		// Only the alternate radio gets a listener. Because both radios share one group, its
		// SELECTED and DESELECTED events cover both modes.
		jAlternateDestRadioButton.addItemListener(new AlternateDestItemListener(this));

		jAlternateDestItem.addDocumentListener(new AlternateDestDocumentListener(this));

		jBSetList.addListSelectionListener(new BSetListSelectionListener(this));

		jPermissionCheckBox.addItemListener(new PermissionItemListener(this));
	}

	public boolean isAlternateDestSelected()
	{
		// Public, so code that holds the dialog (for example as an AlternateDestSelector) can read
		// the current destination mode.
		return jAlternateDestRadioButton.isSelected();
	}

	private void setAlternateDestEnabled(boolean isEnabled)
	{
		jAlternateDestItem.setEnabled(isEnabled);
		jAlternateDestComboBox.setEnabled(isEnabled);
	}

	private void onDocumentChanged(DocumentEvent evt)
	{
		// Each edit of the alternate path rechecks whether Start should be enabled.
		updateStartEnabled();
	}

	private void onDestModeChanged(ItemEvent evt)
	{
		if (evt == null)
			return;

		boolean alternateDestSelected = false;
		// SELECTED means the alternate location was chosen; DESELECTED means the original
		// location.
		if (evt.getStateChange() == ItemEvent.SELECTED)
		{
			// For mail restorers whose collector requires it, switching to the alternate location
			// clears both the selected and excluded paths, so items must be picked again.
			if (restorer instanceof JMSExchangeMailRestorer)
			{
				BackupPathCollector collector = restorer.getCollector();
				if (collector != null && JMSExchangeMailTreeRestorer.requiresSelectionReset(collector))
				{
					collector.getSelectedPaths().clear();
					collector.getExcludedPaths().clear();
				}
			}
			alternateDestSelected = true;
		}

		// Order matters: enable the inputs, recheck Start (which reads the path), switch the
		// restorer's path mode, then redraw so the view shows any cleared selection.
		setAlternateDestEnabled(alternateDestSelected);
		updateStartEnabled();
		setRestorerDestMode(!alternateDestSelected);

		if (restorer != null)
			restorer.refreshView();
	}

	protected JFileRestorer getRestorer()
	{
		return restorer;
	}

	protected BackupPathCollector getCurrentBackupSet()
	{
		// Returns the restorer's collector, not a BackupSet, and null until the second step has
		// built a restorer.
		JFileRestorer viewer = getRestorer();
		return (viewer != null) ? viewer.getCollector() : null;
	}

	private void onPermissionChanged(ItemEvent evt)
	{
		if (evt.getStateChange() == ItemEvent.SELECTED)
		{
			BackupPathCollector collector = getCurrentBackupSet();
			if (collector == null)
				return;

			String backupSetType = collector.getTypeFilter();
			// An empty type filter means all types are shown, so the check is undone and an info
			// message shown. Unchecking the box, or having no collector, is accepted silently.
			if ("".equals(backupSetType))
			{
				// not apply for show all types
				Alerts.showInfo(this, Messages.bundle.getMessage("RESTORE_PERMISSION_NOT_APPLICABLE_IN_SHOW_ALL_MSG"));
				jPermissionCheckBox.setSelected(false);
			}
		}
	}

	protected void setRestorerDestMode(boolean isOldPath)
	{
		JFileRestorer viewer = getRestorer();
		if (viewer != null)
			viewer.setUseOriginalPath(isOldPath);
	}

	protected void goBack()
	{
		// Argument 2 shows the set list, where currentStep then becomes 1.
		goBackToStep(2);
	}

	protected synchronized void goToStep(int num)
	{
		// All navigation buttons are disabled first. Only num 1 acts, and showRestoreSrcStep
		// enables them again through setupRestoreStepButtons. Synchronized on the dialog, so step
		// changes cannot interleave.
		setNavButtonsEnabled(false);

		if (num == 1)
			showRestoreSrcStep();
	}

	protected synchronized void goBackToStep(int num)
	{
		// Same pattern: only 2 acts, and showBSetStep enables the buttons again.
		setNavButtonsEnabled(false);

		if (num == 2)
			showBSetStep();
	}

	protected void showSearchDialog(BackupPathCollector collector)
	{
		(new JRestoreSearchDialog(this, collector, "")).setVisible(true);
	}

	/**
	 * refreshAfterSearch compares the collector's lists right after showSearchDialog returns. It
	 * sees edits made in the search dialog only if setVisible blocks until that dialog closes.
	 */
	protected void refreshAfterSearch()
	{
		JFileRestorer viewer = getRestorer();
		BackupPathCollector collector = (viewer != null) ? viewer.getCollector() : null;
		if (collector == null)
			return;

		// Snapshots are taken before the search. ArrayList.clone is shallow, which is enough
		// because the comparison below uses equals on the contents.
		ArrayList dirList = (ArrayList) collector.getSelectedPaths().clone();
		ArrayList fileList = (ArrayList) collector.getExcludedPaths().clone();

		showSearchDialog(collector);

		// The tree is redrawn only if either list changed; for example, one added selected path
		// makes the first equals false.
		if (!collector.getSelectedPaths().equals(dirList) || !collector.getExcludedPaths().equals(fileList))
		{
			// refresh showing of the tree to reflect the selection change
			viewer.refreshTree();
			viewer.repaint();
		}
	}

	protected boolean confirmDeleteBSet(String bsetName)
	{
		String name = (bsetName != null) ? bsetName.trim() : "";
		// The title gets the trimmed name in parentheses when that name is not empty; a name of "
		// Docs " adds " (Docs)". An answer of 0 counts as confirmed.
		int answer = JBasicConfirmDialog.confirm(this, Messages.bundle.getMessage("CONFIRM_DEL_BACKUP_FILE_TITLE") + (!"".equals(name) ? " (" + name + ")" : ""), Messages.bundle.getMessage("CONFIRM_BSET_DEL_ALL_FILES"));

		return (answer == 0);
	}

	protected void deleteBSet()
	{
		BackupSet bset = getSelectedBSet();
		// The prompt uses the set's display name, while other checks use its id.
		if (bset == null || !confirmDeleteBSet(bset.getName()))
			return;

		try
		{
			JRestoreDeleteBSetProgressDialog.showDialog(this, bset);

		}
		catch (Exception e)
		{
			// On failure, only the trace is printed and the list is left as it is.
			e.printStackTrace();
			return;
		}

		// refresh the backup set list
		bSetListLoaded = false;
		// Runs after the dialog returns. With the flag cleared, showBSetStep reloads the list and
		// shows that step.
		showBSetStep();
	}

	protected ArrayList loadBSetItems()
	{
		// Copies the context's sets into a new list. It returns null without a context, or after
		// showing the error if listing throws.
		BackupContext context = AppContext.getContext();
		try
		{
			ArrayList items = null;
			if (context != null)
			{
				Collection collection = getBSetCollection(context);
				items = new ArrayList(collection);
			}
			return items;
		}
		catch (Exception e)
		{
			Alerts.showError(this, e.getMessage());
			return null;
		}
	}

	protected Collection getBSetCollection(BackupContext context)
	{
		// Subclasses can override this to list sets from another source.
		return FileListing.listBackupSets(context);
	}

	protected void populateBSetList()
	{
		if (bSetListLoaded)
			return;

		bSetListModel.removeAllElements();
		backupSets = loadBSetItems(); // store the list to check against selected item later

		// load backup sets
		ArrayList nodes = TreeNodeFactory.getBackupSets();
		// Displayed entries come from TreeNodeFactory, while backupSets comes from the context
		// listing. A displayed set missing from backupSets is drawn grey and disables Next and
		// Delete.
		if (nodes != null && nodes.size() > 0)
		{
			Iterator itr = nodes.iterator();
			while (itr.hasNext())
			{
				Object obj = itr.next();
				if (!(obj instanceof BackupSet))
					continue;

				BackupSet bset = (BackupSet) obj;
				bSetListModel.addElement(new DisplayItem(bset, bset.getName()));
			}
		}

		// Adds the placeholder when nothing was added, including when no node was a BackupSet.
		// showBSetStep detects it by its null value.
		if (bSetListModel.getSize() <= 0)
		{
			bSetListModel.addElement(new DisplayItem(null, noBSetMessage));
		}

		// Set even if loading failed, so a failed load is not retried until deleteBSet clears the
		// flag.
		bSetListLoaded = true;
	}

	/**
	 * Returns "" when the alternate panel is hidden, or when the combo box holds a selection that
	 * is not a DestItem. With the combo box visible, it returns the chosen DestItem's value and
	 * throws on the not-found sentinel that the destination builders add. Otherwise it returns the
	 * trimmed typed path.
	 */
	protected String getAlternateDestPath()
		throws Exception
	{
		String destPath = "";
		if (jAlternateDestPanel.isVisible())
		{
			if (jAlternateDestComboBox.isVisible())
			{
				Object selected = jAlternateDestComboBox.getSelectedItem();
				if (selected != null && selected instanceof DestItem)
				{
					destPath = ((DestItem) selected).getValue();
					if ("NO_ALTERNATE_DEST_FOUND".equals(destPath))
						throw new Exception("The alternate location is invalid.");
				}
			}
			else
				destPath = jAlternateDestItem.getPath().trim();
		}
		return destPath;
	}

	/**
	 * Returns the three characters after the first "OS=", or null if the input is null, has no
	 * marker, or has fewer than three characters after it. "OS=MACxyz" gives "MAC" (3 + 3 = 6 <=
	 * 9); "OS=MA" gives null (length 5 < 6).
	 */
	public static String parseOsType(String permission)
	{
		if (permission == null)
			return null;

		int osBegins = permission.indexOf("OS=");
		if (osBegins == -1)
			return null;

		osBegins += "OS=".length(); // length is 3

		if (permission.length() < osBegins + 3)
			return null;

		return permission.substring(osBegins, osBegins + 3);
	}

	/**
	 * Lists the set's root and decides from the first entry whose full path is "/". Any error, or
	 * no such entry, counts as not MAC.
	 */
	protected boolean isMacBackup()
	{
		BackupPathCollector collector = getCurrentBackupSet();
		if (collector == null)
			return false;

		// A separate collector, so clearing its type filter to list all types leaves the
		// restorer's own view unchanged.
		BackupPathCollector col = new BackupPathCollector(AppContext.getContext(), collector.getBackupSet());
		col.setTypeFilter("");

		try
		{
			java.util.List list = AbstractFileNode.listDirectory(col, "", "");
			for (Object obj : list)
			{
				if (!(obj instanceof BackupFile))
					continue;

				BackupFile file = (BackupFile) obj;
				String filePath = file.getFullPath();

				if (!"/".equals(filePath))
					continue;

				String os = parseOsType(file.getFilePermission());
				if ("MAC".equals(os))
					return true;
				else
					return false;
			}
		}
		catch (Throwable t)
		{

		}

		return false;
	}

	protected void confirmAndRestore()
	{
		BackupContext context = AppContext.getContext();

		// isMacBackup lists the set each time Start is pressed, and only when a context exists.
		// The extra confirmation is shown outside web mode, and in web mode only for an applet.
		if (context != null && isMacBackup())
		{
			if (!BackupContext.webMode)
			{
				if (!JRestoreWizardDialog$JWebRestoreConfirmDialog.confirm(this))
					return;
			}
			else
			{
				if (context.isApplet())
				{
					if (!JRestoreWizardDialog$JWebRestoreConfirmDialog.confirm(this))
						return;
				}
			}
		}

		startRestore();
	}

	protected void startRestore()
	{
		BackupPathCollector collector = null;
		FileFilter2 restoreFilter = null;
		String destPath = "";

		JFileRestorer viewer = getRestorer();
		if (viewer != null)
		{
			collector = viewer.getCollector();
			restoreFilter = viewer.getRestoreFilter();
		}

		// Nothing happens until the second step has built a restorer.
		if (collector == null)
			return;

		BackupContext context = AppContext.getContext();
		// In applet mode, MAPI mail cannot be restored at all; this is checked before any other
		// validation.
		if (context != null && context.isApplet() && "Microsoft Exchange Mail (MAPI)".equals(collector.getBackupSetType()))
		{
			Alerts.showError(this, Messages.bundle.getMessage("APPLET_CANNOT_RESTORE_MSEX_MAPIMAIL"));
			return;
		}

		// At least one selected path is required; excluded paths alone do not count.
		if (collector.getSelectedPaths().isEmpty())
		{
			Alerts.showError(this, Messages.bundle.getMessage("NO_FILES_SELECTED_RESTORE"));
			return;
		}

		// For an original-location restore, destPath stays "" and is passed that way to the
		// progress dialog.
		if (jAlternateDestRadioButton.isSelected())
		{
			try
			{
				destPath = getAlternateDestPath();
			}
			catch (Exception e)
			{
				Alerts.showError(this, e.getMessage());
				return;
			}

			// Still needed because setNavButtonsEnabled can enable Start even when the alternate
			// path is empty.
			if ("".equals(destPath))
			{
				Alerts.showError(this, Messages.bundle.getMessage("DESTINATION_DIRECTORY_CANNOT_BE_EMPTY"));

				return;
			}

			if ("Microsoft Exchange Mail (MAPI)".equals(collector.getBackupSetType()))
			{
				// An alternate-location MAPI mail restore needs an extra confirmation; any answer
				// other than 0, the first (OK) button, cancels.
				int answer = JBasicConfirmDialog.confirmWithButtons(this, Messages.bundle.getMessage("CONTINUE"), Messages.bundle.getMessage("CONFIRM_EXMAIL_RESTORE_ALTERNATE_QUESTION"), Messages.bundle.getMessage("OK"), Messages.bundle.getMessage("CANCEL"));
				if (answer != 0)
					return;
			}
		}
		else if ("Microsoft Exchange Server".equals(collector.getBackupSetType()) && ExchangeBackupTypes.isVssType(collector.getSubType()))
		{
			// For the server type with a VSS subtype, an original-location restore first asks to
			// confirm overwriting the database.
			String content = UiContext.getConfirmTitle();
			int answer = JBasicConfirmDialog.confirm(this, content, Messages.bundle.getMessage("CONFIRM_OVERWRITE_EXCHANGE_DB_QUESTION"));
			if (answer != 0)
				return;
		}

		// The checkbox state is copied into the collector only when the restore starts.
		collector.setRestorePermission(jPermissionCheckBox.isSelected());

		// apply the advanced options selected
		RestoreOptions opts = getRestoreOptions();
		// viewer is non-null here because the collector came from it. The restorer's own setting
		// is added to the dialog's options.
		opts.setRestoreSetting(viewer.getRestoreSetting());

		JRestoreProgressDialog.showDialog(this, collector, destPath, restoreFilter, opts);
	}

	protected void setPanelContent(final JPanel panel, Object constraints)
	{
		// Swaps the base dialog's center content. With no center panel nothing changes, and a null
		// constraint defaults to CENTER.
		JPanel jCenterPanel = getCenterPanel();
		if (jCenterPanel == null)
			return;

		if (constraints == null)
			constraints = BorderLayout.CENTER;
		jCenterPanel.removeAll();
		jCenterPanel.add(panel, constraints);
		// Called after the swap so the panel is refreshed with its new child.
		jCenterPanel.updateUI();
	}

	protected void showCenterPanel(final JPanel panel)
	{
		setPanelContent(panel, BorderLayout.CENTER);
	}

	protected void showBSetStep()
	{
		populateBSetList();
		showCenterPanel(jBSetPanel);

		// The list step shows Next and, if allowed, Delete; all other buttons are hidden.
		jSearchButton.setVisible(false);
		jPreviousButton.setVisible(false);
		jNextButton.setVisible(true);
		setDeleteVisible(true);
		jAdvancedButton.setVisible(false);
		setStartVisible(false);
		currentStep = 1;

		// Enables everything first, then disables Next and Delete below if there are no sets.
		setNavButtonsEnabled(true);

		boolean hasBSets = false;
		// Only the first entry is checked, because the placeholder is the only entry when there
		// are no sets.
		if (bSetListModel != null && bSetListModel.getSize() >= 1)
		{
			Object obj = bSetListModel.getElementAt(0);
			hasBSets = (obj instanceof DisplayItem) && ((DisplayItem) obj).getValue() != null;
		}
		if (!hasBSets)
		{
			jNextButton.setEnabled(false);
			jDeleteButton.setEnabled(false);
		}
		else if (jBSetList.getSelectedIndex() == -1)
		{
			// Defaults to the first set when nothing is selected, so Next has a target. An earlier
			// selection is kept across visits.
			jBSetList.setSelectedIndex(0);
		}
	}

	protected BackupSet getSelectedBSet()
	{
		// Null when nothing is selected or the placeholder is selected, since the placeholder's
		// value is null.
		Object value = jBSetList.getSelectedValue();
		if (!(value instanceof DisplayItem))
			return null;

		Object obj = ((DisplayItem) value).getValue();
		if (!(obj instanceof BackupSet))
			return null;

		BackupSet selected = (BackupSet) obj;
		return selected;
	}

	protected String getSelectedBSetName()
	{
		BackupSet selected = getSelectedBSet();
		// Returns the set's id, not its display name; isUnlistedBSet compares ids.
		return (selected != null) ? selected.getId() : null;
	}

	protected void updateNextAndDelete()
	{
		// With no selection or the placeholder, the id is null and counts as unlisted, so both
		// buttons are disabled.
		String selectedBSetName = getSelectedBSetName();

		boolean unlisted = isUnlistedBSet(selectedBSetName);
		jNextButton.setEnabled(!unlisted);
		jDeleteButton.setEnabled(!unlisted);
	}

	protected boolean isUnlistedBSet(String bsetName)
	{
		// Null or blank ids, and a null backupSets, count as unlisted; so after a failed load,
		// every set is drawn grey.
		if (backupSets == null || bsetName == null || "".equals(bsetName.trim()))
			return true;

		// A linear search for an exact id match; entries that are not BackupSets are skipped.
		for (int i = 0; i < backupSets.size(); i++)
		{
			Object obj = backupSets.get(i);
			if (obj instanceof BackupSet)
			{
				BackupSet bset = (BackupSet) obj;
				if (bset.getId().equals(bsetName))
					return false;
			}
		}
		return true;
	}

	protected MAPINodes filterMAPINodes(MAPIExMessageBackupManager manager, MAPINodes src, String srcNodeType)
	{
		// Goes down one level: for each node of the given type (any type if srcNodeType is null),
		// it collects the children the manager lists. It returns null for null or empty input and
		// an empty MAPINodes if nothing matched.
		if (src == null || src.isEmpty())
			return null;

		MAPINodes result = new MAPINodes();
		for (Object obj : src)
		{
			if (!(obj instanceof MAPINodes$MAPINode))
				continue;

			MAPINodes$MAPINode node = (MAPINodes$MAPINode) obj;
			if (srcNodeType != null && !srcNodeType.equals(node.getType()))
				continue;

			MAPINodes children = manager.list(node.getPath());
			if (children == null)
				continue;

			result.addAll(children);
		}
		return result;
	}

	protected DestItem[] getMailDestinations()
	{
		String key = "Microsoft Exchange Mail (MAPI)";
		// The array is cached per type, so the mailbox lookup below runs at most once per dialog.
		Object obj = destCache.get(key);
		if (obj != null && obj instanceof DestItem[])
		{
			return (DestItem[]) obj;
		}

		MAPINodes nodes = null;
		try
		{
			MAPIExMessageBackupManager mapiManager = UiContext.getMapiBackupManager();
			if (mapiManager != null)
			{
				// Walks from the root to the server nodes' children, then to the children of
				// private-store nodes among those; the loop below keeps only user nodes.
				nodes = mapiManager.list("");
				nodes = filterMAPINodes(mapiManager, nodes, "SERVER_TYPE");
				nodes = filterMAPINodes(mapiManager, nodes, "PRIVATE_STORE_TYPE");
			}
		}
		catch (Throwable t)
		{

		}

		DestItem[] items = null;
		if (nodes != null && !nodes.isEmpty())
		{
			ArrayList itemList = new ArrayList();
			for (Object e : nodes)
			{
				if (!(e instanceof MAPINodes$MAPINode))
					continue;

				MAPINodes$MAPINode node = (MAPINodes$MAPINode) e;
				if (!"USER_TYPE".equals(node.getType()))
					continue;

				String path = node.getPath();
				if (path != null && !"".equals(path.trim()))
				{
					String displayName = MAPINodes.getDisplayPath(path);
					DestItem item = new DestItem(path, displayName);
					itemList.add(item);
				}
			}

			int size = itemList.size();
			if (size > 0)
			{
				items = (DestItem[]) itemList.toArray(new DestItem[size]);
			}
		}

		// The placeholder's value is the sentinel that getAlternateDestPath rejects. Real items
		// are sorted, which requires DestItem to be Comparable.
		if (items == null)
		{
			items = new DestItem[1];
			items[0] = new DestItem("NO_ALTERNATE_DEST_FOUND", "No user found");
		}
		else
			Arrays.sort(items);

		// Cached even when it is only the placeholder, so a failed lookup is not retried for this
		// dialog.
		destCache.put(key, items);
		return items;
	}

	protected DestItem[] getLocalDriveDestinations()
	{
		String key = "Microsoft Windows System Backup";
		Object obj = destCache.get(key);
		if (obj != null && obj instanceof DestItem[])
		{
			return (DestItem[]) obj;
		}

		// One DestItem per local drive from the explorer's start files, unsorted. It uses the same
		// placeholder and caching as the mail destinations.
		File[] drives = FileUtil.getLocalDrives(JFileTreeExplorer.getStartFiles());
		ArrayList list = new ArrayList();
		if (drives != null && drives.length > 0)
		{
			for (int i = 0; i < drives.length; i++)
			{
				list.add(new DestItem(drives[i].getPath(), FileUtil.getDisplayName(drives[i])));
			}
		}

		DestItem[] items = null;

		int size = list.size();
		if (size > 0)
		{
			items = (DestItem[]) list.toArray(new DestItem[size]);
		}
		else
		{
			items = new DestItem[1];
			items[0] = new DestItem("NO_ALTERNATE_DEST_FOUND", "No local disk drive found");
		}

		destCache.put(key, items);
		return items;
	}

	protected void updateDestOptions(String backupSetType, String subType)
	{
		final int BOTH_DESTS = 0;
		final int ORIGINAL_DEST_ONLY = 1;
		final int ALTERNATE_DEST_ONLY = 2;
		// The mode comes from the set type: file, VSS server and the virtualization types offer
		// both locations; mail types use a mailbox combo box; the system-backup type (and system
		// state when that flag is set) forces the alternate location with a drive combo box; a
		// list of database and server types forces it with a free path. Any other type keeps both.
		int destMode = BOTH_DESTS;

		// The reset comes first, so a forced alternate choice from the previous set does not carry
		// over. Through the button group, it also fires the alternate radio's DESELECTED event if
		// that radio was selected.
		jOriginalDestRadioButton.setSelected(true);

		if (!allowDestDir)
		{
			// no need to update
			return;
		}

		boolean useCombo = false;
		DestItem[] items = null;

		if ("FILE".equals(backupSetType) || ("Microsoft Exchange Server".equals(backupSetType) && ExchangeBackupTypes.isVssType(subType))
				|| "Microsoft Windows Virtualization".equals(backupSetType) || "VMware Virtualization".equals(backupSetType))
		{
			// both the original and an alternate location are offered
		}
		else if ("Microsoft Exchange Mail".equals(backupSetType) || "Microsoft Exchange Mail (MAPI)".equals(backupSetType))
		{
			useCombo = true;
			items = getMailDestinations();
		}
		else if ("Microsoft Windows System Backup".equals(backupSetType)
				|| ("System State".equals(backupSetType) && AppFlags.systemStateAsWinBackup))
		{
			destMode = ALTERNATE_DEST_ONLY;
			useCombo = true;
			items = getLocalDriveDestinations();
		}
		else if ("Lotus Domino".equals(backupSetType) || "Lotus Notes".equals(backupSetType)
				|| "Microsoft Exchange Server".equals(backupSetType) || "Microsoft SQL Server".equals(backupSetType)
				|| "MySQL".equals(backupSetType) || "Oracle Database Server".equals(backupSetType)
				|| "System State".equals(backupSetType) || "ShadowProtect Bare Metal".equals(backupSetType))
		{
			destMode = ALTERNATE_DEST_ONLY;
		}

		// Each side is shown only if it is allowed and the mode does not exclude it. For a
		// database type with both allowed, orig is false and alt is true, so only the alternate
		// panel shows, and it is selected.
		boolean origDestEnabled = allowOriginalDest && destMode != ALTERNATE_DEST_ONLY;
		boolean altDestEnabled = allowAlternateDest && destMode != ORIGINAL_DEST_ONLY;

		if (!origDestEnabled && !altDestEnabled)
		{
			jDestDirPanel.setVisible(false);
		}
		else
		{
			jDestDirPanel.setVisible(true);
			jOriginalDestRadioButton.setVisible(origDestEnabled);
			if (origDestEnabled)
			{
				// With only one choice the radio circle is hidden, leaving just the label.
				jOriginalDestRadioButton.setRadioButtonVisible(altDestEnabled);
			}

			jAlternateDestPanel.setVisible(altDestEnabled);
			if (altDestEnabled)
			{
				if (!origDestEnabled)
				{
					// This fires onDestModeChanged, which enables the inputs and switches the
					// restorer to alternate paths.
					jAlternateDestRadioButton.setSelected(true);
				}
				// The alternate radio is shown only when there is an original choice to switch
				// from.
				jAlternateDestRadioButton.setVisible(origDestEnabled);

				jAlternateDestItem.setVisible(!useCombo);

				jAlternateDestComboBox.setVisible(useCombo);
				if (useCombo)
				{
					// A new model is built each time from the cached array.
					jAlternateDestComboBox.setModel(new DefaultComboBoxModel(items));
				}
			}
		}
	}

	protected void showRestoreSrcStep()
	{
		BackupSet backupSet = getSelectedBSet();
		// With no selection, the step behaves as for a FILE set with an empty subtype.
		String backupSetType = (backupSet != null ? backupSet.getType() : "FILE");
		String subType = (backupSet != null ? backupSet.getSubType() : "");

		jRestoreSrcPanel.removeAll();

		if (restorer != null)
		{
			BackupPathCollector collector = restorer.getCollector();
			// A kept restorer is dropped if it belongs to another set or nothing is selected.
			// Returning to the same set keeps its tree and selections.
			if (collector == null || backupSet == null || !collector.getBackupSetId().equals(backupSet.getId()))
				restorer = null;
		}

		if (restorer == null)
		{
			// The restorer class is picked by exact type string; any type not matched uses the
			// plain file restorer.
			if ("ShadowProtect Bare Metal".equals(backupSetType))
			{
				restorer = new JShadowProtectRestorer();
			}
			else if ("Microsoft Windows System Backup".equals(backupSetType))
			{
				restorer = new JWinServer2008Restorer();
			}
			else if ("Microsoft Exchange Server".equals(backupSetType) && ExchangeBackupTypes.isVssType(subType))
			{
				restorer = new JMSExchangeVSSRestorer();
			}
			else if ("Microsoft Windows Virtualization".equals(backupSetType))
			{
				restorer = new JMSVMRestorer();
			}
			else if ("VMware Virtualization".equals(backupSetType))
			{
				restorer = new JVMwareRestorer();
			}
			else if ("Microsoft Exchange Mail (MAPI)".equals(backupSetType))
			{
				BackupContext context = AppContext.getContext();
				try
				{
					// The manager is fetched once and reused. Without a context or in applet mode,
					// the restorer receives null.
					if (context == null || context.isApplet() || mailBackupManager != null)
					{
						// no context, applet mode, or manager created already
					}
					else
						mailBackupManager = UiContext.getMapiBackupManager();
				}
				catch (MSExMessageExpt.ExchangeFailLoadNativeDll nle)
				{
					// On a native library failure, the wizard returns to the set list instead of
					// opening the second step, and restorer stays null.
					Alerts.showNativeLibraryError();
					showBSetStep();
					return;
				}
				catch (MSExMessageExpt$UnableToLoadLibrary un)
				{
					Alerts.showNativeLibraryError();
					showBSetStep();
					return;
				}
				catch (Throwable t)
				{
					Alerts.showError(this, t.getMessage());
					showBSetStep();
					return;
				}

				restorer = new JMSExchangeMailRestorer(mailBackupManager, this);
			}
			else
			{
				restorer = new JFileRestorer();
			}

			// A new restorer starts in the current destination mode and reports item changes
			// through RestorerItemListener.
			restorer.setBackupSet(backupSet);
			restorer.setUseOriginalPath(!jAlternateDestRadioButton.isSelected());
			restorer.addRestoreListener(new RestorerItemListener(this));
		}

		jRestoreSrcPanel.add(restorer, BorderLayout.CENTER);
		jRestoreSrcPanel.add(jSettingsPanel, BorderLayout.SOUTH);

		// Runs after the restorer is set, so a forced alternate choice here reaches the new
		// restorer through the mode listener.
		updateDestOptions(backupSetType, subType);

		// Permission options apply only to FILE sets, and not when the flag hides file restore
		// options.
		jPermissionPanel.setVisible(!AppFlags.hideFileRestoreOptions && "FILE".equals(backupSetType));

		showCenterPanel(jRestoreSrcPanel);

		setupRestoreStepButtons(backupSetType);

		currentStep = 2;
	}

	protected void setupRestoreStepButtons(String backupSetType)
	{
		// Search is hidden for the two mail types. Advanced shows only for FILE sets when file
		// restore options are not hidden.
		setSearchVisible("Microsoft Exchange Mail".equals(backupSetType) || "Microsoft Exchange Mail (MAPI)".equals(backupSetType) ? false : true);
		jPreviousButton.setVisible(true);
		jNextButton.setVisible(false);
		setStartVisible(true);
		setDeleteVisible(false);
		jAdvancedButton.setVisible(!AppFlags.hideFileRestoreOptions && "FILE".equals(backupSetType));

		setNavButtonsEnabled(true);
	}

	protected void setNavButtonsEnabled(boolean isEnabled)
	{
		// Changes enablement only; hidden buttons stay hidden. It also covers the inherited Cancel
		// button.
		jSearchButton.setEnabled(isEnabled);
		jPreviousButton.setEnabled(isEnabled);
		jNextButton.setEnabled(isEnabled);
		jStartButton.setEnabled(isEnabled);
		jCancelButton.setEnabled(isEnabled);
		jDeleteButton.setEnabled(isEnabled);
		jAdvancedButton.setEnabled(isEnabled);
	}

	protected void setDeleteVisible(boolean isVisible)
	{
		// Each button appears only when the step wants it and its permission flag allows it.
		jDeleteButton.setVisible(isVisible && allowDelete);
	}

	protected void setSearchVisible(boolean isVisible)
	{
		jSearchButton.setVisible(isVisible && allowSearch);
	}

	protected void setStartVisible(boolean isVisible)
	{
		jStartButton.setVisible(isVisible && allowStart);
	}

	public void setVisible(boolean flag)
	{
		// Showing the dialog always restarts at the set list, built before super.setVisible
		// displays it.
		if (flag)
			goBack();
		super.setVisible(flag);
	}

	private void updateStartEnabled()
	{
		// Start is disabled only in alternate mode with an empty path. A sentinel selection throws
		// and leaves Start enabled, so startRestore reports the error.
		boolean startEnabled = true;
		try
		{
			if (jAlternateDestRadioButton.isSelected() && "".equals(getAlternateDestPath()))
				startEnabled = false;
		}
		catch (Exception e)
		{
			startEnabled = true;
		}
		jStartButton.setEnabled(startEnabled);
	}

	protected void showAdvancedOptions()
	{
		// Passes the current restorer, which is null before the second step.
		advancedOptionsDialog.showDialog(getRestorer());
	}

	protected RestoreOptions getRestoreOptions()
	{
		// The alternate-mode flag is passed so the returned options can depend on it.
		return advancedOptionsDialog.getOptions(jAlternateDestRadioButton.isSelected());
	}

	// entry points for the listener classes of this package
	static void handleDestModeChanged(JRestoreWizardDialog dialog, ItemEvent evt)
	{
		// Forwards unchanged; onDestModeChanged ignores a null event.
		dialog.onDestModeChanged(evt);
	}

	static void handleDocumentChanged(JRestoreWizardDialog dialog, DocumentEvent evt)
	{
		// The event itself is not used; every document change only rechecks Start.
		dialog.onDocumentChanged(evt);
	}

	static void handlePermissionChanged(JRestoreWizardDialog dialog, ItemEvent evt)
	{
		// onPermissionChanged reads the event without a null check, so evt must not be null.
		dialog.onPermissionChanged(evt);
	}

}
