/*
 * Edits the settings of a list of backup sets in one window. A combo box with add and delete
 * buttons picks the set, twelve buttons pick a settings page, and the chosen page fills the right
 * side of jBasePanel. Construction lays out the controls, applies titles, permissions and any
 * preset colors, then loads the sets from BackupHistory into backupSets and the combo. Before
 * another set or page is shown, the page on display is committed through commitCurrentPanel, so
 * its edits go into backupSets first. Every page except the source page is built once and reused
 * through setBackupSet; the source page is rebuilt on each visit. saveSettings commits the open
 * page and writes backupSets back through BackupHistory, while the helper button and listener
 * classes call back into this dialog through the reference they are given.
 */
package com.ixdaria.obc.ui.window;

import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.afc.ui.JTitledPanel;
import com.ixdaria.backup.BackupSetInfo;
import com.ixdaria.backup.ChoiceItem;
import com.ixdaria.backup.SystemFlags;
import com.ixdaria.obc.ui.ActionHandler;
import com.ixdaria.obc.ui.BackupHistory;
import com.ixdaria.obc.ui.CacheManager;
import com.ixdaria.obc.ui.ComponentAccessHelper;
import com.ixdaria.obc.ui.LicenseConfig;
import com.ixdaria.obc.ui.LoginPreset;
import com.ixdaria.obc.ui.ServerConnector;
import com.ixdaria.obc.ui.UIResources;
import com.ixdaria.obc.ui.component.JAddFunctionButton;
import com.ixdaria.obc.ui.component.JDelFunctionButton;
import com.ixdaria.obc.ui.component.JSettingCtrlButton;
import com.ixdaria.obc.ui.component.panel.JBuSrcPanel;
import com.ixdaria.obc.ui.component.panel.JOBMBackupSetSettingPanel;
import com.ixdaria.obc.ui.component.panel.JOBMCDPSettingPanel;
import com.ixdaria.obc.ui.component.panel.JOBMCmdToolSettingPanel;
import com.ixdaria.obc.ui.component.panel.JOBMEncryptionSettingPanel;
import com.ixdaria.obc.ui.component.panel.JOBMExtraBackupSettingPanel;
import com.ixdaria.obc.ui.component.panel.JOBMFilterSettingPanel;
import com.ixdaria.obc.ui.component.panel.JOBMInFileDeltaSettingPanel;
import com.ixdaria.obc.ui.component.panel.JOBMLocalCopySettingPanel;
import com.ixdaria.obc.ui.component.panel.JOBMOptionsSettingPanel;
import com.ixdaria.obc.ui.component.panel.JOBMRetentionSettingPanel;
import com.ixdaria.obc.ui.component.panel.JOBMScheduleSettingPanel;
import com.ixdaria.obc.ui.component.panel.JOBMSettingPanel;
import com.ixdaria.obc.ui.component.panel.JVMwareBuSrcPanel;
import com.ixdaria.obc.ui.window.wizard.BackupSetListener;
import com.ixdaria.obc.ui.window.wizard.JNewBackupSetWizardDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * The backup setting dialog. It can add or delete a backup set and edit the settings of each
 * backup set.
 */

public class JOBMSettingDialog extends JBasicCtrlDialog
{
    
	/**
	 * Icons for the twelve setting buttons, loaded once for the class through
	 * ServerConnector.getIcon; each file name pairs with the button of the same topic below.
	 */
	private static final Icon ctrlGeneralIcon = ServerConnector.getIcon( "ctrl30_general.png" );
	private static final Icon ctrlSourceIcon = ServerConnector.getIcon( "ctrl30_source.png" );
	private static final Icon ctrlScheduleIcon = ServerConnector.getIcon( "ctrl30_schedule.png" );
	private static final Icon ctrlEncryptionIcon = ServerConnector.getIcon( "ctrl30_encryption.png" );
	private static final Icon ctrlCDPIcon = ServerConnector.getIcon( "ctrl30_cdp.png" );
	private static final Icon ctrlDeltaIcon = ServerConnector.getIcon( "ctrl30_delta.png" );
	private static final Icon ctrlRetentionIcon = ServerConnector.getIcon( "ctrl30_retention.png" );
	private static final Icon ctrlFilterIcon = ServerConnector.getIcon( "ctrl30_filter.png" );
	private static final Icon ctrlCmdToolIcon = ServerConnector.getIcon( "ctrl30_cmdTool.png" );
	private static final Icon ctrlExtraBkupIcon = ServerConnector.getIcon( "ctrl30_extraBkup.png" );
	private static final Icon ctrlLocalCopyIcon = ServerConnector.getIcon( "ctrl30_localCopy.png" );
	private static final Icon ctrlOptionsIcon = ServerConnector.getIcon( "ctrl30_options.png" );
	
    /**
     * Key of the placeholder combo item shown when no backup set exists. addBackupSet finds the
     * placeholder by this key and removes it, and removeBackupSet adds it back when the combo
     * would otherwise be empty.
     */
    protected String noBackupSetId = "-1";
    /**
     * Display text of that placeholder item, taken from the message resources.
     */
    protected String noBackupSetMessage = UIResources.resources.getMessage( "NO_EXISTING_BACKUP_SET" );

    /**
     * Default colors. loadColorScheme replaces the control border, the two control background
     * colors and the content border color when a login preset is cached; backgroundColor and
     * contentBgColor always keep these values.
     */
    protected Color backgroundColor = com.ixdaria.afc.util.ColorUtil.fromHex( "D3E3F0" ); // blue
    protected Color ctrlBorderColor = com.ixdaria.afc.util.ColorUtil.fromHex( "B2D4EC" ); // blue
    protected Color ctrlBgUpperColor = com.ixdaria.afc.util.ColorUtil.fromHex( "DFE8EF" ); // blue
    protected Color ctrlBgLowerColor = com.ixdaria.afc.util.ColorUtil.fromHex( "F6F9FB" ); // blue
    protected Color contentBorderColor = com.ixdaria.afc.util.ColorUtil.fromHex( "B1B1B1" ); // grey
    protected Color contentBgColor = Color.white;

    /**
     * Combo items built by loadBackupSets: one per loaded set, keyed by id and labelled with the
     * name, or a single placeholder item when nothing was loaded.
     */
    protected ChoiceItem[] backupSetOptions;
    /**
     * Identifier of the set now on display. The commit check, the page lookups and the revert in
     * selectBackupSet all use this value. It stays empty until the first selectBackupSet.
     */
    protected String currentBackupSetName = "";
    /**
     * Titled page now in the CENTER of jBasePanel. It is null until showPanel first runs, and
     * while it is null commitCurrentPanel does nothing.
     */
    protected JTitledPanel currentPanel = null;
    /**
     * Cleared while selectBackupSet and loadBackupSets change the combo and set again when they
     * finish, so code reading it sees false only during those updates.
     */
    protected boolean isUpdating = true;

