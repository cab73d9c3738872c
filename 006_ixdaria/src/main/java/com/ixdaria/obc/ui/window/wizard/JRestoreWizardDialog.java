/*
 * Runs a two-step restore wizard: step 1 lists backup sets taken from BackupSetStore, and step 2
 * embeds a restorer panel chosen by the selected set's backup type, together with destination and
 * permission settings. The Previous and Next buttons call goBack and goForward, which swap the
 * content panel and keep currentStep at 1 or 2. The access checks in updateVisibility run once
 * during construction and decide which destination choices and buttons later pages may show. Start
 * gathers the restorer's configuration, the chosen destination and the advanced options and passes
 * them to the progress dialog. Showing the dialog always resets it to step 1.
 */
package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.afc.ui.JIxdariaCheckBox;
import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaList;
import com.ixdaria.afc.ui.JIxdariaRadioButtonPanel;
import com.ixdaria.afc.ui.JIxdariaScrollPane;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.backup.AppConfig;
import com.ixdaria.backup.BackupSet;
import com.ixdaria.backup.BackupSetConfig;
import com.ixdaria.backup.BackupSetEntry;
import com.ixdaria.backup.BackupSetIndexException;
import com.ixdaria.backup.BackupSetVersion;
import com.ixdaria.backup.ExchangeDatabaseRestore;
import com.ixdaria.backup.ExecutionContext;
import com.ixdaria.backup.FileFilter;
import com.ixdaria.backup.ListItem;
import com.ixdaria.backup.OpenIndexException;
import com.ixdaria.backup.RestoreListCmd;
import com.ixdaria.backup.SectionBorder;
import com.ixdaria.obc.core.AppContext;
import com.ixdaria.obc.ui.BackupSetStore;
import com.ixdaria.obc.ui.ComponentAccessHelper;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.UiSession;
import com.ixdaria.obc.ui.UiStrings;
import com.ixdaria.obc.ui.component.JFilePathItem;
import com.ixdaria.obc.ui.component.JTextIconButton;
import com.ixdaria.obc.ui.component.panel.explorer.JFileRestorer;
import com.ixdaria.obc.ui.component.panel.explorer.JMSExchangeMailRestorer;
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
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;

public class JRestoreWizardDialog extends JBasicCtrlDialog
{
	/**
	 * Icons are loaded from the classpath when the class loads; the advanced button reuses the
	 * right arrow image of the Next button.
	 */
	private static final Icon destDirTitleIcon = new ImageIcon(JRestoreWizardDialog.class.getResource("/images/subtitle_destdir.png")) ;
	private static final Icon previousButtonIcon = new ImageIcon(JRestoreWizardDialog.class.getResource("/images/ico-b_leftarrow.png")) ;
	private static final Icon nextButtonIcon = new ImageIcon(JRestoreWizardDialog.class.getResource("/images/ico-b_rightarrow.png")) ;
	private static final Icon playButtonIcon = new ImageIcon(JRestoreWizardDialog.class.getResource("/images/ico-b_play.png")) ;
	private static final Icon searchButtonIcon = new ImageIcon(JRestoreWizardDialog.class.getResource("/images/ico-b_search.png")) ;
	private static final Icon deleteButtonIcon = new ImageIcon(JRestoreWizardDialog.class.getResource("/images/ico-b_remove.png")) ;
	private static final Icon advancedButtonIcon = new ImageIcon(JRestoreWizardDialog.class.getResource("/images/ico-b_rightarrow.png")) ;
	
	/**
	 * Text of the placeholder row added to the backup set list when no set is available; that
	 * row's ListItem value is null, which showBSetPage checks to disable Next and Delete.
	 */
	protected String noBSetMessage = Messages.messages.getMessage("NO_EXISTING_BACKUP_SET");
	/**
	 * 1 while the backup set page is shown and 2 while the restore page is shown; the buttons pass
	 * it to goForward and goBack, which act only on those values.
	 */
	protected int currentStep = 1;
	/**
	 * Panel of the current restore page, null until the first restore page is built;
	 * showRestorePage keeps it between visits and replaces it only when its configuration belongs
	 * to another backup set.
	 */
	protected JFileRestorer restorer = null;
	
	/**
	 * Guards refreshBSetList so the list is rebuilt only once; deleteBSet clears it to force a
	 * reload after a deletion.
	 */
	protected boolean bSetsLoaded = false;
	/**
	 * Sets returned by RestoreListCmd.listBackupSets, or null when there is no app context or
	 * listing failed; isNewBSetName matches session ids against it, so with null every set counts
	 * as new.
	 */
	protected ArrayList existingBSets;
	/**
	 * Created with this dialog as owner; updateAdvancedOptions and getAdvancedOptions both pass
	 * the current destination choice to it.
	 */
	protected JRestoreOptionsDialog advancedOptionsDialog = new JRestoreOptionsDialog(this) ;
	
	/**
	 * This flag and the visibility flags below hold access results from updateVisibility; the page
	 * setters combine them with what each page wants, so a button stays hidden whenever access is
	 * denied.
	 */
	protected boolean deleteAllowed = false;
	
	protected boolean destDirVisible = false;
	protected boolean originalDestAllowed = false;
	protected boolean alternateDestAllowed = false;
	protected boolean permissionVisible = false;
	
