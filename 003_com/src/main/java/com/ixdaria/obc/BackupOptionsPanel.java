/*
 * Shows an OK/Cancel dialog where the user picks an existing backup set, chooses between an
 * offsite backup and a seed load to a local directory, and picks a full, differential or
 * incremental delta type. Construction runs init, which lays out the components, fills the set
 * combo from JobRegistry and then attaches listeners. updateForSet, reached through
 * notifySetSelected, refreshes the backup type, the destination text and the delta radios for a
 * set. On OK, doOK reads the combo, the destination selector and the radios, and starts either
 * runSeedLoad or runBackup. The static helpers at the end expose private handlers to listener
 * objects that are built with a reference to the panel.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.microsoft.MSExchangeExpt;
import com.ixdaria.afc.microsoft.SQLServerExpt;
import com.ixdaria.afc.microsoft.SystemStateExpt;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.ButtonModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

/**
 * Dialog for choosing the backup set, the backup destination and the
 * delta type before a backup is started.
 */
public class BackupOptionsPanel extends OkCancelDialog
{
/**
 * Each icon is loaded once per class from the classpath image folder.
 */
private static final Icon bkSetIcon = new ImageIcon(
	BackupOptionsPanel.class.getResource("/images/subtitle_bkset.png"));

private static final Icon deltaIcon = new ImageIcon(
	BackupOptionsPanel.class.getResource("/images/subtitle_delta.png"));

private static final Icon bkTypeIcon = new ImageIcon(
	BackupOptionsPanel.class.getResource("/images/subtitle_bktype.png"));

private static final Icon bkToIcon = new ImageIcon(
	BackupOptionsPanel.class.getResource("/images/subtitle_bkto.png"));

private static final Icon destDirIcon = new ImageIcon(
	BackupOptionsPanel.class.getResource("/images/subtitle_destdir.png"));

private static final Icon plusIcon = new ImageIcon(
	BackupOptionsPanel.class.getResource("/images/ico-b_plus.png"));

private static final Icon minusIcon = new ImageIcon(
	BackupOptionsPanel.class.getResource("/images/ico-b_minus.png"));

/**
 * Display strings are read from UIRes resources when each dialog is created.
 */
protected String deltaTypeText = UIRes.resources.getMessage("SUBTITLE_DELTA_TYPE");
protected String disabledText = UIRes.resources.getMessage("DISABLED");
protected String offsiteText = UIRes.resources.getMessage("BMODE_OFFSITE");
/**
 * localCopyText and seedLoadText both start with the BMODE_LOCAL message and add the second
 * message in parentheses.
 */
protected String localCopyText = UIRes.resources.getMessage("BMODE_LOCAL")
	+ " (" + UIRes.resources.getMessage("LOCAL_COPY") + ")";
protected String seedLoadText = UIRes.resources.getMessage("BMODE_LOCAL")
	+ " (" + UIRes.resources.getMessage("SEED_LOAD") + ")";
protected String fileTypeText = UIRes.resources.getMessage("BTYPE_FILE");
protected String lotusTypeText = UIRes.resources.getMessage("BTYPE_LOTUS_NOTES_DB");
protected String msExchangeTypeText = UIRes.resources.getMessage("BTYPE_MSEX_MAIL");
protected String mysqlTypeText = UIRes.resources.getMessage("BTYPE_MYSQL_DB");
protected String sysStateTypeText = UIRes.resources.getMessage("BTYPE_SYSSTATE");
protected String noExistingBackupText = UIRes.resources.getMessage("NO_EXISTING_BACKUP_SET");

/**
 * This starts true to match the minus icon given to optionsPanel, and the first loadBackupSets
 * call flips it to false.
 */
private boolean optionsVisible = true;

IconTitledPanel optionsPanel = new ToggleMouseListener(this,
	UIRes.resources.getMessage("OPTIONS"), minusIcon);
JPanel mainPanel = new JPanel();
BorderLayout mainLayout = new BorderLayout(0, 4);
IconTextButton backupSetTitle =
	new IconTextButton(UIRes.resources.getMessage("BACKUP_SET"), bkSetIcon);
IconTextButton backupToTitle =
	new IconTextButton(UIRes.resources.getMessage("SUBTITLE_BACKUP_TO"), bkToIcon);
BorderLayout backupSetTitleLayout = new BorderLayout();
BorderLayout backupToTitleLayout = new BorderLayout();
JPanel backupToPanel = new JPanel();
StyledComboBox backupSetCombo = new StyledComboBox();
JPanel backupSetPanel = new JPanel();
BorderLayout backupSetLayout = new BorderLayout();
/**
 * offsiteRadio and seedLoadRadio share modeGroup, so picking one clears the other, and
 * seedLoadRadio's item listener sees both changes.
 */
ThemedRadioButton offsiteRadio = new ThemedRadioButton(offsiteText);
ThemedRadioButton seedLoadRadio = new ThemedRadioButton(seedLoadText);
/**
 * Prefixed with "& ", this label appears under the offsite radio only when the set has local copy
 * on without verify.
 */
JIxdariaLabel seedLoadLabel = new JIxdariaLabel("& " + localCopyText);
ButtonGroup destGroup = new ButtonGroup();
ButtonGroup modeGroup = new ButtonGroup();
JPanel deltaPanel = new JPanel();
BorderLayout deltaLayout = new BorderLayout(0, 4);
IconTextButton deltaTitle =
	new IconTextButton(UIRes.resources.getMessage("SUBTITLE_DELTA_TYPE"),
	deltaIcon);
BorderLayout deltaTitleLayout = new BorderLayout();
JPanel deltaTypePanel = new JPanel();
GridLayout deltaTypeLayout = new GridLayout(0, 1, 0, 2);
ThemedRadioButton fullRadio = new ThemedRadioButton(
	UIRes.resources.getMessage("DELTATYPE_FULL"));
ThemedRadioButton differentialRadio = new ThemedRadioButton(
	UIRes.resources.getMessage("DELTATYPE_DIFFERENTIAL"));
ThemedRadioButton incrementalRadio = new ThemedRadioButton(
	UIRes.resources.getMessage("DELTATYPE_INCREMENTAL"));
ButtonGroup deltaGroup = new ButtonGroup();

BackupTypePanel destSelector = new BackupTypePanel();
DirectoryChooserPanel seedLoadDestField =
	new DirectoryChooserPanel(UIRes.resources.getMessage("SELECT_SEED_LOAD_DESTINATION"));
JPanel seedLoadOptionsPanel = new JPanel();
BorderLayout seedLoadOptionsLayout = new BorderLayout(0, 0);
BorderLayout backupToLayout = new BorderLayout(0, 2);
JPanel seedLoadRadioPanel = new JPanel();
BorderLayout seedLoadRadioLayout = new BorderLayout(0, 0);
JPanel deltaOptionsPanel = new JPanel();
BorderLayout deltaOptionsLayout = new BorderLayout();
/**
 * During a seed load this note is shown in place of the delta radio panel.
 */
JIxdariaLabel fullDeltaNote = new JIxdariaLabel(UIRes.resources.getMessage("DELTATYPE_FULL"));

/**
 * Default constructor.
 */
public BackupOptionsPanel()
	{
	init();
	}

/**
 * Constructor with a parent frame.
 *
 * @param frame <code>Frame</code> instance of the parent window.
 */
public BackupOptionsPanel(Frame frame)
	{
	super(frame);
	init();
	}

/**
 * Initializes the panel.
 */
private final void init()
	{
	try
		{
		// Layout comes first, then the dialog placement, then the set list; listeners are attached
		// last, so replacing the combo model does not reach them.
		jbInit();
		initDestinations();
		loadBackupSets();
		addListeners();
		// The first set is selected only after the listeners exist, so an item listener on the
		// combo sees that selection.
		if (backupSetCombo.getItemCount() > 0)
			{
			backupSetCombo.setSelectedIndex(0);
			}
		}
	catch (Exception e)
		{
		// A failure is only printed, and the dialog is still built with whatever steps completed.
		e.printStackTrace();
		}
	}

private final void jbInit()
	{
	mainPanel.setLayout(mainLayout);
	mainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
	mainPanel.setOpaque(false);
	backupSetTitle.setLayout(backupSetTitleLayout);
	backupToTitle.setLayout(backupToTitleLayout);
	backupSetPanel.setLayout(backupSetLayout);
	backupSetPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
	backupSetPanel.setOpaque(false);
	backupToPanel.setLayout(backupToLayout);
	backupToPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
	backupToPanel.setOpaque(false);
	setTitle(UIRes.resources.getMessage("BACKUP_OPTIONS"));
	seedLoadLabel.setBorder(BorderFactory.createEmptyBorder(2, 16, 0, 0));
	deltaPanel.setLayout(deltaLayout);
	deltaTitle.setLayout(deltaTitleLayout);
	deltaPanel.setOpaque(false);
	deltaTypePanel.setLayout(deltaTypeLayout);
	deltaTypePanel.setOpaque(false);
	// runBackup reads these commands back from deltaGroup's selection.
	incrementalRadio.setActionCommand("I");
	differentialRadio.setActionCommand("D");
	fullRadio.setActionCommand("F");
	// Full and offsite are the defaults before any set is chosen.
	fullRadio.setSelected(true);
	offsiteRadio.setSelected(true);
	seedLoadDestField.setBorder(BorderFactory.createEmptyBorder(0, 16, 0, 0));
	// This field stays disabled until seed load is selected (see onModeChanged).
	seedLoadDestField.setEnabled(false);
	seedLoadOptionsPanel.setLayout(seedLoadOptionsLayout);
	seedLoadRadio.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
	seedLoadRadioPanel.setLayout(seedLoadRadioLayout);
	seedLoadRadioPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
	seedLoadRadioPanel.setOpaque(false);
	seedLoadOptionsPanel.setOpaque(false);
	deltaOptionsPanel.setLayout(deltaOptionsLayout);
	deltaOptionsPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
	deltaOptionsPanel.setOpaque(false);
	backupSetTitle.add(backupSetPanel, BorderLayout.NORTH);
	backupSetTitle.add(backupSetPanel, BorderLayout.NORTH);
	backupToTitle.add(backupToPanel, BorderLayout.NORTH);
	backupSetPanel.add(backupSetCombo,  BorderLayout.CENTER);
	modeGroup.add(offsiteRadio);
	modeGroup.add(seedLoadRadio);
	// mainPanel holds the set title to the north, destSelector in the center and deltaPanel to the
	// south; deltaPanel holds the backup-to title to the north and the delta title in the center.
	mainPanel.add(deltaPanel, BorderLayout.SOUTH);
	deltaTypePanel.add(fullRadio);
	deltaTypePanel.add(differentialRadio);
	deltaTypePanel.add(incrementalRadio);
	deltaOptionsPanel.add(fullDeltaNote, BorderLayout.NORTH);
	deltaTitle.add(deltaOptionsPanel, BorderLayout.NORTH);
	deltaGroup.add(fullRadio);
	deltaGroup.add(differentialRadio);
	deltaGroup.add(incrementalRadio);
	mainPanel.add(backupSetTitle, BorderLayout.NORTH);
	mainPanel.add(destSelector, BorderLayout.CENTER);
	seedLoadOptionsPanel.add(seedLoadLabel, BorderLayout.CENTER);
	backupToPanel.add(seedLoadDestField, BorderLayout.CENTER);
	backupToPanel.add(seedLoadOptionsPanel, BorderLayout.NORTH);
	seedLoadOptionsPanel.add(seedLoadRadioPanel, BorderLayout.SOUTH);
	seedLoadOptionsPanel.add(offsiteRadio, BorderLayout.NORTH);
	seedLoadRadioPanel.add(seedLoadRadio, BorderLayout.NORTH);
	deltaPanel.add(deltaTitle, BorderLayout.CENTER);
	deltaPanel.add(backupToTitle, BorderLayout.NORTH);
	deltaOptionsPanel.add(deltaTypePanel, BorderLayout.CENTER);
	}

private final void initDestinations()
	{
	getCenterPanel().add(mainPanel, BorderLayout.NORTH);
	// The toggle panel sits in the button row, not in mainPanel, so it stays visible when the
	// delta area is hidden.
	getButtonPanel().add(optionsPanel);

	// preset the start path here
	String dir = System.getProperty("user.home");
	// The user's home directory is preset only if it exists; otherwise the chooser keeps its own
	// path.
	if (new File(dir).exists())
		{
		seedLoadDestField.setPath(dir);
		}
	}

private final void addListeners()
	{
	backupSetCombo.addItemListener(new SelectionListener(this));
	seedLoadRadio.addItemListener(new ItemStateHandler(this));
	}

private final void onModeChanged(ItemEvent e)
	{
	// SELECTED means seed load was chosen. Choosing offsite deselects the seed radio, so the same
	// code restores the radios.
	boolean state = e.getStateChange() == ItemEvent.SELECTED;
	seedLoadDestField.setEnabled(state);
	fullDeltaNote.setVisible(state);
	deltaTypePanel.setVisible(!state);
	// force resizing the dialog since a component was hidden
	pack();
	}

/**
 * Loads the existing backup sets into the backup set combo box.
 */

protected final void loadBackupSets()
	{
	LabeledValue[] lvalues = null;
	ArrayList list = JobRegistry.getBackupSets();

	// When there are no backup sets, a single placeholder item is shown and OK is disabled,
	// because there is nothing to run.
	if (list == null)
		{
		lvalues = new LabeledValue[1];
		lvalues[0] = new LabeledValue(noExistingBackupText);
		okButton.setEnabled(false);
		}
	else
		{
		lvalues = new LabeledValue[list.size()];
		for (int i = 0; i < list.size(); ++i)
			{
			Object o = list.get(i);
			if (o instanceof BackupSet)
				{
				BackupSet ds = (BackupSet) o;
				lvalues[i] = new LabeledValue(ds, ds.getName());
				}
			}
		}

	backupSetCombo.setModel(new DefaultComboBoxModel(lvalues));
	// This clears the selection; init later selects index 0 once listeners are attached.
	backupSetCombo.setSelectedIndex(-1);		
	// On the first load, optionsVisible is true and the flag is false, so the delta area is hidden
	// and the icon becomes plus.
	setOptionsVisible(false);
	}

/**
 * Called to update the options panel for the specified backup
 * set.
 *
 * @param ds <code>BackupSet</code> instance for the current set.
 */
private final void updateForSet(BackupSet ds)
	{
	updateSetName(ds);
	updateBackupTo(ds);
	updateDeltaOptions(ds);
	// pack runs last, because all three updates can change text lengths or visibility.
	pack();
	}

/**
 * Called to show the backup type of the specified backup
 * set.
 */
private final void updateSetName(BackupSet ds)
	{
	// A null set is shown as type "FILE" with an empty name; the third argument is always empty
	// here.
	String typeId = "FILE";
	String typeName = "";
	if (ds != null)
		{
		typeId = ds.getTypeId();
		typeName = ds.getTypeName();
		}

	destSelector.showBackupType(typeId, typeName, "");
	}

/**
 * Called to update the offsite/local backup options for
 * the specified backup set instance.
 */
private final void updateBackupTo(BackupSet ds)
	{
	// A missing set or missing local settings counts as local copy off and verify off.
	boolean autoReplicate = false;
	boolean verifyEnabled = false;
	if (ds != null)
		{
		LocalBackupSettings lbs = ds.getLocalBackupSettings();
		if (lbs != null)
			{
			autoReplicate = lbs.isLocalEnabled();
			verifyEnabled = lbs.isVerifyAfter();
			}
		}

	/*
	 * offsite is always preselected; its text and the local copy
	 * note depend on the local backup settings of the set.
	 */
	offsiteRadio.setSelected(true);	
	// There are three cases. With no local copy, the offsite text shows and the label is hidden.
	// With local copy and verify, the radio shows the local copy text and the label is hidden.
	// With local copy and no verify, the offsite text shows and the label is visible.
	if (autoReplicate)
		{
		if (verifyEnabled)
			{
			offsiteRadio.setText(localCopyText);
			seedLoadLabel.setVisible(false);
			}
		else
			{
			offsiteRadio.setText(offsiteText);
			seedLoadLabel.setVisible(true);
			}
		}
	else
		{
		offsiteRadio.setText(offsiteText);
		seedLoadLabel.setVisible(false);
		}	
	}

/**
 * Called to enable/disable the delta options radios
 * depending on the current backup set.
 */
private final void updateDeltaOptions(BackupSet ds)
	{
	// The title gets the disabled suffix when the set is null or delta is off for it.
	boolean enabled = ds != null && ds.isDeltaEnabled();
	String label = deltaTypeText;
	if (!enabled)
		{
		label += " (" + disabledText + ")";
		}
	deltaTitle.setLabelText(label);

	// Full is selected first, so a disabled set or any mode other than "D" or "I" ends on Full.
	fullRadio.setSelected(true);

	// Visibility follows the seed-load radio, the same rule as onModeChanged.
	boolean seedLoadVisible = seedLoadRadio.isSelected();
	fullDeltaNote.setVisible(seedLoadVisible);
	deltaTypePanel.setVisible(!seedLoadVisible);

	if (enabled)
		{
		setDeltaEnabled(true);
		String mode = ds.getDeltaMode();			
		if ("D".equals(mode))
			{
			differentialRadio.setSelected(true);
			}
		else if ("I".equals(mode))
			{
			incrementalRadio.setSelected(true);
			}
		}
	else
		{
		setDeltaEnabled(false);
		}		
	}

/**
 * Set delta buttons enabled/disabled.
 */
private final void setDeltaEnabled(boolean flag)
	{
	fullDeltaNote.setEnabled(flag);
	fullRadio.setEnabled(flag);
	differentialRadio.setEnabled(flag);
	incrementalRadio.setEnabled(flag);
	return;
	}

/**
 * Called to show/hide the advanced options panel.
 */
private final void setOptionsVisible(boolean flag)
	{
	// If the state is unchanged, it returns early to skip the repack.
	if (optionsVisible == flag)
		{
		return;
		}

	deltaPanel.setVisible(flag);

	if (flag)
		{
		optionsPanel.setToggleIcon(minusIcon);
		}
	else
		{
		optionsPanel.setToggleIcon(plusIcon);
		}
	optionsVisible = flag;
	pack();
	}

/**
 * Execute a normal backup.
 */
private final void runBackup(Window owner, BackupSet ds, String start)
        throws LotusExpt, MSExchangeExpt, SQLServerExpt.SQLServerNotInstalled,
	SQLServerExpt.UnableToLoadLibrary, SystemStateExpt.SystemStateNotAvailable,
	Windows2008Exception, ShadowProtectException3,
	IOException, SQLException
	{
	// If any argument is null, nothing starts, and doOK still closes the dialog afterwards.
	if (owner == null || ds == null || start == null)
		{
		return;
		}
	// "F" is used when no delta radio is selected.
	String dt = "F";
	ButtonModel m = deltaGroup.getSelection();
	if (m != null)
		{
		dt = m.getActionCommand();
		}

	// The progress dialog is attached to the owner window by its type, or shown with no parent
	// when the owner is neither a Dialog nor a Frame.
	if (owner instanceof Dialog)
		{
		BackupProgressDialog.showInDialog((Dialog) owner, ds, start, dt);
		}
	else if (owner instanceof Frame)
		{
		BackupProgressDialog.showInFrame((Frame) owner, ds, start, dt);
		}
	else
		{
		BackupProgressDialog.show(ds, start, dt);
		}		
	}

/**
 * Execute seed load backup.
 */
private final void runSeedLoad(Window owner, BackupSet ds, String start)
        throws LotusExpt, MSExchangeExpt, SQLServerExpt.SQLServerNotInstalled,
	SQLServerExpt.UnableToLoadLibrary, SystemStateExpt.SystemStateNotAvailable,
	Windows2008Exception, IOException, SQLException
	{
	if (owner == null || ds == null || start == null)
		{
		return;
		}

	// No delta type is passed for a seed load; the destination is the chooser's path, which may be
	// the preset home directory.
	String dest = seedLoadDestField.getPath();
	if (owner instanceof Dialog)
		{
		LocalDiskBackupDialog.showInDialog((Dialog) owner, ds, start, dest);
		}
	else if (owner instanceof Frame)
		{
		LocalDiskBackupDialog.showInFrame((Frame) owner, ds, start, dest);
		}
	else
		{
		LocalDiskBackupDialog.show(ds, start, dest);
		}		
	}

/**
 * Called when the OK button is processed.
 */
protected final void doOK()
	{
	Window owner = getOwner();
	BackupSet ds = null;
	String typeId = "";

	// ds stays null unless the item is a LabeledValue that wraps a BackupSet, as with the
	// placeholder entry.
	Object o = backupSetCombo.getSelectedItem();
	if (o != null && o instanceof LabeledValue)
		{
		Object v = ((LabeledValue) o).getValue();
		if (v instanceof BackupSet)
			{
			ds = (BackupSet) v;
			}
		}
	String start = destSelector.getBackupSource();

	try
		{
		// The mode radio alone decides which run path is used.
		if (seedLoadRadio.isSelected())
			{
			// backup source to local
			runSeedLoad(owner, ds, start);	
			}
		else
			{
			// run normal background backup
			runBackup(owner, ds, start);
			}
		}
	catch (Throwable t)
		{
		// Any Throwable, including the checked exceptions the run methods declare, is shown in an
		// error box, and the dialog stays open.
		t.printStackTrace();
		JOptionPane.showMessageDialog(this, t.toString(), getTitle(),
			JOptionPane.ERROR_MESSAGE);
		return;
		}

	// The dialog closes only after a run method returns normally.
	closeDialog();
	}

/*
 * Static access to the private members.
 */
static final void notifySetSelected(BackupOptionsPanel panel, BackupSet ds)
	{
	panel.updateForSet(ds);
	}

static final void notifyModeChanged(BackupOptionsPanel panel, ItemEvent e)
	{
	panel.onModeChanged(e);
	}

static final boolean isOptionsVisible(BackupOptionsPanel panel)
	{
	return panel.optionsVisible;
	}

static final void applyOptionsVisible(BackupOptionsPanel panel, boolean flag)
	{
	panel.setOptionsVisible(flag);
	}
}