    /**
     * Working list of BackupSetInfo objects that the pages edit. loadBackupSets fills it,
     * addBackupSet grows it, removeBackupSet shrinks it and saveSettings writes it back. It is
     * null only until loadBackupSets runs.
     */
    protected ArrayList backupSets = null;

    // For result of backup set's creation
    BackupSetListener backupSetListener = new JOBMSettingDialogBackupSetListener( this );

    BorderLayout thisBorderLayout = new BorderLayout();
    JPanel jBasePanel = new JPanel();
    BorderLayout jBasePanelBorderLayout = new BorderLayout();
    /**
     * Left-hand column: the set chooser row on top and the stacked setting buttons below it.
     */
    JPanel jCtrlPanel = new JOBMSettingDialogCtrlPanel( this );
    JPanel jBSetPanel = new JOBMSettingDialogBSetPanel( this );
    /**
     * Each button is a helper subclass bound to this dialog, with its label from UIResources and
     * one of the icons above.
     */
    JSettingCtrlButton jGeneralButton =
        new JOBMSettingDialogGeneralButton( this, UIResources.resources.getMessage( "GENERAL" ), ctrlGeneralIcon );
    JSettingCtrlButton jSourceButton =
        new JOBMSettingDialogSourceButton( this, UIResources.resources.getMessage( "BACKUP_SOURCE" ), ctrlSourceIcon );
    JSettingCtrlButton jScheduleButton =
        new JOBMSettingDialogScheduleButton( this, UIResources.resources.getMessage( "BACKUP_SCHEDULE" ), ctrlScheduleIcon );
    JSettingCtrlButton jEncryptionButton =
        new JOBMSettingDialogEncryptionButton( this, UIResources.resources.getMessage( "ENCRYPTION" ), ctrlEncryptionIcon );
    JSettingCtrlButton jDeltaButton =
        new JOBMSettingDialogDeltaButton( this, UIResources.resources.getMessage( "INFILE_DELTA" ), ctrlDeltaIcon );
    JSettingCtrlButton jRetentionButton =
        new JOBMSettingDialogRetentionButton( this, UIResources.resources.getMessage( "RETENTION_POLICY" ), ctrlRetentionIcon );
    JSettingCtrlButton jFilterButton =
        new JOBMSettingDialogFilterButton( this, UIResources.resources.getMessage( "BACKUP_FILTER" ), ctrlFilterIcon );
    JSettingCtrlButton jCmdToolButton =
        new JOBMSettingDialogCmdToolButton( this, UIResources.resources.getMessage( "CMD_TOOL" ), ctrlCmdToolIcon );
    JSettingCtrlButton jExtraBkupButton = 
        new JOBMSettingDialogExtraBkupButton( this, UIResources.resources.getMessage( "EXTRA_BACKUP" ), ctrlExtraBkupIcon);
    JSettingCtrlButton jLocalCopyButton = 
        new JOBMSettingDialogLocalCopyButton( this, UIResources.resources.getMessage( "LOCAL_COPY" ), ctrlLocalCopyIcon);
    JSettingCtrlButton jOptionsButton = 
        new JOBMSettingDialogOptionsButton( this, UIResources.resources.getMessage( "OPTIONS" ), ctrlOptionsIcon);
    JSettingCtrlButton jCDPButton =
    	new JOBMSettingDialogCDPButton( this, UIResources.resources.getMessage( "CONTINUOUS_DATA_PROTECTION" ), ctrlCDPIcon);
    /**
     * One titled frame per setting page, created empty. initTitles gives them their titles and the
     * show methods put the page content inside.
     */
    JTitledPanel jGeneralTitledPanel = new JTitledPanel( false );
    JTitledPanel jSourceTitledPanel = new JTitledPanel( false );
    JTitledPanel jScheduleTitledPanel = new JTitledPanel( false );
    JTitledPanel jEncryptionTitledPanel = new JTitledPanel( false );
    JTitledPanel jDeltaTitledPanel = new JTitledPanel( false );
    JTitledPanel jRetentionTitledPanel = new JTitledPanel( false );
    JTitledPanel jFilterTitledPanel = new JTitledPanel( false );
    JTitledPanel jCmdToolTitledPanel = new JTitledPanel( false );
    JTitledPanel jExtraBackupTitledPanel = new JTitledPanel( false );
    JTitledPanel jLocalCopyTitledPanel = new JTitledPanel( false );
    JTitledPanel jOptionsTitledPanel = new JTitledPanel( false );
    JTitledPanel jCDPTitledPanel = new JTitledPanel( false );
    /**
     * Setting pages, each null until its show method first runs. All but jSourcePanel are then
     * kept and handed a new set on later visits.
     */
    JOBMBackupSetSettingPanel jGeneralPanel = null;
    JBuSrcPanel jSourcePanel = null;
    JOBMScheduleSettingPanel jSchedulePanel = null;
    JOBMEncryptionSettingPanel jEncryptionPanel = null;
    JOBMCDPSettingPanel jCDPPanel = null;
    JOBMInFileDeltaSettingPanel jDeltaPanel = null;
    JOBMRetentionSettingPanel jRetentionPanel = null;
    JOBMFilterSettingPanel jFilterPanel = null;
    JOBMCmdToolSettingPanel jCmdToolPanel = null;
    JOBMExtraBackupSettingPanel jExtraBackupPanel = null;
    JOBMLocalCopySettingPanel jLocalCopyPanel = null;
    JOBMOptionsSettingPanel jOptionsPanel = null;
    BorderLayout jCtrlPanelBorderLayout = new BorderLayout();
    JPanel jCtrlCenterPanel = new JPanel();
    JPanel jCtrlButtonPanel = new JPanel();
    BorderLayout jCtrlCenterPanelBorderLayout = new BorderLayout();
    GridBagLayout jBSetPanelGridBagLayout = new GridBagLayout();
    /**
     * Delete and add buttons beside the combo. initTitles decides their visibility from
     * permissions; the enabled state of delete follows the selected set and the number of sets.
     */
    JDelFunctionButton jDelButton = new JOBMSettingDialogDelButton( this );
    JAddFunctionButton jAddButton = new JOBMSettingDialogAddButton( this );
    /**
     * Set chooser; loadBackupSets installs a DefaultComboBoxModel, which addBackupSet and
     * removeBackupSet require before they change anything.
     */
    JIxdariaComboBox jBSetComboBox = new JIxdariaComboBox();
    JPanel jPanel1 = new JPanel();
    BorderLayout borderLayout1 = new BorderLayout();
    JPanel jPanel2 = new JPanel();
    BorderLayout borderLayout2 = new BorderLayout();
    JPanel jPanel3 = new JPanel();
    BorderLayout borderLayout3 = new BorderLayout();
    JPanel jL1CCtrlButtonPanel = new JPanel();
    BorderLayout l1CCtrlButtonBorderLayout = new BorderLayout();
    JPanel jL1NCtrlButtonPanel = new JPanel();
    BorderLayout l1NCtrlButtonBorderLayout = new BorderLayout();
    BorderLayout ctrlButtonBorderLayout = new BorderLayout();

