/*
 * Runs a two-step Swing wizard for restoring from a backup set. Step one lists the registered
 * backup sets. Step two shows a restorer panel chosen by the set's type, together with destination
 * and permission settings, and then opens the restore progress dialog. The Next, Previous and
 * Start buttons drive the flow: showSourceStep leads to showSourcePage, showBackupSetStep leads to
 * showBackupSetPage, and confirmRestore leads to startRestore. These share currentStep, the cached
 * restorer, the loaded backup set list, and feature flags computed once by updateAvailability.
 * Each call to setVisible(true) resets the wizard to the backup set page.
 */
package com.ixdaria.obc.ui.window.wizard;

import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.ui.JIxdariaCheckBox;
import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaList;
import com.ixdaria.afc.ui.JIxdariaRadioButtonPanel;
import com.ixdaria.afc.ui.JIxdariaScrollPane;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.encryptedio.BackupEvent;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.encryptedio.BackupSetEntry2;
import com.ixdaria.encryptedio.BackupSetListItem;
import com.ixdaria.encryptedio.BfsException;
import com.ixdaria.encryptedio.ConfigException;
import com.ixdaria.encryptedio.DecryptOptions;
import com.ixdaria.encryptedio.ExchangeBackup;
import com.ixdaria.encryptedio.FileEntry;
import com.ixdaria.encryptedio.MapiBackupManagerFactory;
import com.ixdaria.encryptedio.RestoreFileSet;
import com.ixdaria.encryptedio.RestoreListCmd;
import com.ixdaria.encryptedio.RestoreOptions;
import com.ixdaria.encryptedio.SettingsBorder;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.UploadBase;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.FontDefaults;
import com.ixdaria.obc.ui.HelpIdBinder;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.JFilePathItem;
import com.ixdaria.obc.ui.component.JTextIconButton;
import com.ixdaria.obc.ui.component.panel.explorer.ExplorerNode;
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
	 * Icons are loaded once per class from classpath images and shared by every wizard instance.
	 */
	private static final Icon destDirTitleIcon = new ImageIcon(JRestoreWizardDialog.class.getResource("/images/subtitle_destdir.png"));

	private static final Icon previousButtonIcon = new ImageIcon(JRestoreWizardDialog.class.getResource("/images/ico-b_leftarrow.png"));
	private static final Icon nextButtonIcon = new ImageIcon(JRestoreWizardDialog.class.getResource("/images/ico-b_rightarrow.png"));
	private static final Icon playButtonIcon = new ImageIcon(JRestoreWizardDialog.class.getResource("/images/ico-b_play.png"));
	private static final Icon searchButtonIcon = new ImageIcon(JRestoreWizardDialog.class.getResource("/images/ico-b_search.png"));
	private static final Icon deleteButtonIcon = new ImageIcon(JRestoreWizardDialog.class.getResource("/images/ico-b_remove.png"));
	/**
	 * Uses the same right-arrow image as the Next button.
	 */
	private static final Icon advancedButtonIcon = new ImageIcon(JRestoreWizardDialog.class.getResource("/images/ico-b_rightarrow.png"));

	/**
	 * Becomes the only list entry when no backup set is registered. Its item carries a null value,
	 * and showBackupSetPage checks for that to disable Next and Delete.
	 */
	protected String noBackupSetMessage = Messages.resources.getMessage("NO_EXISTING_BACKUP_SET");

	/**
	 * 1 means the backup set page and 2 means the source page. showBackupSetPage and
	 * showSourcePage set it, and the Previous and Next buttons pass it to the step methods, which
	 * act only on the matching value.
	 */
	protected int currentStep = 1;

	/**
	 * Holds the restorer panel for the selected set. It is kept across Previous/Next while the
	 * set's job name still equals the selected set's id, and replaced otherwise.
	 */
	protected JFileRestorer restorer = null;

	/**
	 * Stops loadBackupSetList from rebuilding the list on every return to step one. deleteAllFiles
	 * clears it so the next visit reloads.
	 */
	protected boolean backupSetListLoaded = false;
	/**
	 * Holds the result of listBackupSets. A registered set whose id is not found here is treated
	 * as empty by isBackupSetEmpty and the list renderer.
	 */
	protected ArrayList backupSets;

	/**
	 * Created once per wizard, so advanced options chosen earlier are still there when the user
	 * reopens it.
	 */
	protected JRestoreOptionsDialog advancedOptionsDialog = new JRestoreOptionsDialog(this);

	/**
	 * Feature flags filled by updateAvailability. The setXVisible helpers AND each flag with the
	 * visibility the caller asks for, so a disabled feature stays hidden.
	 */
	protected boolean deleteEnabled = false;
	protected boolean destDirEnabled = false;
	protected boolean originalDestEnabled = false;
	protected boolean alternateDestEnabled = false;
	protected boolean permissionEnabled = false;
	protected boolean searchEnabled = false;
	protected boolean startEnabled = false;
	/**
	 * Created lazily the first time a MAPI mail set is opened outside an applet, then reused by
	 * every later MAPI restorer of this wizard.
	 */
	protected MAPIExMessageBackupManager mapiManager = null;

	/**
	 * Field initializers run before the constructor body, so every component declared further down
	 * already exists when initialize runs.
	 */
	public JRestoreWizardDialog()
	{
		super();
		initialize();
	}

	public JRestoreWizardDialog(Frame owner)
	{
		super(owner);
		initialize();
	}

	public JRestoreWizardDialog(Dialog dialog)
	{
		super(dialog);
		initialize();
	}

	/**
	 * Order matters: buildLayout assembles the panels, configure installs buttons and calls
	 * updateAvailability, which needs those panels, and listeners are attached last, after the
	 * initial radio selection is set. Any exception is printed and swallowed, leaving a partly
	 * built dialog.
	 */
	private void initialize()
	{
		try
		{
			buildLayout();
			configure();
			// Listeners are attached only here, so the setup steps above do not reach the event
			// handlers.
			addListeners();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	JPanel jBSetPanel = new JPanel();

	BorderLayout jBSetBorderLayout = new BorderLayout(0, 4);

	JIxdariaLabel jSelectBSetMsgLabel = new JIxdariaLabel(Messages.resources.getMessage("PLEASE_SELECT_BACKUP_SET"));

	JIxdariaScrollPane jBSetScrollPane = new JIxdariaScrollPane();

	JIxdariaList jBSetList = new JIxdariaList();

	/**
	 * DefaultComboBoxModel also implements ListModel. It holds BackupSetListItem entries that wrap
	 * a BackupSet or the null placeholder.
	 */
	DefaultComboBoxModel bSetListModel = new DefaultComboBoxModel();

	/**
	 * Several components used here are declared as fields lower in the file. jSettingsPanel is
	 * placed in jRestoreSrcPanel here, and showSourcePage places it again after clearing that
	 * panel.
	 */
	private void buildLayout()
	{
		setResizable(true);
		setTitle(Messages.resources.getMessage("RESTORE"));

		jBSetPanel.setLayout(jBSetBorderLayout);
		jBSetPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		jBSetPanel.setOpaque(false);

		jBSetList.setModel(bSetListModel);
		jBSetList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		// === Restore source page ===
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
		// Original location starts selected, so the alternate path and combo box start disabled to
		// match.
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

		// The group makes the original and alternate choices mutually exclusive. Selecting one
		// deselects the other and fires the alternate button's item listener.
		destDirButtonGroup.add(jOriginalDestRadioButton.getRadioButton());
		destDirButtonGroup.add(jAlternateDestRadioButton.getRadioButton());

		jDestDirCPanel.add(jAlternateDestPanel, BorderLayout.SOUTH);
		jDestDirCPanel.add(jOriginalDestRadioButton, BorderLayout.NORTH);
		jDestDirPanel.add(jDestDirCPanel, BorderLayout.NORTH);

		jLeftButtonPanel.setOpaque(false);
		jLeftButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, -4, 0, -4));
		jLeftButtonPanel.setLayout(leftButtonFlowLayout);
		jLeftButtonPanel.add(jSearchButton);
		jLeftButtonPanel.add(jDeleteButton);
		jLeftButtonPanel.add(jAdvancedButton);
	}

	private void configure()
	{
		minimumSize = new Dimension(700, 500);

		// The alternate destination defaults to the user's home directory only when that directory
		// exists. Otherwise the path item keeps whatever it was built with.
		String userHome = System.getProperty("user.home");
		if(new File(userHome).exists())
		{
			jAlternateDestItem.setPath(userHome);
		}

		getButtonBar().add(jLeftButtonPanel, BorderLayout.WEST);

		// Replaces the superclass's default buttons with the wizard's four. Search, Delete and
		// Advanced go in the left panel added to the button bar above.
		JPanel bottomButtonPanel = getButtonPanel();
		bottomButtonPanel.removeAll();
		bottomButtonPanel.add(jPreviousButton);
		bottomButtonPanel.add(jNextButton);
		bottomButtonPanel.add(jStartButton);
		bottomButtonPanel.add(jCancelButton);

		BackupContext backupContext = AppContext.getBackupContext();
		// Without a backup context, or inside an applet, the permission option stays visible (if
		// enabled by feature code) but cannot be ticked.
		if(backupContext == null || backupContext.isApplet())
		{
			jPermissionCheckBox.setEnabled(false);
		}

		jDeleteButton.setToolTipText(Messages.resources.getMessage("DELETE_ALL_FILES_IN_BSET"));

		jBSetList.setCellRenderer(new RestoreSetListCellRenderer());

		jAdvancedButton.setToolTipText(Messages.resources.getMessage("ADVANCED_RESTORE_OPTIONS"));

		// Must run after buildLayout, because it shows and hides jDestDirPanel and
		// jPermissionCheckBox.
		updateAvailability();
	}

	/**
	 * Each flag comes from HelpIdBinder.isEnabled with a code chosen by whether this is the OBM
	 * variant. The flags are read later when pages decide which buttons and options to show.
	 */
	protected void updateAvailability()
	{
		boolean isOBM = AppContext.isOBM();

		BackupContext backupContext = AppContext.getBackupContext();
		// Delete requires two things: the backup context must allow deletion (or there is no
		// context), and the feature code must be enabled.
		deleteEnabled = (backupContext == null || backupContext.isDeleteAllowed()) && HelpIdBinder.isEnabled(getDeleteCode(isOBM));

		destDirEnabled = HelpIdBinder.isEnabled(getBackupSetCode(isOBM));
		jDestDirPanel.setVisible(destDirEnabled);
		if(destDirEnabled)
		{
			originalDestEnabled = HelpIdBinder.isEnabled(getOriginalDestCode(isOBM));
			alternateDestEnabled = HelpIdBinder.isEnabled(getAlternateDestCode(isOBM));

			// If neither destination choice is allowed, destDirEnabled is cleared as well, so
			// updateDestOptions returns early and never shows the panel again.
			if(!originalDestEnabled && !alternateDestEnabled)
			{
				destDirEnabled = false;
				jDestDirPanel.setVisible(false);
			}
		}

		permissionEnabled = HelpIdBinder.isEnabled(getPermissionCode(isOBM));
		jPermissionCheckBox.setVisible(permissionEnabled);

		searchEnabled = HelpIdBinder.isEnabled(getSearchCode(isOBM));

		startEnabled = HelpIdBinder.isEnabled(getStartCode(isOBM));
	}

	/**
	 * The feature-code getters are protected so a subclass can supply its own codes. Only Delete
	 * has no non-OBM code, and null is passed in that case.
	 */
	protected String getDeleteCode(boolean isOBM)
	{
		return isOBM ? "OBM-RD-10012" : null;
	}

	protected String getBackupSetCode(boolean isOBM)
	{
		return isOBM ? "OBM-RD-10006" : "ACB-RD-10006";
	}

	protected String getOriginalDestCode(boolean isOBM)
	{
		return isOBM ? "OBM-RD-10007" : "ACB-RD-10007";
	}

	protected String getAlternateDestCode(boolean isOBM)
	{
		return isOBM ? "OBM-RD-10008" : "ACB-RD-10008";
	}

	protected String getPermissionCode(boolean isOBM)
	{
		return isOBM ? "OBM-RD-10010" : "ACB-RD-10010";
	}

	protected String getSearchCode(boolean isOBM)
	{
		return isOBM ? "OBM-RD-10003" : "ACB-RD-10003";
	}

	protected String getStartCode(boolean isOBM)
	{
		return isOBM ? "OBM-RD-10011" : "ACB-RD-10011";
	}

	/**
	 * Each listener object is given this dialog. The static handle* methods at the end of the
	 * class forward events into the private handlers below.
	 */
	private void addListeners()
	{
		jAlternateDestRadioButton.addItemListener(new RestoreItemListener(this));

		jAlternateDestItem.addDocumentListener(new RestoreDocumentListener(this));
		jBSetList.addListSelectionListener(new RestoreSelectionListener(this));
		jPermissionCheckBox.addItemListener(new PermissionItemListener(this));
	}

	/**
	 * Enables or disables both alternate inputs together, whichever of the path item and the combo
	 * box is currently visible.
	 */
	private void setAlternateDestEnabled(boolean enabled)
	{
		jAlternateDestItem.setEnabled(enabled);
		jAlternateDestComboBox.setEnabled(enabled);
	}

	private void onDocumentChanged(DocumentEvent de)
	{
		updateNextButton();
	}

	/**
	 * The event is SELECTED when the alternate radio becomes chosen and DESELECTED when the
	 * original location is picked. The restorer's show-all flag is the inverse, so the original
	 * location gives show-all.
	 */
	private void onAlternateDestToggled(ItemEvent ie)
	{
		if(ie == null)
			return;

		// Stays false for DESELECTED, so the path inputs are disabled whenever the original
		// location is chosen.
		boolean enabled = false;
		if(ie.getStateChange() == ItemEvent.SELECTED)
		{
			enabled = true;
		}
		setAlternateDestEnabled(enabled);

		// Force an update of the next button
		updateNextButton();

		// Tell the restorer whether the original location is used
		setRestorerShowAll(!enabled);
	}

	protected JFileRestorer getRestorer()
	{
		return restorer;
	}

	/**
	 * Returns null until the first Next creates a restorer.
	 */
	protected RestoreFileSet getSelectedBackupSet()
	{
		JFileRestorer r = getRestorer();
		return (r != null ? r.getRestoreSet() : null);
	}

	/**
	 * Acts only when the box becomes ticked. Unticking it again below fires DESELECTED, which this
	 * method ignores, so there is no loop.
	 */
	private void onPermissionItemChanged(ItemEvent ie)
	{
		// Check if in "Show all" mode. If yes, display dialog.
		if(ie.getStateChange() == ItemEvent.SELECTED)
		{
			RestoreFileSet set = getSelectedBackupSet();
			if(set != null)
			{
				String jobPath = set.getBackupJob();
				// An empty backup job string is how the restore set is put into show-all mode
				// (isMacBackupSet sets "" the same way).
				if("".equals(jobPath))
				{
					Dialogs.showMessage(this, Messages.resources.getMessage("RESTORE_PERMISSION_NOT_APPLICABLE_IN_SHOW_ALL_MSG"));
					// Reverts the tick, so the permission option cannot stay on for a show-all
					// set.
					jPermissionCheckBox.setSelected(false);
				}
			}
		}
	}

	protected void setRestorerShowAll(boolean show)
	{
		JFileRestorer r = getRestorer();
		if(r != null)
		{
			r.setShowAll(show);
		}
	}

	/**
	 * Passes 2 so that showBackupSetStep always reaches showBackupSetPage, whatever currentStep
	 * holds.
	 */
	protected void returnToBackupSetStep()
	{
		showBackupSetStep(2);
	}

	/**
	 * Buttons are disabled first. Only fromStep 1 continues to showSourcePage, which re-enables
	 * them through updateButtonsForSource. Callers must pass 1, because any other value leaves the
	 * buttons disabled.
	 */
	protected synchronized void showSourceStep(int fromStep)
	{
		setButtonsEnabled(false);
		switch(fromStep)
		{
			case 1:
				showSourcePage();
				break;

			default:
				break;
		}
	}

	/**
	 * Same pattern as showSourceStep. Only fromStep 2 reaches showBackupSetPage, which re-enables
	 * the buttons, so callers must pass 2.
	 */
	protected synchronized void showBackupSetStep(int fromStep)
	{
		setButtonsEnabled(false);
		switch(fromStep)
		{
			case 2:
				showBackupSetPage();
				break;

			default:
				break;
		}
	}

	/**
	 * performSearch compares the file lists after this call returns, so changes are only noticed
	 * if setVisible blocks until the search dialog closes.
	 */
	protected void showSearchDialog(RestoreFileSet backupSet)
	{
		new JRestoreSearchDialog(this, backupSet, "").setVisible(true);
	}

	protected void performSearch()
	{
		JFileRestorer r = getRestorer();
		RestoreFileSet backupSet = (r != null ? r.getRestoreSet() : null);
		if(backupSet == null)
		{
			return;
		}

		// Shallow ArrayList copies taken before the search. If either the included or excluded
		// list differs afterwards, the restorer refreshes its selection and repaints; otherwise
		// nothing is redrawn.
		ArrayList origIncludedFiles = (ArrayList) backupSet.getIncludedFiles().clone();
		ArrayList origExcludedFiles = (ArrayList) backupSet.getExcludedFiles().clone();

		showSearchDialog(backupSet);

		// Check for changes
		if(!backupSet.getIncludedFiles().equals(origIncludedFiles) ||
			!backupSet.getExcludedFiles().equals(origExcludedFiles))
		{
			r.refreshSelection();
			r.repaint();
		}
	}

	/**
	 * The name is trimmed and appended in parentheses: " Docs " gives title + " (Docs)". A null or
	 * blank name gives the plain title.
	 */
	protected boolean confirmDeleteAll(String selectedSet)
	{
		selectedSet = selectedSet != null ? selectedSet.trim() : "";

		String title = Messages.resources.getMessage("CONFIRM_DEL_BACKUP_FILE_TITLE") +
			(!"".equals(selectedSet) ? " (" + selectedSet + ")" : "");
		String msg = Messages.resources.getMessage("CONFIRM_BSET_DEL_ALL_FILES");
		int choice = JBasicConfirmDialog.showConfirm(this, title, msg);
		// Result 0 is the confirming button. Any other result, such as closing the dialog, means
		// no.
		return (choice == 0);
	}

	/**
	 * Does nothing when no real set is selected or the user declines. If the progress dialog
	 * throws, the error is printed and the cached list is kept.
	 */
	protected void deleteAllFiles()
	{
		BackupSet selectedSet = getSelectedRestoreSet();
		if(selectedSet != null)
		{
			if(confirmDeleteAll(selectedSet.getName()))
			{
				try
				{
					JRestoreDeleteBSetProgressDialog.showDialog(this, selectedSet);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					return;
				}
				// Forces showBackupSetPage to rebuild the list and refetch backupSets after the
				// deletion.
				backupSetListLoaded = false;

				// Update the backup set list
				showBackupSetPage();
			}
		}
	}

	/**
	 * Returns null when there is no backup context or listing fails. A failure also shows its
	 * message in an error dialog.
	 */
	protected ArrayList loadBackupSets()
	{
		BackupContext backupContext = AppContext.getBackupContext();

		try
		{
			return backupContext != null ? new ArrayList(listBackupSets(backupContext)) : null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Dialogs.showError(this, e.getMessage());
		}
		return null;
	}

	protected Collection listBackupSets(BackupContext backupContext) throws BfsException, ConfigException, InterruptedException
	{
		return RestoreListCmd.listBackupSets(backupContext);
	}

	/**
	 * The visible entries come from UploadBase.getBackupSets, not from backupSets. backupSets is
	 * fetched here only for the emptiness checks. The loaded flag is set even when the fetch
	 * returned null, which makes every set look empty until the next reload.
	 */
	protected void loadBackupSetList()
	{
		if(backupSetListLoaded)
		{
			return;
		}

		bSetListModel.removeAllElements();

		BackupSet backupSet;
		ArrayList registeredSets;

		// Refetched on every reload so that emptiness reflects deletions made through Delete All.
		backupSets = loadBackupSets();
		registeredSets = UploadBase.getBackupSets();

		if(registeredSets != null && registeredSets.size() > 0)
		{
			for(Iterator it = registeredSets.iterator(); it.hasNext(); )
			{
				Object obj = it.next();
				// Entries that are not BackupSet instances are skipped silently.
				if(!(obj instanceof BackupSet))
				{
					continue;
				}
				backupSet = (BackupSet) obj;
				bSetListModel.addElement(new BackupSetListItem(backupSet, backupSet.getName()));
			}
		}

		// Ensures the list is never blank. The placeholder's null value tells showBackupSetPage
		// and the renderer that there is no real set.
		if(bSetListModel.getSize() <= 0)
		{
			bSetListModel.addElement(new BackupSetListItem(null, noBackupSetMessage));
		}
		backupSetListLoaded = true;
	}

	/**
	 * updateDestOptions decides which input is visible. With the combo box shown, the path comes
	 * from a selected BackupEvent, or stays "" if none is selected. Otherwise it comes from the
	 * trimmed path text.
	 */
	protected String getAlternateDestPath()
	{
		String path = "";

		// The combo box replaces the path field only for the types that set needAlternateForCombo
		// in updateDestOptions.
		if(jAlternateDestComboBox.isVisible())
		{
			Object selectedItem = jAlternateDestComboBox.getSelectedItem();
			if(selectedItem != null && selectedItem instanceof BackupEvent)
			{
				path = ((BackupEvent) selectedItem).getPath();
			}
		}
		else
		{
			path = jAlternateDestItem.getPath().trim();
		}

		return path;
	}

	/**
	 * Parses the OS code from the file permission string.
	 *
	 * @param permissionString The file permission string
	 *
	 * @return The OS code string if found, or null if not found
	 */
	public static String parseOsCode(String permissionString)
	{
		// Only the first "OS=" is used. For "x;OS=MAC;y", pos becomes 2 + 3 = 5 and the result is
		// "MAC".
		if(permissionString == null)
		{
			return null;
		}

		String OS_KEY = "OS=";
		int pos = permissionString.indexOf(OS_KEY);
		if(pos == -1)
		{
			return null;
		}
		// Moves pos past the key, to the first character of the code.
		pos += OS_KEY.length();
		int length = 3;

		// The code is always exactly three characters. "OS=MA" has length 5, which is less than 3
		// + 3 = 6, so it returns null instead of throwing.
		if(permissionString.length() < pos + length)
		{
			return null;
		}

		return permissionString.substring(pos, pos + length);
	}

	/**
	 * Returns false when no set is selected, when listing fails, or when no "/" entry exists.
	 */
	protected boolean isMacBackupSet()
	{
		RestoreFileSet backupSet = getSelectedBackupSet();
		if(backupSet == null)
		{
			return false;
		}

		// A separate RestoreFileSet built from the same job info, with an empty backup job, so the
		// root listing below does not disturb the restorer's own set.
		RestoreFileSet macBackupSet = new RestoreFileSet(AppContext.getBackupContext(), backupSet.getJobInfo());
		macBackupSet.setBackupJob("");
		try
		{
			for(Object obj : ExplorerNode.listDirectory(macBackupSet, "", ""))
			{
				if(!(obj instanceof FileEntry))
				{
					continue;
				}

				FileEntry file = (FileEntry) obj;
				// Only the root entry "/" is checked. Its permission string decides the result on
				// its own, and later entries are not examined.
				if("/".equals(file.getFullPath()))
				{
					String osCode = parseOsCode(file.getFilePermission());
					// A missing or short OS code gives null, which is not "MAC", so the result is
					// false.
					return "MAC".equals(osCode);
				}
			}
		}
		catch(Throwable t)
		{
		}
		// Any Throwable from the listing is swallowed and treated as not a Mac set.
		return false;
	}

	/**
	 * Without a backup context, the restore starts with no Mac check.
	 */
	protected void confirmRestore()
	{
		BackupContext backupContext = AppContext.getBackupContext();
		if(backupContext == null)
		{
			startRestore();
			return;
		}

		// For Mac sets, the confirmation appears when not embedded, or when embedded inside an
		// applet. An embedded non-applet client skips it.
		if(isMacBackupSet())
		{
			if(!BackupContext.embedded)
			{
				if(!JWebRestoreConfirmDialog.showConfirmDialog(this))
				{
					return;
				}
			}
			else if(backupContext.isApplet())
			{
				if(!JWebRestoreConfirmDialog.showConfirmDialog(this))
				{
					return;
				}
			}
		}

		startRestore();
	}

	/**
	 * Checks run in this order: restorer has a set, applet MAPI mail, files selected, destination.
	 * Each failed check shows its message and stops before the progress dialog opens.
	 */
	protected void startRestore()
	{
		RestoreFileSet backupSet = null;
		DecryptOptions decryptOptions = null;
		String alternateDestPath = "";

		JFileRestorer r = getRestorer();
		if(r != null)
		{
			backupSet = r.getRestoreSet();
			decryptOptions = r.getDecryptOptions();
		}

		if(backupSet == null)
		{
			return;
		}

		// For Applet checking
		//------------------------------------
		BackupContext backupContext = AppContext.getBackupContext();
		// In an applet, MAPI mail sets are refused here. showSourcePage never creates a native
		// MAPI manager for applets.
		if(backupContext != null && backupContext.isApplet())
		{
			if("Microsoft Exchange Mail (MAPI)".equals(backupSet.getBackupType()))
			{
				Dialogs.showError(this, Messages.resources.getMessage("APPLET_CANNOT_RESTORE_MSEX_MAPIMAIL"));
				return;
			}
		}
		//------------------------------------

		if(backupSet.getIncludedFiles().isEmpty())
		{
			Dialogs.showError(this, Messages.resources.getMessage("NO_FILES_SELECTED_RESTORE"));
			return;
		}

		// The alternate location requires a non-empty path. The original location leaves
		// alternateDestPath as "".
		if(jAlternateDestRadioButton.isSelected())
		{
			alternateDestPath = getAlternateDestPath();
			if("".equals(alternateDestPath))
			{
				Dialogs.showError(this, Messages.resources.getMessage("DESTINATION_DIRECTORY_CANNOT_BE_EMPTY"));
				return;
			}
		}
		// Warn before overwriting the Exchange database in its original location
		else if("Microsoft Exchange Server".equals(backupSet.getBackupType()))
		{
			// Only reached when the original location is chosen. The overwrite confirmation
			// appears only for an Exchange Server set whose job type version passes isVersion14.
			boolean ex2010 = ExchangeBackup.isVersion14(backupSet.getJobInfo().getTypeVersion());
			if(ex2010)
			{
				int confirmChoice = JBasicConfirmDialog.showConfirm(this, FontDefaults.getTitle(), Messages.resources.getMessage("CONFIRM_OVERWRITE_EXCHANGE_DB_QUESTION"));
				if(confirmChoice != 0)
				{
					return;
				}
			}
		}

		// The permission checkbox state is passed to the set through setIncludeSubdirs.
		backupSet.setIncludeSubdirs(jPermissionCheckBox.isSelected());

		// r is non-null here, because backupSet could only be set from it. The options depend on
		// whether the alternate location is chosen.
		RestoreOptions restoreOptions = getAdvancedOptions();
		restoreOptions.setSourceOptions(r.getSourceOptions());

		// An empty alternateDestPath is what the progress dialog receives for an original-location
		// restore.
		JRestoreProgressDialog.showDialog(this, backupSet, alternateDestPath, decryptOptions, restoreOptions);
	}

	/**
	 * Replaces everything in the content panel with the given page. Null constraints default to
	 * CENTER, and the method does nothing if the superclass has no content panel.
	 */
	protected void showPanel(JPanel panel, Object constraints)
	{
		JPanel contentPanel = getContentPanel();
		if(contentPanel == null)
		{
			return;
		}
		if(constraints == null)
		{
			constraints = BorderLayout.CENTER;
		}

		contentPanel.removeAll();
		contentPanel.add(panel, constraints);
		// Refreshes the content panel after the swap so the new page is laid out and drawn.
		contentPanel.updateUI();
	}

	protected void showCenterPanel(JPanel panel)
	{
		showPanel(panel, BorderLayout.CENTER);
	}

	/**
	 * Reloads the list only if the cache was cleared, swaps in the list page, and sets the
	 * step-one buttons. Delete's visibility also depends on deleteEnabled.
	 */
	protected void showBackupSetPage()
	{
		loadBackupSetList();
		showCenterPanel(jBSetPanel);

		jSearchButton.setVisible(false);
		jPreviousButton.setVisible(false);
		jNextButton.setVisible(true);
		setDeleteVisible(true);
		jAdvancedButton.setVisible(false);
		setStartVisible(false);

		// Must be 1 before the Next button passes it to showSourceStep.
		currentStep = 1;
		setButtonsEnabled(true);

		// Only 1 item, and it is not a valid backup set
		boolean needEnable = true;
		// The placeholder is only added when the model is otherwise empty, so checking the first
		// element is enough. An empty model or a null first value both keep needEnable true.
		if(bSetListModel != null && bSetListModel.getSize() >= 1)
		{
			Object obj = bSetListModel.getElementAt(0);
			if(obj instanceof BackupSetListItem)
			{
				BackupSetListItem item = (BackupSetListItem) obj;
				if(item.getValue() != null)
				{
					needEnable = false;
				}
			}
		}

		if(needEnable)
		{
			jNextButton.setEnabled(false);
			jDeleteButton.setEnabled(false);
		}
		else
		{
			// Select the first backup set
			if(jBSetList.getSelectedIndex() == -1)
			{
				// Auto-selects the first set only if nothing is selected, so returning from step
				// two keeps the user's earlier choice.
				jBSetList.setSelectedIndex(0);
			}
		}
	}

	/**
	 * Returns null when nothing is selected or the placeholder entry is selected.
	 */
	protected BackupSet getSelectedRestoreSet()
	{
		Object selectedItem = jBSetList.getSelectedValue();
		if(!(selectedItem instanceof BackupSetListItem))
		{
			return null;
		}
		selectedItem = ((BackupSetListItem) selectedItem).getValue();
		if(!(selectedItem instanceof BackupSet))
		{
			return null;
		}
		return (BackupSet) selectedItem;
	}

	/**
	 * Returns the set's id, which is what backupSets is matched against in isBackupSetEmpty.
	 */
	protected String getSelectedSetName()
	{
		BackupSet selectedSet = getSelectedRestoreSet();
		return (selectedSet != null ? selectedSet.getId() : null);
	}

	JPanel jRestoreSrcPanel = new JPanel();
	BorderLayout jRestoreSrcBorderLayout = new BorderLayout();
	JPanel jSettingsPanel = new JPanel();
	BorderLayout jSettingsBorderLayout = new BorderLayout(0, 4);
	SettingsBorder jSettingsBorder = new SettingsBorder();
	JDefaultTitledLineBorderPanel jDestDirPanel = new JDefaultTitledLineBorderPanel(Messages.resources.getMessage("RESTORE_FILES_TO"), destDirTitleIcon);
	BorderLayout jDestDirBorderLayout = new BorderLayout();
	JPanel jDestDirCPanel = new JPanel();
	JIxdariaRadioButtonPanel jOriginalDestRadioButton = new JIxdariaRadioButtonPanel(Messages.resources.getMessage("ORIGINAL_LOCATION"));
	JPanel jAlternateDestPanel = new JPanel();
	BorderLayout jAlternateDestBorderLayout = new BorderLayout(8, 0);
	JIxdariaRadioButtonPanel jAlternateDestRadioButton = new JIxdariaRadioButtonPanel(Messages.resources.getMessage("ALTERNATE_LOCATION") + " :");
	JPanel jAlternateDestInputPanel = new JPanel();
	BorderLayout jAlternateDestInputLayout = new BorderLayout();
	JFilePathItem jAlternateDestItem = new JFilePathItem(Messages.resources.getMessage("SELECT_RESTORE_DESTINATION"));
	/**
	 * Starts with JWinServer2008Restorer's restore entries. getAlternateDestPath expects the items
	 * to be BackupEvent objects.
	 */
	JIxdariaComboBox jAlternateDestComboBox = new JIxdariaComboBox(JWinServer2008Restorer.getRestoreEntries());
	JPanel jPermissionPanel = new JPanel();
	FlowLayout jPermissionFlowLayout = new FlowLayout(FlowLayout.RIGHT, 0, 0);
	JIxdariaCheckBox jPermissionCheckBox = new JIxdariaCheckBox(Messages.resources.getMessage("RESTORE_FILE_PERMISSIONS"));
	/**
	 * Holds the inner radio buttons of the two radio panels, not the panels themselves.
	 */
	ButtonGroup destDirButtonGroup = new ButtonGroup();
	JPanel jLeftButtonPanel = new JPanel();
	FlowLayout leftButtonFlowLayout = new FlowLayout(FlowLayout.RIGHT, 4, 0);

	/**
	 * Each wizard button is an anonymous subclass that routes onClick to one wizard method.
	 */
	protected JTextIconButton jSearchButton = new JTextIconButton(Messages.resources.getMessage("SEARCH"), searchButtonIcon)
	{
		public void onClick(MouseEvent me)
		{
			performSearch();
		}
	};
	protected JTextIconButton jDeleteButton = new JTextIconButton(Messages.resources.getMessage("DELETE_ALL_FILES"), deleteButtonIcon)
	{
		public void onClick(MouseEvent me)
		{
			deleteAllFiles();
		}
	};

	/**
	 * On the source page currentStep is 2, so this returns to the backup set page.
	 */
	protected JTextIconButton jPreviousButton = new JTextIconButton(previousButtonIcon, Messages.resources.getMessage("PREVIOUS"))
	{
		public void onClick(MouseEvent me)
		{
			showBackupSetStep(currentStep);
		}
	};

	/**
	 * On the backup set page currentStep is 1, so this opens the source page.
	 */
	protected JTextIconButton jNextButton = new JTextIconButton(Messages.resources.getMessage("NEXT"), nextButtonIcon)
	{
		public void onClick(MouseEvent me)
		{
			showSourceStep(currentStep);
		}
	};

	protected JTextIconButton jStartButton = new JTextIconButton(Messages.resources.getMessage("START_RESTORE"), playButtonIcon)
	{
		public void onClick(MouseEvent me)
		{
			confirmRestore();
		}
	};

	BorderLayout destDirCBorderLayout = new BorderLayout();
	protected JTextIconButton jAdvancedButton = new JTextIconButton(Messages.resources.getMessage("ADVANCED"), advancedButtonIcon)
	{
		public void onClick(MouseEvent me)
		{
			showAdvancedOptions();
		}
	};


	/**
	 * Always reselects the original location first, so a destination chosen for a previous set
	 * never carries over. The type picks a restriction, which is then ANDed with the feature
	 * flags. Branch order matters: an isVersion14 Exchange Server set, or System State when
	 * systemStateAsSystemBackup is on, is caught before the later DISABLE_ORIGINAL list. Any
	 * unlisted type allows both destinations.
	 */
	protected void updateDestOptions(String backupType, String exchangeVersion)
	{
		final int CARE_NONE = 0;
		final int DISABLE_ALTERNATE = 1;
		final int DISABLE_ORIGINAL = 2;

		// This runs even when destDirEnabled is false, so startRestore always sees the original
		// location in that case.
		jOriginalDestRadioButton.setSelected(true);
		if(!destDirEnabled)
			return;

		int warnFlag = CARE_NONE;
		boolean needAlternateForCombo = false;

		// File, isVersion14 Exchange Server, and both virtualization types keep CARE_NONE.
		if("FILE".equals(backupType)
			|| ("Microsoft Exchange Server".equals(backupType) && ExchangeBackup.isVersion14(exchangeVersion))
			|| "Microsoft Windows Virtualization".equals(backupType)
			|| "VMware Virtualization".equals(backupType)
			)
		{
			// Both locations allowed
		}
		else if("Microsoft Exchange Mail".equals(backupType) || "Microsoft Exchange Mail (MAPI)".equals(backupType))
		{
			warnFlag = DISABLE_ALTERNATE;
		}
		else if("Microsoft Windows System Backup".equals(backupType) ||
			("System State".equals(backupType) && (AppConfig.systemStateAsSystemBackup)))
		{
			// For example, "Microsoft Windows System Backup" hides the original location and
			// selects the alternate location. The alternate radio is hidden and the combo box
			// replaces the path field.
			warnFlag = DISABLE_ORIGINAL;
			needAlternateForCombo = true;
		}
		else if("Lotus Domino".equals(backupType) ||
			"Lotus Notes".equals(backupType) ||
			"Microsoft Exchange Server".equals(backupType) ||
			"Microsoft SQL Server".equals(backupType) ||
			"MySQL".equals(backupType) ||
			"Oracle Database Server".equals(backupType) ||
			"System State".equals(backupType) ||
			"ShadowProtect Bare Metal".equals(backupType)
			)
		{
			warnFlag = DISABLE_ORIGINAL;
		}

		// A destination survives only if its feature flag is on and the backup type does not rule
		// it out.
		boolean enableAlternate = alternateDestEnabled && warnFlag != DISABLE_ALTERNATE;
		boolean enableOriginal = originalDestEnabled && warnFlag != DISABLE_ORIGINAL;

		if(!enableOriginal && !enableAlternate)
		{
			// Both disabled, hide all
			jDestDirPanel.setVisible(false);
		}
		else
		{
			jDestDirPanel.setVisible(true);
			jOriginalDestRadioButton.setVisible(enableOriginal);
			if(enableOriginal)
			{
				// With only one destination offered, its radio circle is hidden, since there is
				// nothing to choose between.
				jOriginalDestRadioButton.setRadioVisible(enableAlternate);
			}

			jAlternateDestPanel.setVisible(enableAlternate);
			if(enableAlternate)
			{
				if(!enableOriginal)
				{
					jAlternateDestRadioButton.setSelected(true);
				}

				// The alternate radio is hidden when it is the only option, because it was already
				// selected above.
				jAlternateDestRadioButton.setVisible(enableOriginal);
				jAlternateDestItem.setVisible(!needAlternateForCombo);
				jAlternateDestComboBox.setVisible(needAlternateForCombo);

				// Refills the combo box only when it is empty, so an existing list and selection
				// are kept.
				if(needAlternateForCombo && jAlternateDestComboBox.getItemCount() == 0)
				{
					jAlternateDestComboBox.setModel(new DefaultComboBoxModel(JWinServer2008Restorer.getRestoreEntries()));
				}
			}
		}
	}

	/**
	 * With no selection, the set is treated as type "FILE" with exchange version "". The cached
	 * restorer is discarded when its job name no longer equals the selected set's id, or when
	 * either side is null. A new restorer is then chosen by backup type, with JFileRestorer as the
	 * fallback.
	 */
	protected void showSourcePage()
	{
		BackupSet backupSet = getSelectedRestoreSet();
		// These defaults reach updateDestOptions and the button logic below when nothing is
		// selected.
		String backupType = backupSet != null ? backupSet.getType() : "FILE";
		String exchangeVer = backupSet != null ? backupSet.getExchangeVersion() : "";

		jRestoreSrcPanel.removeAll();
		if(restorer != null)
		{
			RestoreFileSet oldSet = restorer.getRestoreSet();
			// The name check keeps a restorer and its file selection when the user goes back and
			// forward on the same set.
			if(oldSet == null || backupSet == null || !oldSet.getJobName().equals(backupSet.getId()))
			{
				restorer = null;
			}
		}
		if(restorer == null)
		{
			if("Microsoft Exchange Mail (MAPI)".equals(backupType))
			{
				BackupContext backupContext = AppContext.getBackupContext();

				try
				{
					if(backupContext != null)
					{
						// Case: MAPI Restore is not allowed in Applet
						if(backupContext.isApplet())
						{
							// Do not create native MAPI Manager for Applet.
						}
						else if(mapiManager == null)
						{
							// Native library failures show the MAPI library error and return to
							// the set list. Any other Throwable shows its message and does the
							// same.
							mapiManager = MapiBackupManagerFactory.createManager();
						}
					}
				}
				catch(MSExMessageExpt.ExchangeFailLoadNativeDll netex)
				{
					Dialogs.showMapiLibraryError();
					showBackupSetPage();
					return;
				}
				catch(MSExMessageExpt.UnableToLoadLibrary netex)
				{
					Dialogs.showMapiLibraryError();
					showBackupSetPage();
					return;
				}
				catch(Throwable t)
				{
					Dialogs.showError(this, t.getMessage());
					showBackupSetPage();
					return;
				}

				// In an applet mapiManager can still be null here. startRestore then refuses MAPI
				// mail in that case.
				restorer = new JMSExchangeMailRestorer(mapiManager);
			}
			else if("ShadowProtect Bare Metal".equals(backupType))
			{
				restorer = new JShadowProtectRestorer();
			}
			else if("Microsoft Windows System Backup".equals(backupType))
			{
				restorer = new JWinServer2008Restorer();
			}
			else if("Microsoft Exchange Server".equals(backupType) && ExchangeBackup.isVersion14(exchangeVer))
			{
				restorer = new JMSExchangeVSSRestorer();
			}
			else if ("Microsoft Windows Virtualization".equals(backupType))
			{
				restorer = new JMSVMRestorer();
			}
			else if ("VMware Virtualization".equals(backupType))
			{
				restorer = new JVMwareRestorer();
			}
			else
			{
				restorer = new JFileRestorer();
			}

			restorer.setBackupSet(backupSet);
			// The initial show-all state follows the destination radio, the same inverse rule as
			// onAlternateDestToggled.
			restorer.setShowAll(!jAlternateDestRadioButton.isSelected());

			restorer.addRestorerListener(new RestorePathListener(this));
		}
		// The settings panel is added again because removeAll above also removed it.
		jRestoreSrcPanel.add(restorer, BorderLayout.CENTER);
		jRestoreSrcPanel.add(jSettingsPanel, BorderLayout.SOUTH);

		updateDestOptions(backupType, exchangeVer);
		// Permission options appear only for FILE sets, and only when hideFileOptions is off.
		jPermissionPanel.setVisible(!AppConfig.hideFileOptions && "FILE".equals(backupType));

		showCenterPanel(jRestoreSrcPanel);

		updateButtonsForSource(backupType);
		// Set last. The MAPI failure paths return early through showBackupSetPage, which leaves
		// the step at 1.
		currentStep = 2;
	}

	protected void updateButtonsForSource(String backupType)
	{
		{
			// needSearch is true for the two Exchange Mail types, and in that case the search
			// button is hidden.
			boolean needSearch = "Microsoft Exchange Mail".equals(backupType) ||
				"Microsoft Exchange Mail (MAPI)".equals(backupType);

			setSearchVisible(!needSearch);
		}
		jPreviousButton.setVisible(true);
		jNextButton.setVisible(false);
		setStartVisible(true);
		setDeleteVisible(false);
		// Advanced options follow the same FILE-only rule as the permission panel.
		jAdvancedButton.setVisible(!AppConfig.hideFileOptions && "FILE".equals(backupType));
		setButtonsEnabled(true);
	}

	/**
	 * Cancel is included, so all wizard buttons are disabled during a step change, until the
	 * target page re-enables them.
	 */
	protected void setButtonsEnabled(boolean enabled)
	{
		jSearchButton.setEnabled(enabled);
		jPreviousButton.setEnabled(enabled);
		jNextButton.setEnabled(enabled);
		jStartButton.setEnabled(enabled);
		jCancelButton.setEnabled(enabled);
		jDeleteButton.setEnabled(enabled);
		jAdvancedButton.setEnabled(enabled);
	}

	/**
	 * The visibility helpers show a button only when the caller asks for it and its feature flag
	 * is on.
	 */
	protected void setDeleteVisible(boolean visible)
	{
		jDeleteButton.setVisible(visible && deleteEnabled);
	}

	protected void setSearchVisible(boolean visible)
	{
		jSearchButton.setVisible(visible && searchEnabled);
	}

	protected void setStartVisible(boolean visible)
	{
		jStartButton.setVisible(visible && startEnabled);
	}

	/**
	 * The reset to the backup set page happens before super.setVisible, so the dialog opens
	 * already on step one.
	 */
	public void setVisible(boolean visible)
	{
		if(visible)
		{
			returnToBackupSetStep();
		}
		super.setVisible(visible);
	}

	/**
	 * Next is disabled only when the alternate location is chosen and getAlternateDestPath gives
	 * "".
	 */
	private void updateNextButton()
	{
		boolean enabled = true;
		if(jAlternateDestRadioButton.isSelected())
		{
			if("".equals(getAlternateDestPath()))
			{
				enabled = false;
			}
		}
		jNextButton.setEnabled(enabled);
	}

	/**
	 * Next and Delete are enabled only when the selected set's id appears in backupSets.
	 */
	protected void updateNextDeleteState()
	{
		boolean enabled = !isBackupSetEmpty(getSelectedSetName());
		jNextButton.setEnabled(enabled);
		jDeleteButton.setEnabled(enabled);
	}

	/**
	 * Returns true when backupSets is null, when the id is null or blank, or when no BackupSet in
	 * backupSets has an equal id. After a failed load, every set therefore reads as empty.
	 */
	protected boolean isBackupSetEmpty(String backupSetName)
	{
		boolean empty = true;
		if(backupSets != null && backupSetName != null && !"".equals(backupSetName.trim()))
		{
			Object obj;
			empty = true;
			for(int i = 0; i < backupSets.size(); ++i)
			{
				obj = backupSets.get(i);
				if(!(obj instanceof BackupSet))
				{
					continue;
				}
				if(((BackupSet) obj).getId().equals(backupSetName))
				{
					empty = false;
					break;
				}
			}
		}
		return empty;
	}

	/**
	 * An inner class so it can call the dialog's isBackupSetEmpty. Empty sets are drawn gray with
	 * a tooltip, others black with no tooltip. The placeholder and other values keep the default
	 * rendering.
	 */
	public class RestoreSetListCellRenderer extends JIxdariaList.IxdariaListCellRenderer
	{
		protected RestoreSetListCellRenderer()
		{
			super();
		}

		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if(!(value instanceof BackupSetListItem))
			{
				return this;
			}

			// Unwraps the list item. Both BackupSet and BackupSetEntry2 are keyed by their id.
			value = ((BackupSetListItem) value).getValue();

			String set = null;
			if(value instanceof BackupSet)
			{
				set = ((BackupSet) value).getId();
			}
			else if(value instanceof BackupSetEntry2)
			{
				set = ((BackupSetEntry2) value).getId();
			}
			else
			{
				return this;
			}

			// The colour and tooltip must be set in both branches, because the same renderer
			// component is reused for every cell.
			if(isBackupSetEmpty(set))
			{
				setForeground(Color.GRAY);
				setToolTipText(Messages.resources.getMessage("BACKUP_SET_EMPTY"));
			}
			else
			{
				setForeground(Color.BLACK);
				setToolTipText(null);
			}
			return this;
		}
	}

	/**
	 * The Advanced button is visible only on the source page, and by then showSourcePage has
	 * created a restorer.
	 */
	protected void showAdvancedOptions()
	{
		advancedOptionsDialog.showOptions(getRestorer());
	}

	protected RestoreOptions getAdvancedOptions()
	{
		return advancedOptionsDialog.getRestoreOptions(jAlternateDestRadioButton.isSelected());
	}

	/**
	 * Package-level bridges that let the listener classes reach the dialog's private event
	 * handlers.
	 */
	static void handleAlternateDestToggled(JRestoreWizardDialog dialog, ItemEvent event)
	{
		dialog.onAlternateDestToggled(event);
	}

	static void handleDocumentChanged(JRestoreWizardDialog dialog, DocumentEvent event)
	{
		dialog.onDocumentChanged(event);
	}

	static void handlePermissionItemChanged(JRestoreWizardDialog dialog, ItemEvent event)
	{
		dialog.onPermissionItemChanged(event);
	}

	/**
	 * Asks before restoring a Mac backup set, with the yes and no buttons relabelled as start and
	 * cancel.
	 */
	private static class JWebRestoreConfirmDialog extends JBasicConfirmDialog
	{
		protected JWebRestoreConfirmDialog(Dialog owner)
		{
			super(owner,
				Messages.resources.getMessage("CONTINUE"),
				Messages.resources.getMessage("CONFIRM_RESTORE_MAC_FILES", FontDefaults.getTitle()));

			jYesButton.setButtonText(Messages.resources.getMessage("START_RESTORE"));
			jNoButton.setButtonText(Messages.resources.getMessage("CANCEL"));
		}

		/**
		 * Reads the result after setVisible returns and then disposes the dialog. Result 0 means
		 * start was chosen.
		 */
		public static boolean showConfirmDialog(Dialog owner)
		{
			JWebRestoreConfirmDialog dis = new JWebRestoreConfirmDialog(owner);
			dis.setVisible(true);
			int choice = dis.getResult();
			dis.dispose();
			return choice == 0;
		}
	}
}
