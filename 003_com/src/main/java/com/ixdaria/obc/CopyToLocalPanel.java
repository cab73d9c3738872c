/*
 * Builds the backup set form section for copying backups to a local disk: an enable checkbox, a
 * destination chooser, retention options and a skip-offsite checkbox. createPanel constructs it
 * and picks a platform default path. onBackupSetChanged copies the backup set's
 * LocalBackupSettings into the widgets, and refreshContent reads the widgets into a fresh
 * LocalBackupSettings and stores it back on the backup set. Checkbox listeners are given the
 * panel, and the static bridges at the end give outside code access to the private enabling
 * methods.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class CopyToLocalPanel extends BackupSetPanel
{
	/**
	 * Icons load from the classpath through the shared classCache, which stays unset until the
	 * first of these lines runs. The field has no initializer, so static initialization does not
	 * reset it afterwards.
	 */
	private static final Icon offsiteBackgroundIcon = new ImageIcon((CopyToLocalPanel.classCache == null ? (CopyToLocalPanel.classCache = loadClass("com.ixdaria.obc.CopyToLocalPanel")) : CopyToLocalPanel.classCache).getResource("/images/subtitle_offsitebk.png"));
	private static final Icon retentionIcon = new ImageIcon((CopyToLocalPanel.classCache == null ? (CopyToLocalPanel.classCache = loadClass("com.ixdaria.obc.CopyToLocalPanel")) : CopyToLocalPanel.classCache).getResource("/images/subtitle_retention.png"));
	private static final Icon copyToIcon = new ImageIcon((CopyToLocalPanel.classCache == null ? (CopyToLocalPanel.classCache = loadClass("com.ixdaria.obc.CopyToLocalPanel")) : CopyToLocalPanel.classCache).getResource("/images/subtitle_copyto.png"));
	
	protected NamedValue[] destinationTypes = {new NamedValue("DAYS", UIRes.res.getMessage("DAY_S")), new NamedValue("JOBS", UIRes.res.getMessage("JOB_S"))};
	/**
	 * Handed to retentionDaysField; the order is days first, then jobs, matching destinationTypes.
	 */
	protected String[] invalidMessages = {UIRes.res.getMessage("INVALID_DAY_NUMBER_RETENTION_POLICY"), UIRes.res.getMessage("INVALID_JOB_NUMBER_RETENTION_POLICY")};
	/**
	 * Static and changed by initDefaultPath, so every instance shares the last platform default;
	 * Windows keeps this value.
	 */
	protected static String defaultLocalPath = "C:\\LocalBackup\\";
	
	BorderLayout rootLayout = new BorderLayout(0, 2);
	LnfCheckBox copyToLocalCheckBox = new LnfCheckBox(UIRes.res.getMessage("COPY_TO_LOCAL_HARD_DISK"));
	JPanel contentPanel = new JPanel();
	BorderLayout copyToLayout = new BorderLayout(0, 4);
	IconTextButton copyToPanel = new IconTextButton(UIRes.res.getMessage("COPY_TO"), copyToIcon);
	BorderLayout copyToPanelLayout = new BorderLayout();
	DirectoryChooserPanel destinationField = new DirectoryChooserPanel(UIRes.res.getMessage("CHANGE_DESTINATION"));
	IconTextButton retentionPanel = new IconTextButton(UIRes.res.getMessage("RETENTION_POLICY"), retentionIcon);
	BorderLayout retentionLayout = new BorderLayout();
	JPanel retentionOptionsPanel = new JPanel();
	GridLayout retentionGridLayout = new GridLayout(0, 1, 0, 2);
	LnfCheckBox removeDeletedCheckBox = new LnfCheckBox(UIRes.res.getMessage("REMOVE_DELETED_FILES_IN_RETENTION_AREA"));
	KeepDeletedFilesPanel retentionDaysField = new KeepDeletedFilesPanel();
	IconTextButton offsitePanel = new IconTextButton(UIRes.res.getMessage("OFFSITE_BACKUP"), offsiteBackgroundIcon);
	BorderLayout offsiteLayout = new BorderLayout();
	JPanel offsiteOptionsPanel = new JPanel();
	BorderLayout offsiteOptionsLayout = new BorderLayout();
	LnfCheckBox skipBackupCheckBox = new LnfCheckBox(UIRes.res.getMessage("SKIP_BACKUP_TO_OFFSITE_BACKUP_SERVER"));
	static Class classCache;

	/**
	 * Private: instances come from createPanel, which also sets the default path. Setup errors are
	 * printed and leave a partly built panel.
	 */
	private CopyToLocalPanel()
	{
		try
		{
			buildLayout();
			initRetentionValidation();
			addListeners();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Resulting tree: copyToLocalCheckBox on top, then contentPanel holding the destination
	 * section north, retention in the center and offsite south.
	 */
	private final void buildLayout()
	{
		setLayout(rootLayout);
		contentPanel.setLayout(copyToLayout);
		offsitePanel.setLayout(offsiteLayout);
		copyToPanel.setLayout(copyToPanelLayout);
		retentionPanel.setLayout(retentionLayout);
		setOpaque(false);
		contentPanel.setOpaque(false);
		retentionOptionsPanel.setLayout(retentionGridLayout);
		retentionOptionsPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		retentionOptionsPanel.setOpaque(false);
		offsiteOptionsPanel.setLayout(offsiteOptionsLayout);
		offsiteOptionsPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		offsiteOptionsPanel.setOpaque(false);
		retentionDaysField.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, -4));
		destinationField.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		// Both checkboxes start selected; onBackupSetChanged replaces these states.
		copyToLocalCheckBox.setSelected(true);
		removeDeletedCheckBox.setSelected(true);
		add(copyToLocalCheckBox, BorderLayout.NORTH);
		add(contentPanel, BorderLayout.CENTER);
		offsitePanel.add(offsiteOptionsPanel, BorderLayout.NORTH);
		retentionPanel.add(retentionOptionsPanel, BorderLayout.NORTH);
		retentionOptionsPanel.add(removeDeletedCheckBox);
		retentionOptionsPanel.add(retentionDaysField);
		contentPanel.add(copyToPanel, BorderLayout.NORTH);
		copyToPanel.add(destinationField, BorderLayout.NORTH);
		offsiteOptionsPanel.add(skipBackupCheckBox, BorderLayout.NORTH);
		contentPanel.add(offsitePanel, BorderLayout.SOUTH);
		contentPanel.add(retentionPanel, BorderLayout.CENTER);
	}

	private final void initRetentionValidation()
	{
		retentionDaysField.setErrorMessages(invalidMessages);
	}

	private final void addListeners()
	{
		copyToLocalCheckBox.addItemListener(new ToggleStateListener(this));
		removeDeletedCheckBox.addItemListener(new ToggleItemListener(this));
	}
	
	/**
	 * The retention field follows both switches: with enabled true but removeDeletedCheckBox
	 * cleared, it is still disabled.
	 */
	private final void applyDestinationEnabled(boolean enabled)
	{
		destinationField.setEnabled(enabled);
		removeDeletedCheckBox.setEnabled(enabled);

        if ( enabled && removeDeletedCheckBox.isSelected()) {
			applyRetentionEnabled( true );
		}
		else {
			applyRetentionEnabled( false );
		}

		skipBackupCheckBox.setEnabled(enabled);
	}

	private final void applyRetentionEnabled(boolean enabled)
	{
		retentionDaysField.setEnabled(enabled);
	}
	
	/**
	 * Windows keeps C:\LocalBackup\, NetWare gets SYS:\LocalBackup\ and any other system gets
	 * /LocalBackup/; only paths loaded afterwards see the change.
	 */
	private final void initDefaultPath()
	{
		if (!SystemEnvironment.IS_WINDOWS)
		{
			if (SystemEnvironment.IS_NETWARE)
			{
				defaultLocalPath = "SYS:\\LocalBackup\\";
			}
			else
			{
				defaultLocalPath = "/LocalBackup/";
			}
		}
	}

	/**
	 * Every save and load helper treats null settings as absent: saves do nothing, and loads fall
	 * back to defaults.
	 */
	protected final void saveDestination(LocalBackupSettings settings)
	{
		if (settings != null)
		{
			settings.setPath(destinationField.getPath());
		}
	}

	protected final void loadDestination(LocalBackupSettings settings)
	{
		String localPath = "";
		
		if (settings != null)
		{
			localPath = settings.getPath();
		}
		
		// A null or empty stored path also falls back to the default.
		if (localPath == null || "".equals(localPath))
		{
			localPath = defaultLocalPath;
		}
		
		destinationField.setPath(localPath);
	}

	/**
	 * The skip-offsite choice is kept in the settings' verify-after flag, and loadSkipOffsite
	 * reads it back from there.
	 */
	protected final void saveSkipOffsite(LocalBackupSettings settings)
	{
		if (settings != null)
		{
			settings.setVerifyAfter(skipBackupCheckBox.isSelected());
		}
	}

	protected final void loadSkipOffsite(LocalBackupSettings settings)
	{
		boolean skipOffsite = false;
		
		if (settings != null)
		{
			skipOffsite = settings.isVerifyAfter();
		}
		
		skipBackupCheckBox.setSelected(skipOffsite);
	}
	
	/**
	 * Only the auto-trim flag is guarded here; the days and unit helpers check null on their own.
	 */
	protected final void saveRetention(LocalBackupSettings settings, int days)
	{
		if (settings != null)
		{
			settings.setAutoTrim(removeDeletedCheckBox.isSelected());
		}

		saveRetentionDays(settings, days);
		saveRetentionUnit(settings);
	}
	
	/**
	 * With null settings this gives auto-trim off, a count of 7 and the DAYS unit.
	 */
	protected final void loadRetention(LocalBackupSettings settings)
	{
		boolean autoTrim = false;
		
		if (settings != null)
		{
			autoTrim = settings.isAutoTrim();
		}
		
		removeDeletedCheckBox.setSelected(autoTrim);
		
		loadRetentionDays(settings);
		loadRetentionUnit(settings);
	}

	/**
	 * Any exception from the field passes to the caller, which decides whether it matters.
	 */
	protected final int getRetentionDays() throws Exception
	{
		return retentionDaysField.getDays();
	}

	protected final void saveRetentionDays(LocalBackupSettings settings, int days)
	{
		if (settings != null)
		{
			settings.setRetentionCount(days);
		}
	}
	
	protected final void loadRetentionDays(LocalBackupSettings settings)
	{
		int days = 7;
		
		if (settings != null)
		{
			days = settings.getRetentionCount();
		}
		
		retentionDaysField.setDays(days);
	}

	protected final void saveRetentionUnit(LocalBackupSettings settings)
	{
		if (settings != null)
		{
			settings.setRetentionUnit(retentionDaysField.getUnit());
		}
	}
	
	protected final void loadRetentionUnit(LocalBackupSettings settings)
	{
		String unit = "DAYS";
		
		if (settings != null)
		{
			unit = settings.getRetentionUnit();
		}
		
		retentionDaysField.setUnit(unit);
	}

	/**
	 * Sets the platform default after construction, so it is in place before any settings are
	 * loaded.
	 */
	public static final BackupSetPanel createPanel()
	{
		CopyToLocalPanel panel = new CopyToLocalPanel();

		panel.initDefaultPath();
		
		return panel;
	}

	public final void refreshContent() throws Exception
	{
		// Used when the field's value cannot be read and the retention option is off: for example,
		// with copying disabled and bad text, 7 is saved.
		int retentionDays = 7;
		
		if (backupSet == null) return;

		try
		{
			retentionDays = getRetentionDays();
		}
		catch (Exception ex)
		{
			// an invalid retention value only matters when the retention option is in use
			if (copyToLocalCheckBox.isSelected() && (removeDeletedCheckBox.isSelected()))
			{
				throw ex;
			}
		}

		// A new settings object is built each time and replaces the one on the backup set.
		LocalBackupSettings settings = new LocalBackupSettings(ServerMode.getContext());
		
		settings.setLocalEnabled(copyToLocalCheckBox.isSelected());
		
		saveDestination(settings);
		saveRetention(settings, retentionDays);
		saveSkipOffsite(settings);
		
		backupSet.setLocalBackupSettings(settings);
	}
	
	/**
	 * With no backup set every widget gets its default and copying is unchecked.
	 */
	protected final void onBackupSetChanged()
	{
		LocalBackupSettings destination = null;
		boolean enabled = false;
		
		if (backupSet != null)
		{
			destination = backupSet.getLocalBackupSettings();
			enabled = destination.isLocalEnabled();
		}
		
		copyToLocalCheckBox.setSelected(enabled);
		
		loadDestination(destination);
		loadRetention(destination);
		loadSkipOffsite(destination);
	}
	
    /**
     * Wraps the checked exception in an unchecked error so the static initializers can call it.
     */
    static final Class loadClass(String name)
    {
        try
        {
            return Class.forName(name);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
    
    /**
     * These bridges pass straight through to the private enablers for code outside the class.
     */
    static final void setDestinationEnabledFromInner(CopyToLocalPanel panel, boolean enabled)
    {
		panel.applyDestinationEnabled(enabled);
    }

    static final void setRetentionEnabledFromInner(CopyToLocalPanel panel, boolean enabled)
    {
		panel.applyRetentionEnabled(enabled);
    }
}