    /**
     * When true, showNewBackupSetWizard hands this dialog to the wizard through the wizard's jsd
     * field.
     */
    public boolean autoOk = false;

    /**
     * Create a new dialog.
     */
    public JOBMSettingDialog()
    {
        initComponents();
    }

    /**
     * Create a new dialog owned by the given frame.
     */
    public JOBMSettingDialog( Frame parent )
    {
        super( parent );
        initComponents();
    }

    /**
     * Create a new dialog owned by the given dialog.
     */
    public JOBMSettingDialog( Dialog parent )
    {
        super( parent );
        initComponents();
    }
    
    /**
     * Initialize the layout of components on the panel.
     */
    private void initComponents()
    {
        // The steps run in this order because each uses what the one before built: layout fills
        // jBasePanel, which initTitles installs with setMainPanel, and the combo listener is
        // attached before loadBackupSets fills the model. An exception skips the remaining steps
        // and is only printed, so the dialog can still open partly built.
        try {
            layoutComponents();
            initTitles();
            loadColorScheme();
            addListeners();
            loadBackupSets();
        }
        catch( Exception e ) {
            e.printStackTrace();
        }

        // This runs even if a step above failed. loadBackupSets leaves the selection at -1, so
        // choosing index 0 is a real change of selection for the combo's item listener; with no
        // sets, index 0 is the placeholder item.
        if( jBSetComboBox.getItemCount() > 0 ) {
            jBSetComboBox.setSelectedIndex( 0 );
        }
    }

    /**
     * Prepare the components on the panel.
     */
    private void layoutComponents()
    {
        // Most containers are made non-opaque so the dialog background shows through. With opacity
        // off, jCtrlPanel's pink background is not painted.
        this.jBasePanel.setOpaque( false );
        this.jCtrlPanel.setBackground( Color.pink );
        this.jCtrlPanel.setOpaque( false );
        this.jCtrlPanel.setLayout( jCtrlPanelBorderLayout );
        this.setTitle( UIResources.resources.getMessage( "BACKUP_SETTING" ) );
        this.jBSetPanel.setBorder( BorderFactory.createEmptyBorder( 5, 5, 5, 10 ) );
        this.jBSetPanel.setOpaque( false );
        this.jBSetPanel.setLayout( jBSetPanelGridBagLayout );
        this.jCtrlCenterPanel.setLayout( jCtrlCenterPanelBorderLayout );
        this.jCtrlButtonPanel.setLayout( ctrlButtonBorderLayout );
        this.jCtrlButtonPanel.setOpaque( false );
        this.jCtrlCenterPanel.setOpaque( false );
        this.jPanel1.setLayout( borderLayout1 );
        this.jPanel1.setOpaque( false );
        this.jPanel2.setLayout( borderLayout2 );
        this.jPanel3.setLayout( borderLayout3 );
        this.jL1CCtrlButtonPanel.setLayout( l1CCtrlButtonBorderLayout );
        this.jL1CCtrlButtonPanel.setOpaque( false );
        this.jPanel2.setOpaque( false );
        this.jPanel3.setOpaque( false );
        this.jL1NCtrlButtonPanel.setOpaque( false );
        this.jL1NCtrlButtonPanel.setLayout( l1NCtrlButtonBorderLayout );
        this.jBasePanel.setLayout( jBasePanelBorderLayout );
        // The control column goes WEST; showPanel later puts the selected titled page in the
        // CENTER of the same base panel.
        this.jBasePanel.add( jCtrlPanel, BorderLayout.WEST );
        this.jCtrlCenterPanel.add( jCtrlButtonPanel, BorderLayout.NORTH );
        this.jCtrlPanel.add( jBSetPanel, BorderLayout.NORTH );
        this.jCtrlPanel.add( jCtrlCenterPanel, BorderLayout.CENTER );
        this.jCtrlPanel.setBorder( BorderFactory.createEmptyBorder( 1, 0, 1, 0 ) );

        // Chooser row: the combo takes all spare width (weightx 1.0 with HORIZONTAL fill), while
        // the add and delete buttons keep their preferred size with a 2-pixel left gap.
        jBSetPanel.add( jBSetComboBox,
                        new GridBagConstraints( 0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                                                GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        jBSetPanel.add( jAddButton,
                        new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE, new Insets( 0, 2, 0, 0 ), 0, 0 ) );
        jBSetPanel.add( jDelButton,
                        new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                                                GridBagConstraints.NONE, new Insets( 0, 2, 0, 0 ), 0, 0 ) );
        // Buttons are stacked with nested BorderLayouts, three per panel in NORTH, CENTER and
        // SOUTH. Top to bottom the order is General, Source, Schedule, Encryption, CDP, Delta,
        // Retention, Filter, Command Tool, Extra Backup, Local Copy, Options. selectBackupSet uses
        // the same order when it falls back to the first visible page.
        jPanel1.add( jGeneralButton, BorderLayout.NORTH );
        jPanel1.add( jSourceButton, BorderLayout.CENTER );
        jPanel1.add( jScheduleButton, BorderLayout.SOUTH );
        jPanel2.add( jEncryptionButton, BorderLayout.NORTH );
        jPanel2.add( jCDPButton, BorderLayout.CENTER );
        jPanel2.add( jDeltaButton, BorderLayout.SOUTH );
        // Filter is added before Retention, but BorderLayout places by region, not by call order,
        // so Retention in NORTH still sits above Filter in CENTER.
        jPanel3.add( jFilterButton, BorderLayout.CENTER );
        jPanel3.add( jRetentionButton, BorderLayout.NORTH );
        jPanel3.add( jCmdToolButton, BorderLayout.SOUTH );
        jL1CCtrlButtonPanel.add( jExtraBkupButton, BorderLayout.NORTH );
        jL1CCtrlButtonPanel.add( jLocalCopyButton, BorderLayout.CENTER );
        jL1CCtrlButtonPanel.add( jOptionsButton, BorderLayout.SOUTH );
        // jL1NCtrlButtonPanel holds the first nine buttons (jPanel1, jPanel2, jPanel3 from the
        // top) and sits above jL1CCtrlButtonPanel, which holds the last three.
        jCtrlButtonPanel.add( jL1CCtrlButtonPanel, BorderLayout.CENTER );
        jCtrlButtonPanel.add( jL1NCtrlButtonPanel, BorderLayout.NORTH );
        jL1NCtrlButtonPanel.add( jPanel1, BorderLayout.NORTH );
        jL1NCtrlButtonPanel.add( jPanel3, BorderLayout.SOUTH );
        jL1NCtrlButtonPanel.add( jPanel2, BorderLayout.CENTER );
    }