	protected boolean searchVisible = false;
	protected boolean startVisible = false;
	
	JPanel jBSetPanel = new JPanel();
	BorderLayout jBSetBorderLayout = new BorderLayout(0, 4);
	JIxdariaLabel jSelectBSetMsgLabel = new JIxdariaLabel(Messages.messages.getMessage("PLEASE_SELECT_BACKUP_SET"));
	JIxdariaScrollPane jBSetScrollPane = new JIxdariaScrollPane();
	JIxdariaList jBSetList = new JIxdariaList();
	
	/**
	 * Backs jBSetList even though it is a combo box model; it holds ListItem entries wrapping
	 * BackupSet objects, or the single placeholder item.
	 */
	DefaultComboBoxModel bSetListModel =  new DefaultComboBoxModel();

	JPanel jRestoreSrcPanel = new JPanel();
	BorderLayout jRestoreSrcBorderLayout = new BorderLayout();

	JPanel jSettingsPanel = new JPanel();
	BorderLayout jSettingsBorderLayout = new BorderLayout(0, 4);
	SectionBorder jSettingsBorder = new SectionBorder();

	JDefaultTitledLineBorderPanel jDestDirPanel = new JDefaultTitledLineBorderPanel(Messages.messages.getMessage("RESTORE_FILES_TO"), destDirTitleIcon);
	BorderLayout jDestDirBorderLayout = new BorderLayout();
	JPanel jDestDirCPanel = new JPanel();
	JIxdariaRadioButtonPanel jOriginalDestRadioButton = new JIxdariaRadioButtonPanel(Messages.messages.getMessage("ORIGINAL_LOCATION"));
	JPanel jAlternateDestPanel = new JPanel();
	BorderLayout jAlternateDestBorderLayout = new BorderLayout(8, 0);
	JIxdariaRadioButtonPanel jAlternateDestRadioButton = new JIxdariaRadioButtonPanel(Messages.messages.getMessage("ALTERNATE_LOCATION") + " :");
	JPanel jAlternateDestInputPanel = new JPanel();
	BorderLayout jAlternateDestInputLayout = new BorderLayout();
	JFilePathItem jAlternateDestItem = new JFilePathItem(Messages.messages.getMessage("SELECT_RESTORE_DESTINATION"));
	/**
	 * Alternative to the path item; getAlternateDestPath reads it whenever it is visible, and its
	 * selected item yields a path only when it is a BackupSetVersion.
	 */
	JIxdariaComboBox jAlternateDestComboBox = new JIxdariaComboBox(JWinServer2008Restorer.listSelectedFiles());
	
	JPanel jPermissionPanel = new JPanel();
	FlowLayout jPermissionFlowLayout = new FlowLayout(FlowLayout.RIGHT, 0, 0);
	JIxdariaCheckBox jPermissionCheckBox = new JIxdariaCheckBox(Messages.messages.getMessage("RESTORE_FILE_PERMISSIONS"));

	/**
	 * Makes the two destination radio buttons mutually exclusive, so selecting one deselects the
	 * other.
	 */
	ButtonGroup destDirButtonGroup = new ButtonGroup();

	JPanel jLeftButtonPanel = new JPanel();
	FlowLayout leftButtonFlowLayout = new FlowLayout(FlowLayout.RIGHT, 4, 0);

	
	/**
	 * Each button forwards its click to a wizard method; Previous and Next pass currentStep, which
	 * is read at click time.
	 */
	protected JTextIconButton jSearchButton = new JTextIconButton(Messages.messages.getMessage("SEARCH"), searchButtonIcon) {
		public void onClick(MouseEvent paramMouseEvent) {
			searchFiles();
		}
	};
	
	protected JTextIconButton jDeleteButton = new JTextIconButton(Messages.messages.getMessage("DELETE"), deleteButtonIcon) {
		public void onClick(MouseEvent paramMouseEvent) {
			deleteBSet();
		}
	};
	
	protected JTextIconButton jPreviousButton = new JTextIconButton(previousButtonIcon, Messages.messages.getMessage("PREVIOUS")) {
		public void onClick(MouseEvent paramMouseEvent) {
			goBack(currentStep);
		}
	};
	
	protected JTextIconButton jNextButton = new JTextIconButton(Messages.messages.getMessage("NEXT"), nextButtonIcon) {
		public void onClick(MouseEvent paramMouseEvent) {
			goForward(currentStep);
		}
	};
	
	protected JTextIconButton jStartButton = new JTextIconButton(Messages.messages.getMessage("START_RESTORE"), playButtonIcon) {
		public void onClick(MouseEvent paramMouseEvent) {
			startRestore();
		}
	};

	BorderLayout destDirCBorderLayout = new BorderLayout();
	
	protected JTextIconButton jAdvancedButton = new JTextIconButton(Messages.messages.getMessage("ADVANCED"), advancedButtonIcon) {
		public void onClick(MouseEvent paramMouseEvent) {
			updateAdvancedOptions();
		}
	};
	
	/**
	 * Every constructor runs init after the superclass, so the field components already exist when
	 * layout, dialog settings and listeners are applied.
	 */
	public JRestoreWizardDialog() {
		super();
		init();
	}

	public JRestoreWizardDialog(Frame paramFrame) {
		super(paramFrame);
		init();
	}

