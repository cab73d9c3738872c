/*
 * Swing panel for a backup set's file options: temporary folder, symbolic links, volume shadow
 * copy, archived log deletion, transfer block size and file permissions. createPanel builds it and
 * hides rows the current OS cannot use. onBackupSetChanged then shows or hides sections for the
 * set's type and loads values into the widgets. refreshContent checks the typed retention days
 * first and then writes every value back to the set. Many load and save methods skip a row that is
 * hidden, so visibility must be settled before data moves in either direction.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class FileBackupOptionsPanel extends BackupSetPanel
{
	private static final Icon tempFolderIcon = new ImageIcon( FileBackupOptionsPanel.class.getResource( "/images/subtitle_tempfolder.png" ) );
	private static final Icon symlinkIcon = new ImageIcon( FileBackupOptionsPanel.class.getResource( "/images/subtitle_symlink.png" ) );
	private static final Icon vssIcon = new ImageIcon( FileBackupOptionsPanel.class.getResource( "/images/subtitle_vss.png" ) );
	private static final Icon recycleBinIcon = new ImageIcon( FileBackupOptionsPanel.class.getResource( "/images/subtitle_recyclebin.png" ) );
	private static final Icon advancedIcon = new ImageIcon( FileBackupOptionsPanel.class.getResource( "/images/subtitle_advsetting.png" ) );

	/**
	 * Ids are byte counts and names are kibibyte counts, e.g. 131072 is shown as "128" next to the
	 * KBYTE_S label.
	 */
	protected IdName[] blockSizes = { new IdName( 1024, "1" ), new IdName( 2048, "2" ), new IdName( 4096, "4" ), new IdName( 8192, "8" ), new IdName( 16384, "16" ), new IdName( 32768, "32" ), new IdName( 65536, "64" ), new IdName( 131072, "128" ), new IdName( 262144, "256" ) };

	/**
	 * Preset choices only. The combo box is editable, so other day counts can be typed and are
	 * parsed in getRetentionDays.
	 */
	protected NumberItem[] retentionDays = { new NumberItem( 1 ), new NumberItem( 2 ), new NumberItem( 3 ), new NumberItem( 4 ), new NumberItem( 5 ), new NumberItem( 6 ), new NumberItem( 7 ), new NumberItem( 8 ), new NumberItem( 9 ), new NumberItem( 10 ), new NumberItem( 14 ), new NumberItem( 21 ), new NumberItem( 28 ), new NumberItem( 60 ), new NumberItem( 100 ), new NumberItem( 365 ) };

	JPanel contentPanel = new JPanel();
	BorderLayout mainLayout = new BorderLayout( 0, 4 );

	IconTextButton tempDirRow = new IconTextButton( UIRes.res.getMessage( "TEMPORARY_DIRECTORY" ), tempFolderIcon );
	BorderLayout tempDirLayout = new BorderLayout();
	/**
	 * Only one of tempDirField and tempDirChooser is visible at a time; loadTempDir picks which,
	 * and getTempDirPath reads from the visible one.
	 */
	DirectoryChooserPanel tempDirField = new DirectoryChooserPanel( UIRes.res.getMessage( "CHANGE_TEMPORARY_DIRECTORY" ) );
	PathChooserPanel tempDirChooser = new PathChooserPanel( UIRes.res.getMessage( "CHANGE_TEMPORARY_DIRECTORY" ) );

	BorderLayout contentLayout = new BorderLayout( 0, 4 );

	JPanel symlinkPanel = new JPanel();
	BorderLayout symlinkLayout = new BorderLayout( 0, 4 );
	IconTextButton symlinkRow = new IconTextButton( UIRes.res.getMessage( "SYMBOLIC_LINK" ), symlinkIcon );
	BorderLayout symlinkRowLayout = new BorderLayout();
	JPanel followPanel = new JPanel();
	BorderLayout followLayout = new BorderLayout();
	LnfCheckBox followSymlinkCheck = new LnfCheckBox( UIRes.res.getMessage( "FOLLOW_SYMBOLIC_LINK" ) );

	IconTextButton vssRow = new IconTextButton( UIRes.res.getMessage( "VOLUME_SHADOW_COPY" ), vssIcon );
	BorderLayout vssLayout = new BorderLayout();
	AclPanel vssPanel = new AclPanel();

	IconTextButton archiveRow = new IconTextButton( UIRes.res.getMessage( "ARCHIVED_LOG_DELETION" ), recycleBinIcon );
	BorderLayout archiveLayout = new BorderLayout();
	JPanel archivePanel = new JPanel();
	GridLayout archiveGrid = new GridLayout( 0, 1, 0, 2 );
	LnfCheckBox noDeleteCheck = new LnfCheckBox( UIRes.res.getMessage( "DO_NOT_DEL_ARCHIVED_LOGS_AFTER_BACKUP" ) );
	JPanel retentionPanel = new JPanel();
	FlowLayout retentionFlow = new FlowLayout( FlowLayout.LEFT, 4, 0 );
	JIxdariaLabel retentionLabel = new JIxdariaLabel( UIRes.res.getMessage( "DELETE_ARCHIVED_LOGS_OLDER_THAN" ) + " :" );
	DaysComboBox retentionCombo = new DaysComboBox();
	JIxdariaLabel daysLabel = new JIxdariaLabel( UIRes.res.getMessage( "DAY_S" ) );

	IconTextButton advancedRow = new IconTextButton( UIRes.res.getMessage( "ADVANCED_OPTIONS" ), advancedIcon );
	BorderLayout advancedLayout = new BorderLayout();
	JPanel advancedPanel = new JPanel();
	BorderLayout advancedPanelLayout = new BorderLayout( 0, 2 );
	JPanel blockPanel = new JPanel();
	FlowLayout blockFlow = new FlowLayout( FlowLayout.LEFT, 4, 0 );
	JIxdariaLabel blockLabel = new JIxdariaLabel( UIRes.res.getMessage( "TRANSFER_BLOCK_SIZE" ) + " :" );
	StyledComboBox blockCombo = new StyledComboBox();
	JIxdariaLabel blockUnitLabel = new JIxdariaLabel( UIRes.res.getMessage( "KBYTE_S" ) );
	LnfCheckBox permCheck = new LnfCheckBox( UIRes.res.getMessage( "BACKUP_FILE_PERMISSIONS" ) );

	JPanel tempRemovePanel = new JPanel();
	BorderLayout tempRemoveLayout = new BorderLayout();
	JPanel tempRemoveSouthPanel = new JPanel();
	BorderLayout tempRemoveSouthLayout = new BorderLayout();
	LnfCheckBox removeTempCheck = new LnfCheckBox( UIRes.res.getMessage( "REMOVE_TEMPORARY_FILES_AFTER_BACKUP" ) );

	/**
	 * Private so that callers go through createPanel, which also hides options the platform does
	 * not support. Any exception during setup is printed and swallowed, leaving a partly built
	 * panel.
	 */
	private FileBackupOptionsPanel()
	{
		try
		{
			initLayout();
			initModels();
			initListeners();
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	private final void initLayout()
	{
		setLayout( mainLayout );
		contentPanel.setLayout( contentLayout );
		vssRow.setLayout( vssLayout );
		advancedRow.setLayout( advancedLayout );
		tempDirRow.setLayout( tempDirLayout );
		symlinkRow.setLayout( symlinkRowLayout );

		setOpaque( false );
		contentPanel.setOpaque( false );
		advancedPanel.setLayout( advancedPanelLayout );
		followPanel.setLayout( followLayout );
		followPanel.setBorder( BorderFactory.createEmptyBorder( 2, 20, 10, 20 ) );
		followPanel.setOpaque( false );
		blockPanel.setLayout( blockFlow );
		advancedPanel.setBorder( BorderFactory.createEmptyBorder( 2, 20, 10, 20 ) );
		advancedPanel.setOpaque( false );
		blockLabel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 4 ) );
		blockPanel.setBorder( BorderFactory.createEmptyBorder( 0, -4, 0, -4 ) );
		blockPanel.setOpaque( false );
		symlinkPanel.setLayout( symlinkLayout );
		symlinkPanel.setOpaque( false );
		vssPanel.setBorder( BorderFactory.createEmptyBorder( 2, 20, 10, 20 ) );
		vssPanel.setOpaque( false );
		archiveRow.setLayout( archiveLayout );
		archivePanel.setBorder( BorderFactory.createEmptyBorder( 2, 20, 10, 20 ) );
		archivePanel.setOpaque( false );
		archivePanel.setLayout( archiveGrid );
		retentionPanel.setLayout( retentionFlow );
		retentionLabel.setBorder( BorderFactory.createEmptyBorder( 0, 0, 0, 4 ) );
		retentionPanel.setBorder( BorderFactory.createEmptyBorder( 0, 12, 0, -4 ) );
		retentionPanel.setOpaque( false );
		// Editable, so the editor may hold free text rather than a NumberItem.
		retentionCombo.setEditable( true );

		tempRemovePanel.setLayout( tempRemoveLayout );
		tempRemovePanel.setBorder( BorderFactory.createEmptyBorder( 2, 20, 10, 20 ) );
		tempRemovePanel.setOpaque( false );
		tempRemoveSouthPanel.setBorder( BorderFactory.createEmptyBorder( 2, 0, 0, 0 ) );
		tempRemoveSouthPanel.setOpaque( false );
		tempRemoveSouthPanel.setLayout( tempRemoveSouthLayout );
		tempRemoveLayout.setVgap( 2 );

		blockPanel.add( blockLabel );
		blockPanel.add( blockCombo );
		blockPanel.add( blockUnitLabel );

		symlinkPanel.add( symlinkRow, BorderLayout.NORTH );
		symlinkRow.add( followPanel, BorderLayout.NORTH );
		followPanel.add( followSymlinkCheck, BorderLayout.NORTH );

		symlinkPanel.add( vssRow, BorderLayout.CENTER );
		vssRow.add( vssPanel, BorderLayout.NORTH );

		advancedPanel.add( permCheck, BorderLayout.CENTER );
		advancedPanel.add( blockPanel, BorderLayout.NORTH );

		add( tempDirRow, BorderLayout.NORTH );
		add( advancedRow, BorderLayout.SOUTH );
		add( contentPanel, BorderLayout.CENTER );
		contentPanel.add( symlinkPanel, BorderLayout.NORTH );
		contentPanel.add( archiveRow, BorderLayout.CENTER );
		archivePanel.add( noDeleteCheck );
		archivePanel.add( retentionPanel );
		retentionPanel.add( retentionLabel );
		retentionPanel.add( retentionCombo );
		retentionPanel.add( daysLabel );

		archiveRow.add( archivePanel, BorderLayout.NORTH );
		advancedRow.add( advancedPanel, BorderLayout.NORTH );

		// The temporary-folder row holds both path widgets plus the remove-temp-files check box in
		// the south panel, whose visibility controls whether that flag is saved or loaded.
		tempDirRow.add( tempRemovePanel, BorderLayout.NORTH );
		tempRemovePanel.add( tempDirField, BorderLayout.CENTER );
		tempRemovePanel.add( tempDirChooser, BorderLayout.NORTH );
		tempRemovePanel.add( tempRemoveSouthPanel, BorderLayout.SOUTH );

		tempRemoveSouthPanel.add( removeTempCheck, BorderLayout.WEST );
	}

	private final void initModels()
	{
		blockCombo.setModel( new DefaultComboBoxModel( blockSizes ) );
		retentionCombo.setModel( new DefaultComboBoxModel( retentionDays ) );
	}

	private final void initListeners()
	{
		// The listener gets this panel, and setRetentionEnabledFor is the static hook through
		// which outside code can switch the retention widgets.
		noDeleteCheck.addItemListener( new CheckStateListener3( this ) );
	}

	private final void setRetentionEnabled( boolean enable )
	{
		retentionLabel.setEnabled( enable );
		retentionCombo.setEnabled( enable );
		daysLabel.setEnabled( enable );
	}

	/**
	 * Windows hides the symbolic-link row, NetWare hides both the symbolic-link and shadow-copy
	 * rows, and every other platform hides the shadow-copy row. Later loads and saves check these
	 * flags.
	 */
	private final void hideUnsupportedOptions()
	{
		if( LicenseFlags.IS_WINDOWS )
		{
			symlinkRow.setVisible( false );
		}
		else if( LicenseFlags.IS_NETWARE )
		{
			symlinkRow.setVisible( false );
			vssRow.setVisible( false );
		}
		else
		{
			vssRow.setVisible( false );
		}
	}

	protected final void saveFromModel()
	{
		saveBlockSize();
		saveBackupPermissions();
	}

	protected final void loadIntoModel()
	{
		loadBlockSize();
		loadBackupPermissions();
	}

	protected final void saveBackupPermissions()
	{
		if( backupSet == null ) return;
		backupSet.setBackupFilePermissions( permCheck.isSelected() );
	}

	protected final void loadBackupPermissions()
	{
		// With no backup set, the check box defaults to selected.
		boolean newState = true;
		if( backupSet != null ) newState = backupSet.isBackupFilePermissions();
		permCheck.setSelected( newState );
	}

	/**
	 * Returns -1 when deletion is turned off. The editor's item is read, not the selected item, so
	 * typed text counts. Examples: " 45 " gives 45, while "-3" and "abc" both throw with the typed
	 * text in the message.
	 */
	protected final int getRetentionDays() throws Exception
	{
		if( noDeleteCheck.isSelected() ) return -1;
		Object item = retentionCombo.getEditor().getItem();
		if( item instanceof NumberItem ) return ( ( NumberItem ) item ).getValue();
		try
		{
			int days = Integer.parseInt( item.toString().trim() );
			if( days < 0 ) throw new Exception( UIRes.res.getMessage( "INVALID_DAY_NUMBER_ARCHIVED_LOG_DELETION" ) + " - \"" + item.toString() + "\"" );
			return days;
		}
		catch( Exception e )
		{
			throw new Exception( UIRes.res.getMessage( "INVALID_DAY_NUMBER_ARCHIVED_LOG_DELETION" ) + " - \"" + item.toString() + "\"" );
		}
	}

	protected final void setRetentionDays( int days )
	{
		if( backupSet == null ) return;
		backupSet.setArchivedLogRetentionDays( days );
	}

	/**
	 * A stored negative value means "do not delete": the check box is ticked and the combo falls
	 * back to 60. A value not in the presets, such as 45, is placed in the editor as the text
	 * "45".
	 */
	protected final void loadRetentionDays()
	{
		int days = 60;
		if( backupSet != null ) days = backupSet.getArchivedLogRetentionDays();
		if( days < 0 )
		{
			noDeleteCheck.setSelected( true );
			days = 60;
		}
		else noDeleteCheck.setSelected( false );
		int index = NumberItem.indexOfValue( retentionDays, days );
		if( index != -1 ) retentionCombo.setSelectedIndex( index );
		else retentionCombo.setSelectedItem( Integer.toString( days ) );
	}

	/**
	 * Stored as "Y" or "N". When the row is hidden on this platform, the stored value is left as
	 * it is.
	 */
	protected final void saveFollowSymlink()
	{
		if( backupSet == null ) return;
		if( !symlinkRow.isVisible() ) return;
		String newYesNo = "N";
		if( followSymlinkCheck.isSelected() ) newYesNo = "Y";
		backupSet.setFollowSymlink( newYesNo );
	}

	protected final void loadFollowSymlink()
	{
		if( !symlinkRow.isVisible() ) return;
		boolean newState = false;
		if( backupSet != null )
		{
			if( "Y".equals( backupSet.getFollowSymlink() ) ) newState = true;
		}
		followSymlinkCheck.setSelected( newState );
	}

	protected final String getTempDirPath()
	{
		String value = "";
		if( tempDirChooser.isVisible() ) value = tempDirChooser.getPath();
		else value = tempDirField.getPath();
		return value;
	}

	protected final void saveTempDir() throws Exception
	{
		if( backupSet == null ) return;
		String path = getTempDirPath();
		// For this set type the temporary folder may not lie inside the backup source; the
		// exception stops the save before the path is stored.
		if( "Microsoft Windows System Backup".equals( backupSet.getType() ) )
		{
			if( backupSet.isInSource( path ) ) throw new Exception( UIRes.res.getMessage( "BU_SOURCE_CANNOT_INCLUDE_TEMP_DIR_MSG" ) );
		}
		backupSet.setTempDir( path );
		// The remove-temp-files flag is saved only when its panel is visible, which depends on the
		// set type.
		if( tempRemoveSouthPanel.isVisible() )
		{
			backupSet.setRemoveTempFiles( removeTempCheck.isSelected() );
		}
	}

	protected final void loadTempDir()
	{
		String path = "";
		if( backupSet != null ) path = backupSet.getTempDir();
		String backupType = "FILE";
		if( backupSet != null ) backupType = backupSet.getType();
		// The path chooser is used for the Windows system backup type, or for System State on
		// Windows 2008. Every other type gets the plain directory field.
		if( ( !"Microsoft Windows System Backup".equals( backupType ) ) && ( !"System State".equals( backupType ) || !LicenseFlags.IS_WINDOWS_2008 ) )
		{
			tempDirChooser.setVisible( false );
			tempDirField.setVisible( true );
			tempDirField.setPath( path );
		}
		else
		{
			tempDirField.setVisible( false );
			tempDirChooser.setVisible( true );
			tempDirChooser.setPath( path );
		}
		// Safe with no backup set: the type then defaults to FILE, and onBackupSetChanged has
		// already hidden this panel for FILE before calling here.
		if( tempRemoveSouthPanel.isVisible() ) removeTempCheck.setSelected( backupSet.isRemoveTempFiles() );
	}

	protected final void saveBlockSize()
	{
		if( backupSet == null ) return;
		Object item = blockCombo.getSelectedItem();
		// Nothing is written unless the selection is an IdName, so typed or empty selections leave
		// the stored size alone.
		if( item instanceof IdName ) backupSet.setTransferBlockSize( ( ( IdName ) item ).getId() );
	}

	protected final void loadBlockSize()
	{
		// Defaults to 131072 bytes. A stored size outside the list, e.g. 100000, falls back to the
		// 131072 entry at index 7.
		long size = 131072;
		if( backupSet != null ) size = backupSet.getTransferBlockSize();
		if( blockSizes != null )
		{
			int index = IdName.indexOfId( blockSizes, size );
			if( index == -1 ) index = IdName.indexOfId( blockSizes, 131072 );
			blockCombo.setSelectedIndex( index );
		}
	}

	/**
	 * Unlike the load side, this runs even when the shadow-copy row is hidden.
	 */
	protected final void saveVssOptions()
	{
		vssPanel.saveSettings();
	}

	protected final void loadVssOptions()
	{
		if( !vssRow.isVisible() ) return;
		vssPanel.loadSettings( backupSet );
	}

	public static final BackupSetPanel createPanel()
	{
		FileBackupOptionsPanel panel = new FileBackupOptionsPanel();
		panel.hideUnsupportedOptions();
		return panel;
	}

	/**
	 * Retention is read before anything is saved, so bad day input throws with the set untouched.
	 * saveTempDir can still throw after that, but only before the later saves run.
	 */
	public final void refreshContent() throws Exception
	{
		int retentionDays = getRetentionDays();
		saveTempDir();
		saveFollowSymlink();
		saveVssOptions();
		setRetentionDays( retentionDays );
		saveFromModel();
	}

	/**
	 * A null backup set is treated as FILE. Visibility is set before the loads because
	 * loadTempDir, loadFollowSymlink and loadVssOptions check isVisible.
	 */
	protected final void onBackupSetChanged()
	{
		String backupSetType = "FILE";
		if( backupSet != null ) backupSetType = backupSet.getType();
		boolean isFile = false;
		boolean isOracle = false;
		boolean isExchange = false;
		boolean isSbu = false;
		if( "FILE".equals( backupSetType ) ) isFile = true;
		else if( "Oracle Database Server".equals( backupSetType ) ) isOracle = true;
		else if( "Microsoft Exchange Mail (MAPI)".equals( backupSetType ) ) isExchange = true;
		else if( "Microsoft Exchange Mail".equals( backupSetType ) ) isExchange = true;
		else if( "ShadowProtect Bare Metal".equals( backupSetType ) ) isSbu = true;
		// The remove-temp-files option is shown only for types other than file, Exchange and bare
		// metal.
		tempRemoveSouthPanel.setVisible( !( isFile || isExchange || isSbu ) );
		// Hides the symbolic-link and shadow-copy rows together, since both sit inside
		// symlinkPanel.
		symlinkPanel.setVisible( isFile );
		archiveRow.setVisible( isOracle );
		// The permissions check box is shown only for file sets, and never on NetWare.
		permCheck.setVisible( !LicenseFlags.IS_NETWARE && isFile );
		loadTempDir();
		loadFollowSymlink();
		loadVssOptions();
		loadRetentionDays();
		loadIntoModel();
	}

	static final void setRetentionEnabledFor( FileBackupOptionsPanel panel, boolean enable )
	{
		panel.setRetentionEnabled( enable );
	}
}