    private void initTitles()
    {
        // minimumSize comes from the superclass; this dialog asks for at least 700 by 500 pixels.
        minimumSize = new Dimension(700, 500);
        jGeneralTitledPanel.setTitle( UIResources.resources.getMessage( "GENERAL" ) );
        jSourceTitledPanel.setTitle( UIResources.resources.getMessage( "BACKUP_SOURCE" ) );
        jScheduleTitledPanel.setTitle( UIResources.resources.getMessage( "BACKUP_SCHEDULE" ) );
        jEncryptionTitledPanel.setTitle( UIResources.resources.getMessage( "ENCRYPTION" ) );
        jDeltaTitledPanel.setTitle( UIResources.resources.getMessage( "INFILE_DELTA" ) );
        jRetentionTitledPanel.setTitle( UIResources.resources.getMessage( "RETENTION_POLICY" ) );
        jFilterTitledPanel.setTitle( UIResources.resources.getMessage( "BACKUP_FILTER" ) );
        jCmdToolTitledPanel.setTitle( UIResources.resources.getMessage( "CMD_TOOL" ) );
        jExtraBackupTitledPanel.setTitle( UIResources.resources.getMessage( "EXTRA_BACKUP" ) );
        jLocalCopyTitledPanel.setTitle( UIResources.resources.getMessage( "LOCAL_COPY" ) );
        jOptionsTitledPanel.setTitle( UIResources.resources.getMessage( "OPTIONS" ) );
        jCDPTitledPanel.setTitle( UIResources.resources.getMessage( "CONTINUOUS_DATA_PROTECTION" ) );
        
        // Add is shown when the license type list is null or non-empty and the read check passes.
        // For example, a non-null list of size 0 hides the button whatever the permission says.
        Vector licenseTypes = LicenseConfig.getLicenseTypes();
        jAddButton.setVisible( ( licenseTypes == null || licenseTypes.size() > 0 )
            && ComponentAccessHelper.canRead( "OBM-BSD-10001" ) );

        // Delete visibility depends only on its read check; whether it is enabled is set later per
        // selected set.
        jDelButton.setVisible( ComponentAccessHelper.canRead( "OBM-BSD-10002" ) );
        
        // Installs the assembled base panel as the dialog's content, so it must run after
        // layoutComponents has filled jBasePanel.
        setMainPanel( jBasePanel );
    }

    /**
     * Load the color scheme, keeping the default colors if none is available.
     */
    private void loadColorScheme()
    {
        // With no cached preset the field defaults stay; with one, only the four colors below are
        // replaced.
        LoginPreset preset = CacheManager.getLoginPreset();
        if( preset != null ) {
            ctrlBorderColor = preset.getCtrlBorderColor();
            ctrlBgUpperColor = preset.getCtrlBgUpperColor();
            ctrlBgLowerColor = preset.getCtrlBgLowerColor();
            contentBorderColor = preset.getContentBorderColor();
        }
    }

    private void addListeners()
    {
        // The combo's item listener is a helper bound to this dialog. It is attached before
        // loadBackupSets, so the first selection made in initComponents reaches it.
        jBSetComboBox.addItemListener( new JOBMSettingDialogBSetComboListener( this ) );
    }