	public JRestoreWizardDialog(Dialog paramDialog) {
		super(paramDialog);
		init();
	}
	
	/**
	 * configureDialog places the left button panel that buildLayout fills, and listeners are
	 * attached last, so the initial radio selection in buildLayout triggers no handler. Exceptions
	 * are only printed, which can leave the dialog partly built.
	 */
	private void init() {
		try {
			buildLayout();
			configureDialog();
			
			addListeners();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds both page panels once: the backup set page holds a message label above a scrolling
	 * single-selection list, and the restore page's settings panel holds the destination section
	 * above the permission check box.
	 */
	private void buildLayout() {
		setResizable(true);
		setTitle(Messages.messages.getMessage("RESTORE"));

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
		
		// Original location is the default, so the alternate path inputs start disabled to match
		// it.
		jOriginalDestRadioButton.setSelected(true);
		setAlternateDestEnabled(false);

		jPermissionFlowLayout.setHgap(16);
		
		jBSetPanel.add(jBSetScrollPane, BorderLayout.CENTER);
		jBSetScrollPane.getViewport().add(jBSetList);
		jBSetPanel.add(jSelectBSetMsgLabel, BorderLayout.NORTH);

		jRestoreSrcPanel.add(jSettingsPanel, BorderLayout.SOUTH);

		jSettingsPanel.add(jDestDirPanel, BorderLayout.CENTER);
		jSettingsPanel.add(jPermissionPanel, BorderLayout.SOUTH);

		jPermissionPanel.add(jPermissionCheckBox);
		
		jAlternateDestPanel.add(jAlternateDestInputPanel, BorderLayout.CENTER);
		jAlternateDestInputPanel.add(jAlternateDestItem, BorderLayout.CENTER);
		jAlternateDestInputPanel.add(jAlternateDestComboBox, BorderLayout.SOUTH);
		jAlternateDestPanel.add(jAlternateDestRadioButton, BorderLayout.WEST);
		
		destDirButtonGroup.add(jOriginalDestRadioButton.getRadioButton());
		destDirButtonGroup.add(jAlternateDestRadioButton.getRadioButton());

		jDestDirCPanel.add(jAlternateDestPanel, BorderLayout.SOUTH);
		jDestDirCPanel.add(jOriginalDestRadioButton, BorderLayout.NORTH);
		jDestDirPanel.add(jDestDirCPanel, BorderLayout.NORTH);

		jLeftButtonPanel.setOpaque(false);
		// Negative side insets pull the left buttons outward by 4 pixels, offsetting the flow
		// layout's 4-pixel horizontal gap.
		jLeftButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
		jLeftButtonPanel.setLayout(leftButtonFlowLayout);
		jLeftButtonPanel.add(jSearchButton);
		jLeftButtonPanel.add(jDeleteButton);
		jLeftButtonPanel.add(jAdvancedButton);
	}
	
	private void configureDialog() {
		minimumSize = new Dimension(700, 500);
		
		// The alternate destination defaults to the user's home directory, but only when that
		// directory exists.
		String homePath = System.getProperty("user.home");
		if(new File(homePath).exists()) {
			jAlternateDestItem.setPath(homePath);
		}

		getButtonBarPanel().add(jLeftButtonPanel, BorderLayout.WEST);
		
		JPanel rightButtonPanel = getButtonPanel();
		// The base panel's buttons are removed so Previous, Next, Start and Cancel appear in that
		// order; each page then sets which of them are visible.
		rightButtonPanel.removeAll();
		rightButtonPanel.add(jPreviousButton);
		rightButtonPanel.add(jNextButton);
		rightButtonPanel.add(jStartButton);
		rightButtonPanel.add(jCancelButton);
		
		AppContext appCtx = UiSession.getAppContext();
		if(appCtx == null || appCtx.isApplet()) {
			// Disable permission restore when there is no app context or when running as an applet
			jPermissionCheckBox.setEnabled(false);
		}

		jDeleteButton.setToolTipText(Messages.messages.getMessage("DELETE_ALL_FILES_IN_BSET"));
		jBSetList.setCellRenderer(new RestoreSetListCellRenderer());
		jAdvancedButton.setToolTipText(Messages.messages.getMessage("ADVANCED_RESTORE_OPTIONS"));
		
		// The access checks run once here; later pages only read the resulting flags.
		updateVisibility();
	}
	
	/**
	 * Each flag comes from ComponentAccessHelper with a code built from the mode prefix. Example:
	 * in OBM mode the destination section is checked with OBM-RD-10006; if that passes but both
	 * OBM-RD-10007 and OBM-RD-10008 fail, the section is hidden and destDirVisible is reset to
	 * false.
	 */
	protected void updateVisibility() {
		boolean isOBM = UiSession.isOBM();

		AppContext appCtx = UiSession.getAppContext();
		// Without an app context deleting is allowed; otherwise the context decides.
		deleteAllowed = (appCtx == null || appCtx.canDeleteBackupSet());
		destDirVisible = ComponentAccessHelper.isEnabled(getErrorCode10006(isOBM));
		jDestDirPanel.setVisible(destDirVisible);
		if(destDirVisible) {
			originalDestAllowed = ComponentAccessHelper.isEnabled(getErrorCode10007(isOBM));
			alternateDestAllowed = ComponentAccessHelper.isEnabled(getErrorCode10008(isOBM));
			
			// A destination section with no permitted location would be empty, so it is hidden
			// entirely.
			if(!originalDestAllowed && !alternateDestAllowed) {
				destDirVisible = false;
				jDestDirPanel.setVisible(false);
			}
		}
		
		permissionVisible = ComponentAccessHelper.isEnabled(getErrorCode10010(isOBM));
		jPermissionCheckBox.setVisible(permissionVisible);
		
		searchVisible = ComponentAccessHelper.isEnabled(getErrorCode10003(isOBM));
		startVisible = ComponentAccessHelper.isEnabled(getErrorCode10011(isOBM));
	}
	
	/**
	 * All six codes follow one pattern: OBM or ACB by mode, then -RD- and a number, for example
	 * ACB-RD-10006 when isOBM is false.
	 */
	protected String getErrorCode10006(boolean isOBM) {
		return (isOBM ? "OBM" : "ACB") + "-RD-10006"; // Destination Directory
	}
	
	protected String getErrorCode10007(boolean isOBM) {
		return (isOBM ? "OBM" : "ACB") + "-RD-10007"; // Destination Directory - Original Location
	}
	
	protected String getErrorCode10008(boolean isOBM) {
		return (isOBM ? "OBM" : "ACB") + "-RD-10008"; // Destination Directory - Alternate Location
	}
	
	protected String getErrorCode10010(boolean isOBM) {
		return (isOBM ? "OBM" : "ACB") + "-RD-10010"; // Restore File Permissions
	}
	
	protected String getErrorCode10003(boolean isOBM) {
		return (isOBM ? "OBM" : "ACB") + "-RD-10003"; // Search Files
	}
	
	protected String getErrorCode10011(boolean isOBM) {
		return (isOBM ? "OBM" : "ACB") + "-RD-10011"; // Start Restore
	}
	
	private void addListeners() {
		// Only the alternate radio button gets an item listener; because the two buttons share a
		// group, its SELECTED and DESELECTED events cover both choices.
		jAlternateDestRadioButton.addItemListener(new RestoreItemListener(this));
		jAlternateDestItem.addDocumentListener(new RestoreDocumentListener(this));
		jBSetList.addListSelectionListener(new RestoreSelectionListener(this));
	}
	
	private void setAlternateDestEnabled(boolean enabled) {
		jAlternateDestItem.setEnabled(enabled);
		jAlternateDestComboBox.setEnabled(enabled);
	}

	private void onTextChanged(DocumentEvent paramDocumentEvent) {
		// Any edit of the alternate path re-evaluates whether Next may be enabled.
		updateNextButton();
	}
	
	/**
	 * SELECTED on the alternate button means the alternate location: its inputs are enabled and
	 * the restorer is told not to restore in place; DESELECTED reverses both. A null event is
	 * ignored.
	 */
	private void onDestModeChanged(ItemEvent itemEvent) {
		if(itemEvent == null) {
			return;
		}

		boolean isAlternativeMode = false;
		if(itemEvent.getStateChange() == ItemEvent.SELECTED) {
			isAlternativeMode = true;
		}
		
		setAlternateDestEnabled(isAlternativeMode);
		updateNextButton();
		setRestorerEnabled(!isAlternativeMode);
	}
	
	/**
	 * Has no effect before the first restore page creates a restorer; showRestorePage sets the
	 * same flag on each restorer it creates.
	 */
	protected void setRestorerEnabled(boolean isEnabled) {
		if(restorer != null) {
			restorer.setRestoreToOriginalLocation(isEnabled);
		}
	}
	
	protected void showStartPage() {
		// Passing 2 makes goBack take its only branch, so the backup set page is shown whatever
		// the current step is.
		goBack(2);
	}
	
	/**
	 * Buttons are disabled first to block repeated clicks, and showRestorePage re-enables them
	 * through updateRestoreButtons; synchronized serializes calls on this dialog.
	 */
	protected synchronized void goForward(int currentStep) {
		setButtonsEnabled(false);
		if(currentStep == 1) {
			showRestorePage();
		}
	}
	
	/**
	 * Mirror of goForward: showBSetPage re-enables the buttons after switching.
	 */
	protected synchronized void goBack(int currentStep) {
		setButtonsEnabled(false);
		if(currentStep == 2) {
			showBSetPage();
		}
	}
	
	/**
	 * The selected and excluded lists are copied before the search dialog opens and compared after
	 * setVisible returns; the restorer refreshes and repaints only when either list differs.
	 * Without a restorer or configuration nothing happens.
	 */
	protected void searchFiles() {
		BackupSetConfig restoreConfig = null;
		if(restorer != null) {
			restoreConfig = restorer.getRestoreConfig();
		}
		
		if(restoreConfig == null) {
			return;
		}
		
		ArrayList selectedFiles = (ArrayList)restoreConfig.getSelectedFiles().clone();
		ArrayList excludedFiles = (ArrayList)restoreConfig.getExcludedFiles().clone();
		JRestoreSearchDialog searchDialog = new JRestoreSearchDialog(this, restoreConfig, "");
		searchDialog.setVisible(true);
		
		if(!restoreConfig.getSelectedFiles().equals(selectedFiles)
				|| !restoreConfig.getExcludedFiles().equals(excludedFiles)) {
			restorer.refreshSelection();
			restorer.repaint();
		}
	}
	
	protected void deleteBSet() {
		int result = JBasicConfirmDialog.showConfirmDialog(this, Messages.messages.getMessage("CONFIRM_BSET_DEL_TITLE"), Messages.messages.getMessage("CONFIRM_BSET_DEL_FILES"));
		
		// Only a confirm result of 0 goes on to delete.
		if(result != 0) {
			return;
		}
		
		try {
			JRestoreDeleteBSetProgressDialog.showDialog(this, getSelectedBSet());
		}
		catch(Exception e) {
			// On failure the list is left as it is; on success bSetsLoaded is cleared so
			// showBSetPage reloads the list.
			e.printStackTrace();
			return;
		}
		
		bSetsLoaded = false;
		showBSetPage();
	}
	
	/**
	 * Returns a copy of the listed sets, or null when there is no app context or listing throws,
	 * in which case the exception message is shown; fetchBSets is the overridable source.
	 */
	protected ArrayList loadBSetList() {
		AppContext appCtx = UiSession.getAppContext();
		try {
			return (appCtx == null ? null : new ArrayList(fetchBSets(appCtx)));
		} catch(Exception e) {
			Dialogs.showError(this, e.getMessage());
			return null;
		}
	}
	
	protected Collection fetchBSets(AppContext appCtx) throws BackupSetIndexException, OpenIndexException, InterruptedException {
		return RestoreListCmd.listBackupSets(appCtx);
	}
	
	/**
	 * Rebuilds the list model at most once until bSetsLoaded is cleared. Rows come from
	 * BackupSetStore, skipping entries that are not BackupSet, while existingBSets is loaded
	 * separately and used only to mark rows as new. Example: a store with no sets yields one
	 * placeholder row with a null value.
	 */
	protected void refreshBSetList() {
		if(bSetsLoaded) {
			return;
		}
		
		bSetListModel.removeAllElements();
		existingBSets = loadBSetList();
		ArrayList bSetList = BackupSetStore.getBackupSets();

		if(bSetList != null && bSetList.size() > 0) {
			Iterator iter = bSetList.iterator();
			while(iter.hasNext()) {
				Object temp = iter.next();
				if(!(temp instanceof BackupSet))
					continue;

				BackupSet br = (BackupSet)temp;
				bSetListModel.addElement(new ListItem(br, br.getLabel()));
			}
		}
		
		if(bSetListModel.getSize() <= 0) {
			bSetListModel.addElement(new ListItem(null, noBSetMessage));
		}
		
		bSetsLoaded = true;
	}

	/**
	 * The combo box takes precedence whenever it is visible, and a selection that is not a
	 * BackupSetVersion yields an empty path; otherwise the path item's text is trimmed, so
	 * whitespace-only input counts as empty.
	 */
	protected String getAlternateDestPath() {
		String destPath = "";
		if(jAlternateDestComboBox.isVisible()) {
			Object selectedBSet = jAlternateDestComboBox.getSelectedItem();
			
			if(selectedBSet != null && selectedBSet instanceof BackupSetVersion) {
				destPath = ((BackupSetVersion)selectedBSet).getPath();
			}
		}
		else {
			destPath = jAlternateDestItem.getPath().trim();
		}
		
		return destPath;
	}

	/**
	 * Checks run in order and any failure returns without restoring: missing configuration, applet
	 * limits, empty selection, empty alternate path, then the overwrite confirmation. For the
	 * original location destPath stays empty and is passed that way to the progress dialog.
	 */
	protected void startRestore() {
		BackupSetConfig restoreConfig = null;
		FileFilter includeFilter = null;
		
		String destPath = "";
		
		if(restorer != null) {
			restoreConfig = restorer.getRestoreConfig();
			includeFilter = restorer.getFileFilter();
		}
		
		if(restoreConfig == null) {
			return;
		}

		AppContext appCtx = UiSession.getAppContext();
		// In an applet the MAPI mail type is refused outright, and on macOS the user must first
		// confirm a warning.
		if(appCtx != null && appCtx.isApplet()) {
			if("Microsoft Exchange Mail (MAPI)".equals(restoreConfig.getBackupType())) {
				Dialogs.showMessage(this, Messages.messages.getMessage("APPLET_CANNOT_RESTORE_MSEX_MAPIMAIL"));
				return;
			}
			else if(AppConfig.IS_MAC_OS) {
				int result = JBasicConfirmDialog.showConfirmDialog(this, Messages.messages.getMessage("WARNING"), 
						Messages.messages.getMessage("APPLET_WARN_RESTORE_MAC"));
				if(result != 0) {
					return;
				}
			}
		}

		if(restoreConfig.getSelectedFiles().isEmpty()) {
			Dialogs.showMessage(this, Messages.messages.getMessage("NO_FILES_SELECTED_RESTORE"));
			return;
		}
		
		if(jAlternateDestRadioButton.isSelected()) {
			destPath = getAlternateDestPath();
			if("".equals(destPath)) {
				Dialogs.showMessage(this, Messages.messages.getMessage("DESTINATION_DIRECTORY_CANNOT_BE_EMPTY"));
				return;
			}
		}
		else if("Microsoft Exchange Server".equals(restoreConfig.getBackupType()) && ExchangeDatabaseRestore.isVSS(restoreConfig.getBackupSetProperty())) {
			// we only need to show the confirm message if we are restoring to original location
			int result = JBasicConfirmDialog.showConfirmDialog(this, UiStrings.getConfirmTitle(), Messages.messages.getMessage("CONFIRM_OVERWRITE_EXCHANGE_DB_QUESTION"));
			if(result != 0) {
				return;
			}
		}
		
		// The check box state is written into the configuration even when the box is hidden or
		// disabled.
		restoreConfig.setRestorePermission(jPermissionCheckBox.isSelected());
		
		ExecutionContext context = getAdvancedOptions();
		// restorer is non-null here because restoreConfig was obtained from it.
		context.setSkipPrompt(restorer.isSkipPrompt());

		JRestoreProgressDialog.showDialog(this, restoreConfig, destPath, includeFilter, context);	
	}
	
	/**
	 * Swaps the content panel's single child, with a null key falling back to CENTER; nothing
	 * happens if the base dialog provides no content panel.
	 */
	protected void showPanel(JPanel panel, Object layoutKey) {
		JPanel rightPanel = getContentPanel();
		if(rightPanel == null) {
			return;
		}
		
		if(layoutKey == null) {
			layoutKey = BorderLayout.CENTER;
		}
		
		rightPanel.removeAll();
		rightPanel.add(panel, layoutKey);
		rightPanel.updateUI();
	}
	
	protected void showCenterPanel(JPanel centerPanel) {
		showPanel(centerPanel, BorderLayout.CENTER);
	}
	
	/**
	 * Resets the wizard to step 1: reloads the list if needed, shows Next and Delete only, then
	 * re-enables the buttons. The disable for a placeholder row comes after
	 * setButtonsEnabled(true), which would otherwise turn Next and Delete back on; with a real
	 * set, row 0 is selected.
	 */
	protected void showBSetPage() {
		refreshBSetList();
		showCenterPanel(jBSetPanel);

		jSearchButton.setVisible(false);
		jPreviousButton.setVisible(false);
		jNextButton.setVisible(true);
		setDeleteVisible(true);
		jAdvancedButton.setVisible(false);
		setStartVisible(false);
		currentStep = 1;
		setButtonsEnabled(true);
		
		boolean hasBSet = true;
		if(bSetListModel == null || bSetListModel.getSize() < 1) {
			hasBSet = false;
		}
		else {
			Object current = bSetListModel.getElementAt(0);
			if(!(current instanceof ListItem) || ((ListItem)current).getValue() == null) {
				hasBSet = false;
			}
		}
		
		if(!hasBSet) {
			jNextButton.setEnabled(false);
			jDeleteButton.setEnabled(false);
		}
		else {
			jBSetList.setSelectedIndex(0);
		}
	}
	
	/**
	 * Returns null when nothing is selected or when the selected row is the placeholder with a
	 * null value.
	 */
	protected BackupSet getSelectedBSet() {
		Object selectedBSet = jBSetList.getSelectedValue();
		
		if(!(selectedBSet instanceof ListItem)) {
			return null;
		}
		
		Object bSetObject = null;
		bSetObject = ((ListItem)selectedBSet).getValue();
		
		if(!(bSetObject instanceof BackupSet)) {
			return null;
		}
		
		return (BackupSet)bSetObject;
	}
	
	/**
	 * Uses the set's session id as its name; null when no set is selected.
	 */
	protected String getSelectedBSetName() {
		BackupSet bSet = getSelectedBSet();
		String bSetName = null;
		
		if(bSet != null) {
			bSetName = bSet.getSessionId();
		}
		
		return bSetName;
	}
	
	/**
	 * Maps the backup type to offered locations, then narrows them by the access flags. Example: a
	 * FILE set with both locations allowed shows both radio buttons and the path item; a mail type
	 * gives MODE_ALTERNATIVE, so only the alternate panel shows, with its radio button selected
	 * and hidden. Unlisted types keep MODE_BOTH.
	 */
	protected void updateDestOptions(String backupType, String backupSetProperty) {
		final int MODE_BOTH = 0;
		final int MODE_ALTERNATIVE = 1;
		final int MODE_ORIGINAL = 2;
		
		int mode = MODE_BOTH;
		boolean systemRestore = false;

		// The backup type decides which restore destinations are offered
		jOriginalDestRadioButton.setSelected(true);
		
		// The reset to the original location above runs even when the section is hidden, so each
		// visit starts with the original location selected.
		if(!destDirVisible) {
			return;
		}
		
		// original and alternate location
		if("FILE".equals(backupType) || ("Microsoft Exchange Server".equals(backupType) && ExchangeDatabaseRestore.isVSS(backupSetProperty))
				|| "Microsoft Windows Virtualization".equals(backupType)
				|| "VMware Virtualization".equals(backupType)) {
			mode = MODE_BOTH;
		}
		// alternate location only
		else if("Microsoft Exchange Mail".equals(backupType) ||"Microsoft Exchange Mail (MAPI)".equals(backupType)) {
			mode = MODE_ALTERNATIVE;
		}
		// original location only, system restore
		else if("Microsoft Windows System Backup".equals(backupType) || (AppConfig.SYSTEM_STATE_AS_WINDOWS_BACKUP && "System State".equals(backupType))) {
			mode = MODE_ORIGINAL;
			systemRestore = true;
		}
		// original location only
		else if("Lotus Domino".equals(backupType) || 
				"Lotus Notes".equals(backupType) || 
				"Microsoft Exchange Server".equals(backupType) || 
				"Microsoft SQL Server".equals(backupType) ||
				"MySQL".equals(backupType) ||
				"Oracle Database Server".equals(backupType) ||
				"System State".equals(backupType) || 
				"ShadowProtect Bare Metal".equals(backupType)) {
			mode = MODE_ORIGINAL;
		}

		boolean showOriginal, showAlternate;
		// A location is shown only if access allows it and the mode does not exclude it.
		showOriginal = originalDestAllowed && mode != MODE_ALTERNATIVE;
		showAlternate = alternateDestAllowed && mode != MODE_ORIGINAL;
		
		if(!showOriginal && !showAlternate) {
			jDestDirPanel.setVisible(false);
			return;
		}
		
		jOriginalDestRadioButton.setVisible(showOriginal);
		if(showOriginal) {
			// The original choice's radio button is hidden when there is no alternate to choose
			// between.
			jOriginalDestRadioButton.setRadioButtonVisible(showAlternate);
		}
		
		jAlternateDestPanel.setVisible(showAlternate);
		if(showAlternate) {
			if(!showOriginal) {
				// When the original location is not offered, the alternate button must be
				// selected, otherwise the restore would still target the original location.
				jAlternateDestRadioButton.setSelected(true);
			}
			
			jAlternateDestRadioButton.setVisible(showOriginal);
			jAlternateDestItem.setVisible(!systemRestore);
			jAlternateDestComboBox.setVisible(systemRestore);
			if(systemRestore && jAlternateDestComboBox.getItemCount() == 0) {
				jAlternateDestComboBox.setModel(new DefaultComboBoxModel(JWinServer2008Restorer.listSelectedFiles()));
			}
		}
	}
	
	/**
	 * The existing restorer is dropped when its configuration is missing, no set is selected, or
	 * its backup set id differs from the selected session id, so returning to the same set keeps
	 * the user's selections. Without a selection the page falls back to the FILE type and an empty
	 * property string.
	 */
	protected void showRestorePage() {
		BackupSet selectedBSet = getSelectedBSet();
		String backupType = selectedBSet != null ? selectedBSet.getBackupType() : "FILE";
		String backupSetProperty = selectedBSet != null ? selectedBSet.getNotes() : "";
		jRestoreSrcPanel.removeAll();
		
		if(restorer != null) {
			BackupSetConfig restoreConfig = restorer.getRestoreConfig();
			if(restoreConfig == null || selectedBSet == null || !restoreConfig.getBackupSetId().equals(selectedBSet.getSessionId())) {
				restorer = null;
			}
		}
		
		// The restorer class is chosen by backup type; types without a dedicated panel get the
		// generic file restorer.
		if(restorer == null) {
			if("Microsoft Exchange Mail (MAPI)".equals(backupType)) {
				restorer = new JMSExchangeMailRestorer();
			}
			else if("ShadowProtect Bare Metal".equals(backupType)) {
				restorer = new JShadowProtectRestorer();
			}		
			else if("Microsoft Windows System Backup".equals(backupType)) {
				restorer = new JWinServer2008Restorer();
			}
			else if("Microsoft Exchange Server".equals(backupType) && ExchangeDatabaseRestore.isVSS(backupSetProperty)) {
				restorer = new JMSExchangeVSSRestorer();
			}
			else if("Microsoft Windows Virtualization".equals(backupType)) {
				restorer = new JMSVMRestorer();
			}
			else if("VMware Virtualization".equals(backupType)) {
				restorer = new JVMwareRestorer();
			}
			else {
				restorer = new JFileRestorer();
			}
			
			restorer.setBackupSet(selectedBSet);
			restorer.setRestoreToOriginalLocation(!(jAlternateDestRadioButton.isSelected()));
			// Only a newly created restorer gets this listener, so a reused one is not registered
			// twice.
			restorer.addRestorePathListener(new RestorePathListener(this));
		}
		
		jRestoreSrcPanel.add(restorer, BorderLayout.CENTER);
		jRestoreSrcPanel.add(jSettingsPanel, BorderLayout.SOUTH);
		
		updateDestOptions(backupType, backupSetProperty);
		// The permission option appears only for FILE sets and only when NO_FILE_RESTORE_OPTIONS
		// is off.
		jPermissionPanel.setVisible(!AppConfig.NO_FILE_RESTORE_OPTIONS && "FILE".equals(backupType));
		
		showCenterPanel(jRestoreSrcPanel);
		updateRestoreButtons(backupType);
		// Set only after the page and its buttons are in place.
		currentStep = 2;
	}
	
	/**
	 * Search is hidden for the two mail types; Start, Search and Delete also honour the access
	 * flags through their setters.
	 */
	protected void updateRestoreButtons(String backupType) {
		boolean exchangeMode = "Microsoft Exchange Mail".equals(backupType) || "Microsoft Exchange Mail (MAPI)".equals(backupType);
		setSearchVisible(!exchangeMode);
		
		jPreviousButton.setVisible(true);
		jNextButton.setVisible(false);
		setStartVisible(true);
		
		setDeleteVisible(false);
		
		jAdvancedButton.setVisible(!AppConfig.NO_FILE_RESTORE_OPTIONS && "FILE".equals(backupType));
		
		setButtonsEnabled(true);
	}
	
	/**
	 * Sets all seven buttons together, Cancel included, so nothing can be clicked while pages
	 * switch.
	 */
	protected void setButtonsEnabled(boolean isEnabled) {
		jSearchButton.setEnabled(isEnabled);
		jPreviousButton.setEnabled(isEnabled); 
		jNextButton.setEnabled(isEnabled);
		jStartButton.setEnabled(isEnabled);
		jCancelButton.setEnabled(isEnabled);
		jDeleteButton.setEnabled(isEnabled);
		jAdvancedButton.setEnabled(isEnabled);
	}
	
	protected void setDeleteVisible(boolean isVisible) {
		jDeleteButton.setVisible(isVisible && deleteAllowed);
	}
	
	protected void setSearchVisible(boolean isVisible) {
		jSearchButton.setVisible(isVisible && searchVisible);
	}
	
	protected void setStartVisible(boolean isVisible) {
		jStartButton.setVisible(isVisible && startVisible);
	}
	
	public void setVisible(boolean b) {
		// Opening the dialog always resets it to the backup set page before it becomes visible.
		if(b) {
			showStartPage();
		}
		super.setVisible(b);
	}
	
	// === Update display methods ===
	private void updateNextButton() {
		// Next stays enabled unless the alternate location is chosen with an empty path.
		boolean isEnabled = true;
		
		if(jAlternateDestRadioButton.isSelected()) {
			String altDestPath = getAlternateDestPath();
			
			if("".equals(altDestPath)) {
				isEnabled = false;
			}
		}
		
		jNextButton.setEnabled(isEnabled);
	}
	
	/**
	 * Next and Delete are disabled for a set missing from existingBSets, as decided by
	 * isNewBSetName.
	 */
	protected void updateButtonsForSelection() {
		String selectedBSetName = getSelectedBSetName();
		boolean isNewBSet = isNewBSetName(selectedBSetName);

		jNextButton.setEnabled(!isNewBSet);
		jDeleteButton.setEnabled(!isNewBSet);
	}
	
	/**
	 * A null or blank name, or a null existingBSets, counts as new; otherwise the name is new only
	 * if no BackupSet in the list has that session id. Example: after a load error existingBSets
	 * is null, so every set is new.
	 */
	protected boolean isNewBSetName(String bSetName) {
		
		if(existingBSets == null || bSetName == null || "".equals(bSetName.trim())) {
			return true;
		}
		
		for(int i = 0; i < existingBSets.size(); i++) {
			Object temp = existingBSets.get(i);
			if(!(temp instanceof BackupSet)) {
				continue;
			}
			
			BackupSet br = (BackupSet)temp;
			if(br.getSessionId().equals(bSetName)) {
				return false;
			}			
		}
		
		return true;
	}
	
	protected void updateAdvancedOptions() {
		// Both options calls pass whether the alternate location is currently selected.
		advancedOptionsDialog.showOptions(jAlternateDestRadioButton.isSelected());
	}
	
	protected ExecutionContext getAdvancedOptions() {
		return advancedOptionsDialog.getOptions(jAlternateDestRadioButton.isSelected());
	}
	
	// Entry points for the listener classes of this package
	static void notifyDestModeChanged(JRestoreWizardDialog dialog, ItemEvent itemEvent) {
		// Package-level static forwarding keeps onDestModeChanged and onTextChanged private while
		// listeners in this package can still call them.
		dialog.onDestModeChanged(itemEvent);
	}
	
	static void notifyTextChanged(JRestoreWizardDialog dialog, DocumentEvent documentEvent) {
		dialog.onTextChanged(documentEvent);
	}
	
	/**
	 * Renders backup set rows, graying those whose session id is not in existingBSets and adding
	 * the empty-set tooltip; values that are not ListItem, and the placeholder row, keep the base
	 * rendering.
	 */
	public class RestoreSetListCellRenderer extends JIxdariaList.IxdariaListCellRenderer
	{
		protected RestoreSetListCellRenderer() {
			super();
		}
		
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		    // The base renderer runs first to set text and selection colors; set rows then always
		    // get an explicit foreground and tooltip, so state left by a previous row is not
		    // carried over.
		    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		    if(!(value instanceof ListItem)) {
		    	return this;
		    }
		    
		    Object temp = ((ListItem)value).getValue();
		    Object current = null;
		    String bSetName = null;
		    
		    if(temp instanceof BackupSet) {
		    	bSetName = ((BackupSet)temp).getSessionId();
		    }
		    else if(temp instanceof BackupSetEntry) {
		    	bSetName = ((BackupSetEntry)temp).getSessionId();
		    }
		    else {
		    	return this;
		    }
		    
		    if(JRestoreWizardDialog.this.isNewBSetName(bSetName)) {
			    setForeground(Color.GRAY);
			    setToolTipText(Messages.messages.getMessage("BACKUP_SET_EMPTY"));
			}
		    else {
			    setForeground(Color.BLACK);
			    setToolTipText(null);
		    }
		    
		    return this;  
		}
	}
}