    /**
     * Select the given backup set.
     */
    protected synchronized void selectBackupSet( String bsetName )
    {
        // The method is synchronized on the dialog. The page on display is committed while
        // currentBackupSetName still names the old set, and only then is the name switched, so the
        // commit check in commitCurrentPanel is made against the set being left.
        isUpdating = false;
        try {
            commitCurrentPanel();
            currentBackupSetName = bsetName;
            BackupSetInfo bset = BackupHistory.findBackupSet( backupSets, bsetName );
            // A name not found in backupSets, such as the placeholder's, gives a null set. That
            // set is treated as type FILE by the button rules below and leaves delete enabled.
            String srcType = ( bset != null ) ? bset.getType() : "FILE";
            
            // Delete is disabled for a locked set and enabled otherwise.
            jDelButton.setEnabled( bset == null || !bset.isLocked() );
            // show the panels that current user has privilege to access
            jGeneralButton.setVisible(                            ComponentAccessHelper.canRead( "OBM-BSD-10003" ) );
            jSourceButton.setVisible( !"System State".equals( srcType ) && 
                                                                  ComponentAccessHelper.canRead( "OBM-BSD-10004" ) );
            jScheduleButton.setVisible(                           ComponentAccessHelper.canRead( "OBM-BSD-10005" ) );
            jEncryptionButton.setVisible(                         ComponentAccessHelper.canRead( "OBM-BSD-10006" ) );            
            jCDPButton.setVisible( bset != null && bset.isCDPSupported() && ComponentAccessHelper.canRead( "OBM-BSD-10007" ) );
            jDeltaButton.setVisible(                              ComponentAccessHelper.canRead( "OBM-BSD-10008" ) );
            jRetentionButton.setVisible(                          ComponentAccessHelper.canRead( "OBM-BSD-10009" ) );
            jFilterButton.setVisible( ( "FILE".equals( srcType )
                                    || "Lotus Domino".equals( srcType ) 
                                    || "Lotus Notes".equals( srcType ) ) && 
                                                                  ComponentAccessHelper.canRead( "OBM-BSD-10010" ) );
            jCmdToolButton.setVisible(                            ComponentAccessHelper.canRead( "OBM-BSD-10011" ) );
            jExtraBkupButton.setVisible( SystemFlags.extraBackupSupported && 
                                        !"System State".equals( srcType ) &&
                                                                  ComponentAccessHelper.canRead( "OBM-BSD-10012" ) );
            jLocalCopyButton.setVisible(                          ComponentAccessHelper.canRead( "OBM-BSD-10013" ) );
            jOptionsButton.setVisible(                            ComponentAccessHelper.canRead( "OBM-BSD-10014" ) );
            
            // The same kind of page stays on screen across the switch while its button is still
            // visible, and that page is given the new set. Otherwise displayingPanel is set to
            // null, which forces the fallback below. With a null set the fallback always runs.
            Component displayingPanel = ((currentPanel!=null)?currentPanel.getContentComponent():null);
            
            if( bset != null ) {
                // A General page on display is given the new set and stays.
                if( displayingPanel instanceof JOBMBackupSetSettingPanel ) {
                    ( (JOBMBackupSetSettingPanel) displayingPanel ).setBackupSet( bset );
                }
                else if( displayingPanel instanceof JBuSrcPanel ) {
                    // The source page is rebuilt rather than refreshed, because showSourcePanel
                    // creates a new panel for the current set.
                    if( jSourceButton.isVisible() ) {
                        showSourcePanel();
                    }
                    else
                        displayingPanel = null;
                }
                else if( displayingPanel instanceof JOBMScheduleSettingPanel ) {
                    if( jScheduleButton.isVisible() ) {
                        ( (JOBMScheduleSettingPanel) displayingPanel ).setBackupSet( bset );
                    }
                    else
                        displayingPanel = null;
                }
                else if( displayingPanel instanceof JOBMEncryptionSettingPanel ) {
                    if( jEncryptionButton.isVisible() ) {
                        ( (JOBMEncryptionSettingPanel) displayingPanel ).setBackupSet( bset );
                    }
                    else
                        displayingPanel = null;
                }
                else if( displayingPanel instanceof JOBMCDPSettingPanel) {
                	if(jCDPButton.isVisible()) {
                		((JOBMCDPSettingPanel) displayingPanel).setBackupSet( bset );
                	}
                	else
                		displayingPanel = null;
                }
                else if( displayingPanel instanceof JOBMInFileDeltaSettingPanel ) {
                    if( jDeltaButton.isVisible() ) {
                        ( (JOBMInFileDeltaSettingPanel) displayingPanel ).setBackupSet( bset );
                    }
                    else
                        displayingPanel = null;
                }
                else if( displayingPanel instanceof JOBMRetentionSettingPanel ) {
                    if( jRetentionButton.isVisible() ) {
                        ( (JOBMRetentionSettingPanel) displayingPanel ).setBackupSet( bset );
                    }
                    else
                        displayingPanel = null;
                }
                else if( displayingPanel instanceof JOBMFilterSettingPanel ) {
                    if( jFilterButton.isVisible() ) {
                        ( (JOBMFilterSettingPanel) displayingPanel ).setBackupSet( bset );
                    }
                    else
                        displayingPanel = null;
                }
                else if( displayingPanel instanceof JOBMCmdToolSettingPanel ) {
                    if( jCmdToolButton.isVisible() ) {
                        ( (JOBMCmdToolSettingPanel) displayingPanel ).setBackupSet( bset );
                    }
                    else
                        displayingPanel = null;
                }
                else if( displayingPanel instanceof JOBMExtraBackupSettingPanel ) {
                    if( jExtraBkupButton.isVisible() ) {
                        ( (JOBMExtraBackupSettingPanel) displayingPanel ).setBackupSet( bset );
                    }
                    else
                        displayingPanel = null;
                }
                else if( displayingPanel instanceof JOBMLocalCopySettingPanel ) {
                    if( jLocalCopyButton.isVisible() ) {
                        ( (JOBMLocalCopySettingPanel) displayingPanel ).setBackupSet( bset );
                    }
                    else
                        displayingPanel = null;
                }
                else if( displayingPanel instanceof JOBMOptionsSettingPanel ) {
                    if( jOptionsButton.isVisible() ) {
                        ( (JOBMOptionsSettingPanel) displayingPanel ).setBackupSet( bset );
                    }
                    else
                        displayingPanel = null;
                }
                else {
                    // Content of any kind not listed here also goes to the fallback.
                    displayingPanel = null;
                }
            }
            else
                displayingPanel = null;

            // Fallback: show the first visible page in button order. For example, a System State
            // set for a user who cannot read General but can read Schedule gets Schedule, because
            // Source is hidden for that type. If no button is visible, the old page stays.
            // showGeneralPanel gets false because the commit already ran above.
            if( displayingPanel == null ) {
                if( jGeneralButton.isVisible() )        // General panel
                    showGeneralPanel( false );
                else if( jSourceButton.isVisible() )    // Source panel
                    showSourcePanel();
                else if( jScheduleButton.isVisible() )  // Schedule panel
                    showSchedulePanel();
                else if( jEncryptionButton.isVisible() )// Encryption panel
                    showEncryptionPanel();
                else if( jCDPButton.isVisible() ) 		// CDP panel
                	showCDPPanel();
                else if( jDeltaButton.isVisible() )     // Delta panel
                    showDeltaPanel();
                else if( jRetentionButton.isVisible() ) // Retention panel
                    showRetentionPanel();
                else if( jFilterButton.isVisible() )    // Filter panel
                    showFilterPanel();
                else if( jCmdToolButton.isVisible() )   // Command Tool panel
                    showCmdToolPanel();
                else if( jExtraBkupButton.isVisible() ) // Extra Backup panel
                    showExtraBackupPanel();
                else if( jLocalCopyButton.isVisible() ) // Local Copy panel
                    showLocalCopyPanel();
                else if( jOptionsButton.isVisible() )   // Option panel
                    showOptionsPanel();
            }
        }
        catch( Exception ex ) {
            // revert
            ComboBoxModel revertModel = jBSetComboBox.getModel();
            // Revert on any failure: the combo items are copied into an array so that
            // ChoiceItem.indexOf can find the entry for currentBackupSetName. That entry is
            // reselected and the exception text is shown.
            ChoiceItem[] currentOptions = new ChoiceItem[revertModel.getSize()];
            for( int i = 0; i < currentOptions.length; i++ ) {
                currentOptions[i] = (ChoiceItem) revertModel.getElementAt( i );
            }
            // If the commit itself failed, currentBackupSetName still holds the old set, so the
            // combo goes back to the set that was on display.
            jBSetComboBox.setSelectedIndex( ChoiceItem.indexOf( currentOptions, currentBackupSetName ) );
            ActionHandler.showInfo( this, ex.getMessage() );
        }
        // Set again whether or not the switch failed.
        isUpdating = true;
    }

    /**
     * Public method that other external class can use to pop up this new backup set wizard.
     */
    public void showNewBackupSetWizard()
    {
        // The wizard gets the working list, and backupSetListener is registered so that the
        // created set can be reported back to this dialog.
        JNewBackupSetWizardDialog newBackupSetWizard = new JNewBackupSetWizardDialog( this, backupSets );
        newBackupSetWizard.addBackupSetListener( backupSetListener );
        if( autoOk )
            newBackupSetWizard.jsd = this;
        newBackupSetWizard.setVisible( true );
    }

    /**
     * Add the given backup set to the list and select it.
     */
    private void addBackupSet( BackupSetInfo bset )
    {
        // A null set is ignored.
        if( bset == null )
            return;

        ComboBoxModel model = jBSetComboBox.getModel();
        // Nothing is added unless the working list exists and the combo uses a
        // DefaultComboBoxModel. The list and the combo are updated together so their entries stay
        // matched.
        if( backupSets != null && model instanceof DefaultComboBoxModel ) {
            backupSets.add( bset );
            ChoiceItem newBackupSet = new ChoiceItem( bset.getId(), bset.getName() );
            int s = ( (DefaultComboBoxModel) model ).getSize();

            // check if there is a "no backup set is found" item in the combo box
            if( s == 1 ) {
                Object obj = ( (DefaultComboBoxModel) model ).getElementAt( 0 );
                if( obj instanceof ChoiceItem ) {
                    if( ( (ChoiceItem) obj ).getKey().equals( noBackupSetId ) ) {
                        ( (DefaultComboBoxModel) model ).removeAllElements();
                    }
                }
            }
            ( (DefaultComboBoxModel) model ).addElement( newBackupSet );
            ( (DefaultComboBoxModel) model ).setSelectedItem( newBackupSet );
            // Delete becomes available because the combo now holds at least one real set.
            jDelButton.setEnabled( true );
        }
    }

    /**
     * Remove the selected backup set after confirmation.
     */
    protected void removeBackupSet()
    {
        ComboBoxModel model = jBSetComboBox.getModel();
        // Requires a loaded, non-empty list and a DefaultComboBoxModel; otherwise the call does
        // nothing, which also covers the placeholder-only state.
        if( backupSets != null && backupSets.size() > 0 && model instanceof DefaultComboBoxModel ) {
            Object selectedItem = ( (DefaultComboBoxModel) model ).getSelectedItem();
            if( !( selectedItem instanceof ChoiceItem ) )
                return;

            // The last remaining set cannot be removed, and the user gets an error instead.
            // Example: with sets A and B, removing A is allowed and leaves B; removing B after
            // that is refused.
            if( backupSets.size() == 1 ) {
                ActionHandler.showError( this, UIResources.resources.getMessage( "CANNOT_REMOVE_LAST_BACKUPSET_MSG" ) );

                return;
            }

            int status = JBasicConfirmDialog.showConfirmDialog( this, UIResources.resources.getMessage( "CONFIRM_BSET_DEL_TITLE" ), UIResources.resources
                .getMessage( "CONFIRM_BSET_DEL_MSG", selectedItem.toString() ) );
            // Only a confirm result of 2 goes on; any other result leaves both the list and the
            // combo unchanged.
            if( status != 2 )
                return;

            // The item key is the set id. The list entry with that id is removed, and the combo
            // item is removed even when no list entry matched.
            String id = ( (ChoiceItem) selectedItem ).getKey();
            int index = BackupHistory.indexOfBackupSet( backupSets, id );

            if( index != -1 ) {
                backupSets.remove( index );
            }
            ( (DefaultComboBoxModel) model ).removeElement( selectedItem );
            // If the combo is left empty, the placeholder item is put back so the combo always
            // keeps one entry.
            if( ( (DefaultComboBoxModel) model ).getSize() <= 0 ) {
                ( (DefaultComboBoxModel) model ).addElement( new ChoiceItem( noBackupSetId, noBackupSetMessage ) );
            }
            if( backupSets.isEmpty() ) {
                jDelButton.setEnabled( false );
            }
        }
    }

    /**
     * Load all the existing backup sets into the backup set combo box.
     */
    protected void loadBackupSets()
    {
        // Rebuilds the chooser from BackupHistory.loadBackupSets and replaces the current working
        // list with a new one.
        isUpdating = false;

        backupSets = new ArrayList();
        ArrayList bSetList = BackupHistory.loadBackupSets();
        if( bSetList != null && !bSetList.isEmpty() ) {
            backupSetOptions = new ChoiceItem[bSetList.size()];
            for( int i = 0; i < bSetList.size(); i++ ) {
                BackupSetInfo bset = (BackupSetInfo) bSetList.get( i );
                backupSetOptions[i] = new ChoiceItem( bset.getId(), bset.getName() );
                // The working list stores each set's clone() result, not the loaded object. Combo
                // items are built in the same loop, so index i of backupSetOptions matches index i
                // of backupSets.
                backupSets.add( (BackupSetInfo) bset.clone() );
            }
        }
        else {
            // A null or empty load gives one placeholder item and disables delete. backupSets
            // stays an empty list, which saveSettings treats as having no sets.
            backupSetOptions = new ChoiceItem[1];
            backupSetOptions[0] = new ChoiceItem( noBackupSetId, noBackupSetMessage );
            jDelButton.setEnabled( false ); // disable deleting button
        }
        jBSetComboBox.setModel( new DefaultComboBoxModel( backupSetOptions ) );
        // Nothing is selected after loading; initComponents then picks the first entry.
        jBSetComboBox.setSelectedIndex( -1 );

        isUpdating = true;
    }

    /**
     * Method that commit the change on the current setting panel.
     */
    protected void commitCurrentPanel()
    {
        // Commits only when a page is on display and currentBackupSetName is found in backupSets.
        // Nothing is committed after the set on display has been removed, or while the placeholder
        // is current.
        Component displayingPanel = null;
        if( currentPanel == null )
            return;
        else if( BackupHistory.indexOfBackupSet( backupSets, currentBackupSetName ) == -1 )
            return;
        else
            displayingPanel = currentPanel.getContentComponent();

        // Setting pages are committed through JOBMSettingPanel and the source page through
        // JBuSrcPanel; content of any other type is left alone.
        if( displayingPanel instanceof JOBMSettingPanel ) {
            ( (JOBMSettingPanel) displayingPanel ).commit();
        }
        else if( displayingPanel instanceof JBuSrcPanel ) {
            ( (JBuSrcPanel) displayingPanel ).commit();
        }
    }

    /**
     * Set only the given button as active.
     */
    protected void setActiveButton( JSettingCtrlButton activeButton )
    {
        // All twelve buttons are cleared before one is marked, so exactly one shows as active
        // afterwards. activeButton must not be null.
        jGeneralButton.setActive( false );
        jSourceButton.setActive( false );
        jScheduleButton.setActive( false );
        jEncryptionButton.setActive( false );
        jDeltaButton.setActive( false );
        jRetentionButton.setActive( false );
        jFilterButton.setActive( false );
        jCmdToolButton.setActive( false );
        jExtraBkupButton.setActive(false);
        jLocalCopyButton.setActive(false);
        jOptionsButton.setActive(false);
        jCDPButton.setActive( false );

        activeButton.setActive( true );
    }

    /**
     * Show the general setting panel.
     */
    protected void showGeneralPanel( boolean commit )
    {
        // startBusy and stopBusy bracket the work, and finally makes stopBusy run even when
        // creating the page or the commit throws.
        startBusy();
        try {
            // selectBackupSet passes false because it has already committed; reloadGeneralPanel
            // passes true.
            if( commit )
                commitCurrentPanel();
            if( jGeneralPanel == null ) {
                // Created once and given the working list; later calls only hand it the current
                // set.
                jGeneralPanel = (JOBMBackupSetSettingPanel) JOBMBackupSetSettingPanel.create( backupSets );
                jGeneralTitledPanel.getContentPanel().add( jGeneralPanel, BorderLayout.NORTH );
            }
            // For the placeholder or a removed set, the lookup runs on a name not in backupSets,
            // and the page receives whatever findBackupSet returns for it.
            jGeneralPanel.setBackupSet( BackupHistory.findBackupSet( backupSets, currentBackupSetName ) );
            showPanel( jGeneralTitledPanel );
            setActiveButton( jGeneralButton );
        }
        catch( Exception ex ) {
            // A failure is reported only when it carries a non-empty message; otherwise it is
            // dropped silently. If the failure came before showPanel, the previous page stays on
            // screen.
            String msg = ex.getMessage();
            if( msg != null && !msg.equals( "" ) ) {
                ActionHandler.showInfo( this, msg );
            }
        }
        finally {
            stopBusy();
        }
    }
    
    /**
     * Commit the current panel and reload the General panel.
     */
    protected void reloadGeneralPanel()
    {
    	// Commits the current page first, then gives the existing General page the current set
    	// again and shows it.
    	this.showGeneralPanel( true );
    }

    /**
     * Show the source setting panel.
     */
    protected void showSourcePanel()
    {
        startBusy();
        try {
            commitCurrentPanel();
            // Unlike the other pages, the source page is removed and rebuilt on every visit, from
            // the current set and the working list.
            if( jSourcePanel != null ) {
                jSourceTitledPanel.getContentPanel().remove( jSourcePanel );
            }
            BackupSetInfo bset = BackupHistory.findBackupSet( backupSets, currentBackupSetName );
            jSourcePanel = JBuSrcPanel.createPanel( this, bset, false, backupSets );
            // Non-FILE sets fill the CENTER so the page can stretch; FILE sets and a null set sit
            // at NORTH at their preferred height.
            if( bset != null && !"FILE".equals( bset.getType() ) ) {
                jSourceTitledPanel.getContentPanel().add( jSourcePanel, BorderLayout.CENTER );
            }
            else {
                jSourceTitledPanel.getContentPanel().add( jSourcePanel, BorderLayout.NORTH );
            }
            showPanel( jSourceTitledPanel );
            setActiveButton( jSourceButton );
        }
        catch( Exception ex ) {
            String msg = ex.getMessage();
            if( msg != null && !msg.equals( "" ) ) {
                ActionHandler.showInfo( this, msg );
            }
        }
        finally {
            stopBusy();
        }
    }

    /**
     * Show the schedule setting panel.
     */
    protected void showSchedulePanel()
    {
        startBusy();
        try {
            commitCurrentPanel();
            if( jSchedulePanel == null ) {
                // The schedule page is created with the working list and placed in CENTER so it
                // can stretch, while most other pages sit at NORTH.
                jSchedulePanel = (JOBMScheduleSettingPanel) JOBMScheduleSettingPanel.create( backupSets );
                jScheduleTitledPanel.getContentPanel().add( jSchedulePanel, BorderLayout.CENTER );
            }
            jSchedulePanel.setBackupSet( BackupHistory.findBackupSet( backupSets, currentBackupSetName ) );
            showPanel( jScheduleTitledPanel );
            setActiveButton( jScheduleButton );
        }
        catch( Exception ex ) {
            String msg = ex.getMessage();
            if( msg != null && !msg.equals( "" ) ) {
                ActionHandler.showInfo( this, msg );
            }
        }
        finally {
            stopBusy();
        }
    }

    /**
     * Show the encryption setting panel.
     */
    protected void showEncryptionPanel()
    {
        startBusy();
        try {
            commitCurrentPanel();
            if( jEncryptionPanel == null ) {
                // The encryption page is created without the working list, like the delta, filter,
                // command tool, extra backup, local copy, options and CDP pages.
                jEncryptionPanel = (JOBMEncryptionSettingPanel) JOBMEncryptionSettingPanel.create();
                jEncryptionTitledPanel.getContentPanel().add( jEncryptionPanel, BorderLayout.NORTH );
            }
            jEncryptionPanel.setBackupSet( BackupHistory.findBackupSet( backupSets, currentBackupSetName ) );
            showPanel( jEncryptionTitledPanel );
            setActiveButton( jEncryptionButton );
        }
        catch( Exception ex ) {
            String msg = ex.getMessage();
            if( msg != null && !msg.equals( "" ) ) {
                ActionHandler.showInfo( this, msg );
            }
        }
        finally {
            stopBusy();
        }
    }

    /**
     * Show the Delta setting panel.
     */
    protected void showDeltaPanel()
    {
        startBusy();
        try {
            commitCurrentPanel();
            if( jDeltaPanel == null ) {
                // This page comes from createPanel() rather than create(), and the result is cast
                // to the page type as with the others.
                jDeltaPanel = (JOBMInFileDeltaSettingPanel) JOBMInFileDeltaSettingPanel.createPanel();
                jDeltaTitledPanel.getContentPanel().add( jDeltaPanel, BorderLayout.NORTH );
            }
            jDeltaPanel.setBackupSet( BackupHistory.findBackupSet( backupSets, currentBackupSetName ) );
            showPanel( jDeltaTitledPanel );
            setActiveButton( jDeltaButton );
        }
        catch( Exception ex ) {
            String msg = ex.getMessage();
            if( msg != null && !msg.equals( "" ) ) {
                ActionHandler.showInfo( this, msg );
            }
        }
        finally {
            stopBusy();
        }
    }

    /**
     * Show the Retention setting panel.
     */
    protected void showRetentionPanel()
    {
        startBusy();
        try {
            commitCurrentPanel();
            if( jRetentionPanel == null ) {
                // The retention page is placed in CENTER, like the schedule page.
                jRetentionPanel = (JOBMRetentionSettingPanel) JOBMRetentionSettingPanel.create();
                jRetentionTitledPanel.getContentPanel().add( jRetentionPanel, BorderLayout.CENTER );
            }
            jRetentionPanel.setBackupSet( BackupHistory.findBackupSet( backupSets, currentBackupSetName ) );
            showPanel( jRetentionTitledPanel );
            setActiveButton( jRetentionButton );
        }
        catch( Exception ex ) {
            String msg = ex.getMessage();
            if( msg != null && !msg.equals( "" ) ) {
                ActionHandler.showInfo( this, msg );
            }
        }
        finally {
            stopBusy();
        }
    }

    /**
     * Show the Filter setting panel.
     */
    protected void showFilterPanel()
    {
        startBusy();
        try {
            commitCurrentPanel();
            if( jFilterPanel == null ) {
                // Shown only for FILE and Lotus types, because selectBackupSet hides the filter
                // button for other types.
                jFilterPanel = (JOBMFilterSettingPanel) JOBMFilterSettingPanel.create();
                jFilterTitledPanel.getContentPanel().add( jFilterPanel, BorderLayout.NORTH );
            }
            jFilterPanel.setBackupSet( BackupHistory.findBackupSet( backupSets, currentBackupSetName ) );
            showPanel( jFilterTitledPanel );
            setActiveButton( jFilterButton );
        }
        catch( Exception ex ) {
            String msg = ex.getMessage();
            if( msg != null && !msg.equals( "" ) ) {
                ActionHandler.showInfo( this, msg );
            }
        }
        finally {
            stopBusy();
        }
    }

    /**
     * Show the Command Tool panel.
     */
    protected void showCmdToolPanel()
    {
        startBusy();
        try {
            commitCurrentPanel();
            if( jCmdToolPanel == null ) {
                // Follows the same sequence as the other pages: commit, create once, load the
                // current set, show it and mark its button.
                jCmdToolPanel = (JOBMCmdToolSettingPanel) JOBMCmdToolSettingPanel.create();
                jCmdToolTitledPanel.getContentPanel().add( jCmdToolPanel, BorderLayout.NORTH );
            }
            jCmdToolPanel.setBackupSet( BackupHistory.findBackupSet( backupSets, currentBackupSetName ) );
            showPanel( jCmdToolTitledPanel );
            setActiveButton( jCmdToolButton );
        }
        catch( Exception ex ) {
            String msg = ex.getMessage();
            if( msg != null && !msg.equals( "" ) ) {
                ActionHandler.showInfo( this, msg );
            }
        }
        finally {
            stopBusy();
        }
    }

    /**
     * Show the Extra Backup panel.
     */
    protected void showExtraBackupPanel()
    {
        startBusy();
        try {
            commitCurrentPanel();
            if( jExtraBackupPanel == null ) {
                // Reachable only when SystemFlags.extraBackupSupported is set and the set is not
                // System State, because those rules decide whether the button is visible.
                jExtraBackupPanel = (JOBMExtraBackupSettingPanel) JOBMExtraBackupSettingPanel.create();
                jExtraBackupTitledPanel.getContentPanel().add( jExtraBackupPanel, BorderLayout.NORTH );
            }
            jExtraBackupPanel.setBackupSet( BackupHistory.findBackupSet( backupSets, currentBackupSetName ) );
            showPanel( jExtraBackupTitledPanel );
            setActiveButton( jExtraBkupButton );
        }
        catch( Exception ex ) {
            String msg = ex.getMessage();
            if( msg != null && !msg.equals( "" ) ) {
                ActionHandler.showInfo( this, msg );
            }
        }
        finally {
            stopBusy();
        }
    }

    /**
     * Show the Local Copy panel.
     */
    protected void showLocalCopyPanel()
    {
        startBusy();
        try {
            commitCurrentPanel();
            if( jLocalCopyPanel == null ) {
                // The local copy page is created once and reused for every set, like the other
                // non-source pages.
                jLocalCopyPanel = (JOBMLocalCopySettingPanel) JOBMLocalCopySettingPanel.create();
                jLocalCopyTitledPanel.getContentPanel().add( jLocalCopyPanel, BorderLayout.NORTH );
            }
            jLocalCopyPanel.setBackupSet( BackupHistory.findBackupSet( backupSets, currentBackupSetName ) );
            showPanel( jLocalCopyTitledPanel );
            setActiveButton( jLocalCopyButton );
        }
        catch( Exception ex ) {
            String msg = ex.getMessage();
            if( msg != null && !msg.equals( "" ) ) {
                ActionHandler.showInfo( this, msg );
            }
        }
        finally {
            stopBusy();
        }
    }

    /**
     * Show the Option panel.
     */
    protected void showOptionsPanel()
    {
        startBusy();
        try {
            commitCurrentPanel();
            if( jOptionsPanel == null ) {
                // Options is last in the fallback order of selectBackupSet, so it is chosen there
                // only when every other button is hidden.
                jOptionsPanel = (JOBMOptionsSettingPanel) JOBMOptionsSettingPanel.create();
                jOptionsTitledPanel.getContentPanel().add( jOptionsPanel, BorderLayout.NORTH );
            }
            jOptionsPanel.setBackupSet( BackupHistory.findBackupSet( backupSets, currentBackupSetName ) );
            showPanel( jOptionsTitledPanel );
            setActiveButton( jOptionsButton );
        }
        catch( Exception ex ) {
            String msg = ex.getMessage();
            if( msg != null && !msg.equals( "" ) ) {
                ActionHandler.showInfo( this, msg );
            }
        }
        finally {
            stopBusy();
        }
    }
    
    /**
     * Show the Continuous Data Protection panel.
     */
    protected void showCDPPanel() {
        startBusy();
        try {
            commitCurrentPanel();
            if( jCDPPanel == null ) {
            	// selectBackupSet shows the CDP button only for a found set that reports CDP
            	// support and passes the read check.
            	jCDPPanel = (JOBMCDPSettingPanel) JOBMCDPSettingPanel.create();
            	jCDPTitledPanel.getContentPanel().add( jCDPPanel, BorderLayout.NORTH );
            }
            jCDPPanel.setBackupSet( BackupHistory.findBackupSet( backupSets, currentBackupSetName ) );
            showPanel( jCDPTitledPanel );
            setActiveButton( jCDPButton );
        }
        catch( Exception ex ) {
            String msg = ex.getMessage();
            if( msg != null && !msg.equals( "" ) ) {
                ActionHandler.showInfo( this, msg );
            }
        }
        finally {
            stopBusy();
        }
    }

    /**
     * Show the given panel on the right view side of the screen.
     */
    protected void showPanel( JTitledPanel panel )
    {
        // Only one page sits in CENTER at a time: the previous one is removed first. updateUI then
        // reinstalls the panel's look and feel, which also revalidates and repaints it, so the new
        // page is laid out and drawn.
        if( currentPanel != null ) {
            jBasePanel.remove( currentPanel );
        }
        jBasePanel.add( panel, BorderLayout.CENTER );
        currentPanel = panel;

        jBasePanel.updateUI();
    }

    @Override
    public void closeDialog()
    {
        // A VMware source page is asked to closeHost before the superclass close runs; other
        // source page types need nothing here.
        if( jSourcePanel instanceof JVMwareBuSrcPanel ) {
            ( (JVMwareBuSrcPanel) jSourcePanel ).closeHost();
        }

        super.closeDialog();
    }

    @Override
    public void saveSettings()
    {
        // An empty working list blocks saving and shows a warning that is given backupSetListener.
        // A null list skips this check.
        if( backupSets != null && backupSets.size() == 0 ) {
            JNoBackupSetWarningDialog.showWarning( this, backupSetListener );
            return;
        }

        startBusy();
        try {
            // The open page is committed first so its edits are in backupSets when the list is
            // written. The superclass save runs only after BackupHistory.saveBackupSets returns
            // without throwing.
            commitCurrentPanel();

            BackupHistory.saveBackupSets( backupSets );
            super.saveSettings();
        }
        catch( Exception ex ) {
            // A failure with a non-empty message is shown; either way the superclass save is
            // skipped.
            String s = ex.getMessage();
            if( s != null && s.length() > 0 )
                ActionHandler.showInfo( this, ex.getMessage() );
            return;
        }
        finally {
            stopBusy();
        }
    }

    // Lets the backup set listener add a created backup set to the given dialog.
    static void addBackupSetTo( JOBMSettingDialog dialog, BackupSetInfo bset )
    {
        // addBackupSet is private, so this static, package-level method is the way in for helper
        // classes in this package.
        dialog.addBackupSet( bset );
    }
}
