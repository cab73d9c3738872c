/*
 * Swing settings panel that edits the in-file delta options of the inherited backupSet: an enable
 * flag, block size, minimum file size, default delta type, delta merge, and the thresholds that
 * force a full upload (delta count and delta ratio). The constructor builds the nested layout,
 * fills each combo box from the option arrays, then attaches listeners. load() copies backup-set
 * values into the controls and uses fixed defaults when no set is present. save() validates the
 * two typed entries before writing every value back. Other classes drive enabling and visibility
 * through the package-level static entry points at the end, and every enable pass combines the
 * requested state with isUserEditable.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.afc.ui.JIxdariaCheckBoxPanel;
import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaNumericalComboBox;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.backup.BackupSetVersion;
import com.ixdaria.backup.IntOption;
import com.ixdaria.backup.LongOption;
import com.ixdaria.obc.ui.component.JTextIconButton;
import com.ixdaria.obc.ui.window.JAdvancedDeltaTypeDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class JOBMInFileDeltaSettingPanel extends JOBMSettingPanel
{
    // Images for the settings panel
	static final private Icon applyToTitleIcon = new ImageIcon(JOBMInFileDeltaSettingPanel.class.getResource("/images/subtitle_applytofile.png"));
	static final private Icon deltaTypeTitleIcon =  new ImageIcon(JOBMInFileDeltaSettingPanel.class.getResource("/images/subtitle_delta.png"));
	static final private Icon fullOverridingTitleIcon = new ImageIcon(JOBMInFileDeltaSettingPanel.class.getResource("/images/subtitle_fulloverriding.png"));
    static final private Icon advancedButtonIcon = new ImageIcon(JOBMInFileDeltaSettingPanel.class.getResource("/images/ico-b_rightarrow.png"));
    static final private Icon deltaMergeTitleIcon = new ImageIcon(JOBMInFileDeltaSettingPanel.class.getResource("/images/subtitle_deltamerge.png"));

	// Basic settings
	protected IntOption[] blockSizeOptions = 
	    new IntOption[] { new IntOption(-1, com.ixdaria.obc.ui.Messages.messages.getMessage("AUTO")),
                          new IntOption(1024, com.ixdaria.obc.ui.Messages.messages.getMessage("UNIT_KILO", "1")), 
						  new IntOption(2048, com.ixdaria.obc.ui.Messages.messages.getMessage("UNIT_KILO", "2")), 
						  new IntOption(4096, com.ixdaria.obc.ui.Messages.messages.getMessage("UNIT_KILO", "4")), 
						  new IntOption(8192, com.ixdaria.obc.ui.Messages.messages.getMessage("UNIT_KILO", "8")),
						  new IntOption(16384, com.ixdaria.obc.ui.Messages.messages.getMessage("UNIT_KILO", "16")),
						  new IntOption(32768, com.ixdaria.obc.ui.Messages.messages.getMessage("UNIT_KILO", "32")), 
						  new IntOption(65536, com.ixdaria.obc.ui.Messages.messages.getMessage("UNIT_KILO", "64")),
						  new IntOption(131072, com.ixdaria.obc.ui.Messages.messages.getMessage("UNIT_KILO", "128")),
						  new IntOption(262144, com.ixdaria.obc.ui.Messages.messages.getMessage("UNIT_KILO", "256")),
						  new IntOption(524288, com.ixdaria.obc.ui.Messages.messages.getMessage("UNIT_KILO", "512")),
						  new IntOption(1048576, com.ixdaria.obc.ui.Messages.messages.getMessage("UNIT_MEGA", "1"))};
	/**
	 * Values are byte counts and labels are megabytes, so 26214400 is 25 × 1048576.
	 * loadMinFileSize looks a stored byte count up among these, and getMinFileSize returns the
	 * value of a chosen entry unchanged.
	 */
	protected LongOption[] minSizeOptions =
	    new LongOption[] { new LongOption(26214400l, "25"), new LongOption(52428800l, "50"), 
						   new LongOption(104857600l, "100"), new LongOption(524288000l, "500"),
						   new LongOption(1048576000l, "1000") 
						  };
	// Delta type and full delta settings
	protected BackupSetVersion[] deltaTypeOptions = 
	   new BackupSetVersion[] { new BackupSetVersion("D", com.ixdaria.obc.ui.Messages.messages.getMessage("DELTATYPE_DIFFERENTIAL")),
		                        new BackupSetVersion("I", com.ixdaria.obc.ui.Messages.messages.getMessage("DELTATYPE_INCREMENTAL")) };

	/**
	 * The -1 entry stands for unlimited, the one negative value getFullDeltaNum accepts from typed
	 * input. 100, the default loadFullDeltaNum uses without a backup set, is also here.
	 */
	protected IntOption[] fullDeltaNumOptions =
	   new IntOption[] { new IntOption(10), new IntOption(20), new IntOption(30), new IntOption(50), new IntOption(100), 
		                 new IntOption(-1, com.ixdaria.obc.ui.Messages.messages.getMessage("UNLIMITED")) };
	
	/**
	 * Stays null until initModels fills it, which is why loadFullDeltaRatio checks for null before
	 * looking a ratio up.
	 */
	protected IntOption[] fullDeltaRatioOptions;
    
	// Instance variables
    protected Color lineBorderColor = com.ixdaria.afc.util.ColorUtil.toColor("CECECE");
	
	/**
	 * Vertical gap of 2 pixels between the enable checkbox, the block-size row and the lower
	 * settings.
	 */
	BorderLayout thisBorderLayout = new BorderLayout(0,2);
	
	// Enable In-file Delta	
	JIxdariaCheckBoxPanel jEnableDeltaCheckBox = new JIxdariaCheckBoxPanel(com.ixdaria.obc.ui.Messages.messages.getMessage("ENABLE_INFILE_DELTA"));
			
	// Basic settings panel
	JPanel jBasicPanel = new JPanel();
	FlowLayout jBasicPanelFlowLayout = new FlowLayout(FlowLayout.LEFT, 4, 0);
	EmptyBorder basicPanelborder = new ColoredLineBorder(this, 11, 17, 11, 17);
	
	JPanel jL1Panel = new JPanel();
	BorderLayout jL1PanelBorderLayout = new BorderLayout();

	JIxdariaLabel jBlockSizeLabel = new JIxdariaLabel( new StringBuffer().append(com.ixdaria.obc.ui.Messages.messages.getMessage("BLOCK_SIZE")).append(" :").toString() );
	JIxdariaComboBox jBlockSizeComboBox = new JIxdariaComboBox();
	JIxdariaLabel jBlockSizeUnitLabel = new JIxdariaLabel(com.ixdaria.obc.ui.Messages.messages.getMessage("BYTES"));
	
	// Settings panel
	JDefaultTitledLineBorderPanel jApplyToPanel = 
	                                      new JDefaultTitledLineBorderPanel(com.ixdaria.obc.ui.Messages.messages.getMessage("APPLY_TO_FILES"), 
	                                                                 applyToTitleIcon, 4);
	BorderLayout jApplyToPanelBorderLayout = new BorderLayout();
	
    JPanel jApplyToCPanel = new JPanel();
	FlowLayout jApplyToCPanelFlowLayout = new FlowLayout(FlowLayout.LEFT, 4, 0);

	JIxdariaLabel jMinSizeLabel = new JIxdariaLabel( new StringBuffer().append(com.ixdaria.obc.ui.Messages.messages.getMessage("MINIMUM_SIZE")).append(" :").toString() );	
	/**
	 * Made editable in layoutComponents, so besides the presets a user may type any whole number
	 * of megabytes; getMinFileSize reads the editor text.
	 */
	JIxdariaNumericalComboBox jMinSizeComboBox = new JIxdariaNumericalComboBox();
	JIxdariaLabel jMinSizeUnitLabel = new JIxdariaLabel(com.ixdaria.obc.ui.Messages.messages.getMessage("MBYTES"));

	// Delta type
	JDefaultTitledLineBorderPanel jTypePanel = 
	                                      new JDefaultTitledLineBorderPanel(com.ixdaria.obc.ui.Messages.messages.getMessage("SUBTITLE_DELTA_TYPE"),
	                                                                 deltaTypeTitleIcon, 4);
	BorderLayout jTypePanelBorderLayout = new BorderLayout();
    
    JPanel jTypeInputPanel = new JPanel();
	GridBagLayout jTypeInputPanelGridBagLayout = new GridBagLayout();
    JIxdariaLabel jDefaultTypeLabel = new JIxdariaLabel(new StringBuffer().append(com.ixdaria.obc.ui.Messages.messages.getMessage("DEFAULT")).append(" :").toString());										
	JIxdariaComboBox jTypeComboBox = new JIxdariaComboBox();
	/**
	 * Opens the advanced dialog from an overridden mouseClicked rather than an action listener;
	 * setDeltaSettingsEnabled and resetSettings set its enabled state.
	 */
	JTextIconButton jAdvancedTypeButton = new JTextIconButton(com.ixdaria.obc.ui.Messages.messages.getMessage("ADVANCED"), advancedButtonIcon) {
	                                                               @Override
	                                                               public void mouseClicked(MouseEvent e) { openAdvancedDialog(); }
	                                                         };
    
	/**
	 * Shown in place of the type input panel when delta merge is selected; see
	 * updateTypeVisibility.
	 */
	JIxdariaLabel jIncrementalTypeLabel = new JIxdariaLabel(com.ixdaria.obc.ui.Messages.messages.getMessage("DELTATYPE_INCREMENTAL"));
												
	// Full delta
	JDefaultTitledLineBorderPanel jFullOverridePanel = 
	                               new JDefaultTitledLineBorderPanel(com.ixdaria.obc.ui.Messages.messages.getMessage("UPLOAD_FULL_FILE_WHEN"),
	                                                          fullOverridingTitleIcon, 4);
	BorderLayout jFullOverridePanelBorderLayout = new BorderLayout();
	
		JPanel jFullOverrideCPanel = new JPanel();
		GridBagLayout jFullOverrideCPanelGridBagLayout = new GridBagLayout();

			JPanel jFullDeltaNumPanel = new JPanel();
			FlowLayout jFullDeltaNumPanelFlowLayout = new FlowLayout(FlowLayout.LEFT, 4, 0);
			
				JIxdariaLabel jFullDeltaNumGreaterLabel = new JIxdariaLabel(new StringBuffer().append(com.ixdaria.obc.ui.Messages.messages.getMessage("NO_OF_DELTA")).append(" >").toString());										
				/**
				 * Made editable in layoutComponents, so a typed count such as 15 can arrive as
				 * plain text, which getFullDeltaNum parses.
				 */
				JIxdariaNumericalComboBox jFullDeltaNumComboBox = new JIxdariaNumericalComboBox();
				
			JIxdariaLabel jFullOrLabel = new JIxdariaLabel(com.ixdaria.obc.ui.Messages.messages.getMessage("OR"));

			JPanel jFullDeltaRatioPanel = new JPanel();
			FlowLayout jFullDeltaRatioPanelFlowLayout = new FlowLayout(FlowLayout.LEFT, 4, 0);
			
				/**
				 * The asterisk in this label points to the footnote label jDeltaRatioDefLabel,
				 * whose text starts with "* ".
				 */
				JIxdariaLabel jFullDeltaRatioGreaterLabel = new JIxdariaLabel(new StringBuffer().append(com.ixdaria.obc.ui.Messages.messages.getMessage("DELTA_RATIO")).append(" * >").toString());										
				JIxdariaComboBox jFullDeltaRatioComboBox = new JIxdariaComboBox();
				JIxdariaLabel jFullDeltaRatioPercentLabel = new JIxdariaLabel("%");
												
			JIxdariaLabel jDeltaRatioDefLabel = new JIxdariaLabel(new StringBuffer().append("* ").append(com.ixdaria.obc.ui.Messages.messages.getMessage("DELTA_RATIO_EQUATION")).toString());

	JPanel jDeltaTypePanel = new JPanel();
	BorderLayout jDeltaTypeBorderLayout = new BorderLayout();
												
	// Delta merge
	JDefaultTitledLineBorderPanel jDeltaMergePanel = new JDefaultTitledLineBorderPanel(com.ixdaria.obc.ui.Messages.messages.getMessage("DELTA_MERGE"),
	                                                                                 deltaMergeTitleIcon, 4);
	BorderLayout jDeltaMergeBorderLayout = new BorderLayout();
	JIxdariaCheckBoxPanel jDeltaMergeCheckBox = new JIxdariaCheckBoxPanel(com.ixdaria.obc.ui.Messages.messages.getMessage("ENABLE_DELTA_MERGE")); 	

    JPanel jTypeCPanel = new JPanel();
	BorderLayout jTypeCBorderLayout = new BorderLayout();	
	
    	
    public JOBMInFileDeltaSettingPanel()
	{
		super();
		try
		{	
            // Listeners from addListeners are attached only after the controls are placed and
            // their models filled. Any exception is printed and swallowed, leaving a partly built
            // panel.
            layoutComponents();
			// Initiate models
			initModels();	
            addListeners();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}		

    /**
     * Builds the component tree: this panel holds the enable checkbox at North, the block-size row
     * at Center and jL1Panel at South. jL1Panel holds the apply-to panel above jDeltaTypePanel,
     * which stacks delta merge, delta type and full override from top to bottom. It also sets the
     * first selections: in-file delta on, delta merge off.
     */
    private void layoutComponents()
	{
        this.setLayout(thisBorderLayout);
		jL1Panel.setLayout(jL1PanelBorderLayout);
		jFullOverridePanel.setLayout(jFullOverridePanelBorderLayout);
		jDeltaMergePanel.setLayout(jDeltaMergeBorderLayout);
		
		jBasicPanel.setBorder(basicPanelborder);		
		jBasicPanel.setOpaque(false);
		jBasicPanel.setLayout(jBasicPanelFlowLayout);
		
		this.setOpaque(false);
		jL1Panel.setOpaque(false);
		
		jBlockSizeLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));

		jApplyToPanel.setLayout(jApplyToPanelBorderLayout);
		
        jApplyToCPanel.setLayout(jApplyToCPanelFlowLayout);			
	    jApplyToCPanel.setBorder(BorderFactory.createEmptyBorder(2, 16, 10, 16)); 		
		jApplyToCPanel.setOpaque(false);
	
		jMinSizeLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 4));
						
		jTypePanel.setLayout(jTypePanelBorderLayout);
		jTypeInputPanel.setLayout(jTypeInputPanelGridBagLayout);
						
		jTypeCPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		
		jTypeInputPanel.setOpaque(false);
		
		jFullOverrideCPanel.setLayout(jFullOverrideCPanelGridBagLayout);
		
		jFullDeltaNumPanel.setLayout(jFullDeltaNumPanelFlowLayout);
		jFullDeltaRatioPanel.setLayout(jFullDeltaRatioPanelFlowLayout);
		
		jFullOverrideCPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		jFullOverrideCPanel.setOpaque(false);
		jFullDeltaNumPanel.setOpaque(false);
		jFullDeltaRatioPanel.setOpaque(false);
		
		// set the Number of delta to editable
		jFullDeltaNumComboBox.setEditable(true);
	
		// select the enable in-file delta check box by default
		jEnableDeltaCheckBox.setSelected(true);
		
        // Set the editable of minimum file size combo box
		jMinSizeComboBox.setEditable(true);
		
		jDeltaTypePanel.setOpaque(false);
		jDeltaTypePanel.setLayout(jDeltaTypeBorderLayout);
		 
        // set default enable delta merge to false
		jDeltaMergeCheckBox.setSelected(false);

		jTypeCPanel.setOpaque(false);
		jTypeCPanel.setLayout(jTypeCBorderLayout);
							
		// listen for actions on the number of delta combo box
		jFullDeltaNumComboBox.addActionListener(new ActionAdapter(this));
		
		// Apply To file setting panel
		jApplyToCPanel.add(jMinSizeLabel);
		jApplyToCPanel.add(jMinSizeComboBox);
		jApplyToCPanel.add(jMinSizeUnitLabel);
		
			
		//  Basic setting panel
		jBasicPanel.add(jBlockSizeLabel);	
		jBasicPanel.add(jBlockSizeComboBox);
		jBasicPanel.add(jBlockSizeUnitLabel);

        // delta type
		jTypeInputPanel.add(jTypeComboBox, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 0, 0, 0), 0, 0));
		// In the type grid the label sits in column 0 and the combo box in column 1 of row 0, with
		// weightx 1.0 so it takes the extra width. The advanced button spans both columns of row 1
		// and is anchored east.
		jTypeInputPanel.add(jAdvancedTypeButton, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0,
		                                                    GridBagConstraints.EAST, GridBagConstraints.NONE,
			                                                new Insets(2, 0, 0, 0), 0, 0));
		jTypeInputPanel.add(jDefaultTypeLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
			                                                GridBagConstraints.CENTER, GridBagConstraints.NONE,
			                                                new Insets(0, 0, 0, 8), 0, 0));
		
		// full override panel
		jFullOverridePanel.add(jFullOverrideCPanel, BorderLayout.NORTH);
		
        // number of delta
		jFullDeltaNumPanel.add(jFullDeltaNumGreaterLabel);		
		jFullDeltaNumPanel.add(jFullDeltaNumComboBox);

        // delta type 
		jTypePanel.add(jTypeCPanel, BorderLayout.NORTH);

		// delta merge
		jDeltaMergeCheckBox.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 20));
		jDeltaMergePanel.add(jDeltaMergeCheckBox, BorderLayout.NORTH);

		// delta ratio
		jFullDeltaRatioPanel.add(jFullDeltaRatioGreaterLabel);

		jFullDeltaRatioPanel.add(jFullDeltaRatioComboBox);
		
		jFullDeltaRatioPanel.add(jFullDeltaRatioPercentLabel);
        
		// The full-override grid puts the "or" label in column 0 spanning rows 0 and 1, between
		// the count row and the ratio row of column 1. The footnote spans both columns in row 2.
		jFullOverrideCPanel.add(jDeltaRatioDefLabel, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0,
            											  GridBagConstraints.WEST, GridBagConstraints.NONE,
	            										  new Insets(2, 0, 0, 0), 0, 0));	
		jFullOverrideCPanel.add(jFullOrLabel, new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0,
				  				  GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		
		jFullOverrideCPanel.add(jFullDeltaNumPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                                          GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                                          new Insets(0, 0, 0, 0), 0, 0));
		
    	jFullOverrideCPanel.add(jFullDeltaRatioPanel, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0,
            								  GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, 
                                              new Insets(2, 0, 0, 0), 0, 0));
		
	    jApplyToPanel.add(jApplyToCPanel, "North");
        
	    // enable in-file delta checkbox
        add(jEnableDeltaCheckBox, "North");
		
        // apply-to and delta type settings
        add(jL1Panel, "South");

        // Basic Panel
		add(jBasicPanel, "Center");
		
        // delta setting panel 
		jL1Panel.add(jDeltaTypePanel, "South");
		
		// apply to file size
		jL1Panel.add(jApplyToPanel, "Center");

        // Delta type
		jDeltaTypePanel.add(jTypePanel, "Center");
        
		// delta merge panel
		jDeltaTypePanel.add(jDeltaMergePanel, "North");
		
		//full override panel
		jDeltaTypePanel.add(jFullOverridePanel, "South");

		// delta type
		jTypeCPanel.add(jTypeInputPanel, "Center");
		jTypeCPanel.add(jIncrementalTypeLabel, "South");
	}
	
	private void initModels()
	{
       // Initiate standard models
	   jBlockSizeComboBox.setModel(new DefaultComboBoxModel(blockSizeOptions));
	   jMinSizeComboBox.setModel(new DefaultComboBoxModel(minSizeOptions));
	   jTypeComboBox.setModel(new DefaultComboBoxModel(deltaTypeOptions));
	   jFullDeltaNumComboBox.setModel(new DefaultComboBoxModel(fullDeltaNumOptions));
	   
	   // ratio options
	   fullDeltaRatioOptions = new IntOption[20];
	   // Builds twenty entries from 5 to 100 in steps of 5: i = 0 gives 5 and i = 19 gives 100.
	   // loadFullDeltaRatio snaps stored ratios onto this same grid, so a match always exists.
	   int ratio = 5;
	   for(int i=0; i<fullDeltaRatioOptions.length; i++)
	   {
		 fullDeltaRatioOptions[i] = new IntOption(ratio); 
		 ratio += 5;
	   }
	   jFullDeltaRatioComboBox.setModel(new DefaultComboBoxModel(fullDeltaRatioOptions));
	}

	/** 
	* Reset all settings displayed
	*/	
	protected void resetSettings()
	{
	   super.resetSettings();
	   // After the superclass reset, the advanced button is enabled again, since
	   // setDeltaSettingsEnabled may have turned it off.
	   jAdvancedTypeButton.setEnabled(true);
	}	
		
	/**
	 * Each listener is given this panel. The static apply methods at the end of the class expose
	 * the private enable and visibility helpers to other classes of the package.
	 */
	private void addListeners()
	{
	   // enable in-file delta checkbox listener
	   jEnableDeltaCheckBox.addSelectionListener(new DeltaMergeListener(this));
	   
	   // number of delta combo box listener
	   jFullDeltaNumComboBox.addItemListener(new DeltaNumEditableListener(this));
	
	   // listen for delta merge enabled or not
	   jDeltaMergeCheckBox.addSelectionListener(new DeltaMergeSettingListener(this));
	}
	
	/**
	 * An edit lock on the backup set wins. Otherwise HelpIdBinder.isAllowed decides for the fixed
	 * permission id. Each enable helper calls this again, so a change in lock or permission shows
	 * on the next enable pass.
	 */
	protected boolean isUserEditable()
	{
	   // no editing while the backup set is locked
	   if(backupSet != null && backupSet.isEditLocked())
	   {	   	  
		  return false;
	   }	
	   
       return com.ixdaria.obc.ui.HelpIdBinder.isAllowed("OBM-BSD-10008");
	}
	
	// with delta merge on, only the incremental type is shown
	private void updateTypeVisibility()
	{
		// Both visibilities come from one read of the checkbox, so exactly one of the type input
		// panel and the incremental label is visible.
		boolean deltaMerge = jDeltaMergeCheckBox.isSelected();
		jTypeInputPanel.setVisible(!deltaMerge);
		jIncrementalTypeLabel.setVisible(deltaMerge);
	}
	
	private void setFullOverrideEnabled(boolean enabled)
	{
	   // The panel and its labels take enabled directly; the count and ratio helpers also gate
	   // their combo boxes on isUserEditable.
	   jFullOverridePanel.setEnabled(enabled);
	   setFullDeltaNumEnabled(enabled);
	   jFullOrLabel.setEnabled(enabled);
	   setFullDeltaRatioEnabled(enabled);
	   jDeltaRatioDefLabel.setEnabled(enabled);		
	}

	/**
	 * Labels and panels follow the enabled argument alone. Input controls also need isUserEditable, so a
	 * locked or unpermitted set shows them dimmed. The full-override group stays off while delta
	 * merge is selected, even when enabled is true.
	 */
	private void setDeltaSettingsEnabled(boolean enabled)
	{
	   boolean editable = isUserEditable();
	  	
	   jBlockSizeLabel.setEnabled(enabled);
       jBlockSizeComboBox.setEnabled(enabled && editable);
	   jBlockSizeUnitLabel.setEnabled(enabled);

	   jApplyToPanel.setEnabled(enabled);
	   jMinSizeLabel.setEnabled(enabled);
	   jMinSizeComboBox.setEnabled(enabled && editable);
	   jMinSizeUnitLabel.setEnabled(enabled);

	   jTypePanel.setEnabled(enabled);
	   jDefaultTypeLabel.setEnabled(enabled);
	   jTypeComboBox.setEnabled(enabled && editable);
	   // The advanced button follows enabled alone, so it stays enabled on a locked set whenever
	   // the settings are enabled.
	   jAdvancedTypeButton.setEnabled(enabled);
		
	   jDeltaMergeCheckBox.setEnabled(enabled);
	   // Unlike the combo boxes above, which get the conjunction of both flags, the merge checkbox
	   // receives enabled and editable as two separate settings.
	   jDeltaMergeCheckBox.setEditable(editable);
		
	   // With enabled true and delta merge selected this passes false, so the count and ratio
	   // thresholds are dimmed while merging.
	   setFullOverrideEnabled(enabled && !jDeltaMergeCheckBox.isSelected());
	}

	/**
	 * The label follows enabled; the combo box also needs isUserEditable, the same rule
	 * setDeltaSettingsEnabled applies.
	 */
	private void setFullDeltaNumEnabled(boolean enabled)
	{
		boolean editable = isUserEditable();
		
 	    jFullDeltaNumGreaterLabel.setEnabled(enabled);
	    jFullDeltaNumComboBox.setEnabled(enabled && editable);		
	}
	
	/**
	 * Same rule as setFullDeltaNumEnabled: the labels follow enabled, and the combo box needs both
	 * enabled and editable.
	 */
	private void setFullDeltaRatioEnabled(boolean enabled)
	{
		boolean editable = isUserEditable();
		
 	    jFullDeltaRatioGreaterLabel.setEnabled(enabled);
	    jFullDeltaRatioComboBox.setEnabled(enabled && editable);
	    jFullDeltaRatioPercentLabel.setEnabled(enabled);
	}
	
	/**
	 * The dialog constructor is chosen by the type of the top-level ancestor. When the panel is in
	 * neither a Dialog nor a Frame, including when it is in no window and the ancestor is null,
	 * nothing opens.
	 */
	protected void openAdvancedDialog()
	{
		Container cont = getTopLevelAncestor();
		if(cont instanceof Dialog)
		{
			new JAdvancedDeltaTypeDialog((Dialog)cont, backupSet).setVisible(true);
		}
		else if(cont instanceof Frame)
		{
			new JAdvancedDeltaTypeDialog((Frame)cont, backupSet).setVisible(true);
		}
	}
	
	protected long getMinFileSize() throws Exception
	{
	   // Reads the editor item rather than the selection, so typed text that is not yet committed
	   // is seen. An untouched preset comes back as its LongOption and its byte value is returned
	   // directly.
	   Object obj = jMinSizeComboBox.getEditor().getItem();
	   
	   if(obj instanceof LongOption)
	   {
		   return ((LongOption)obj).getValue();
	   }

	   // Typed text is whole megabytes: "30" gives 30 × 1024 × 1024 = 31457280 bytes. Text that
	   // does not parse, such as "1.5" or "abc", or a negative number such as "-5", throws the
	   // localized invalid-size message naming the apply-to setting and the input.
	   String input = obj.toString().trim();
	   Exception ex = null;
	   long size = 0;
	   try
	   {
		  size = Long.parseLong(input) * 1024L * 1024L;
	   }
	   catch(Exception e)
	   {
		  ex = e;	  
	   }

	   if(ex != null || size < 0)
	   {
		  throw new Exception(com.ixdaria.obc.ui.Messages.messages.getMessage("INVALID_FILE_SIZE", com.ixdaria.obc.ui.Messages.messages.getMessage("APPLY_TO_FILES"), input));
	   }
		
	   return size;
	}
	
	protected void setMinFileSize(long minSize)
	{
		// Without a backup set the value is dropped.
		if(backupSet != null)
		{
		   backupSet.setInFileDeltaMinSize(minSize);
		}	
	}
	
	protected void loadMinFileSize()
	{
       // The default equals the first preset, so it is found by the lookup below.
       long size = 26214400l; // 25 MB

       if(backupSet != null)
	   {
		   size = backupSet.getInFileDeltaMinSize();
	   }
				
	   if(minSizeOptions != null)
	   {
  		   // A stored size that matches a preset selects it. Otherwise the size is shown as typed
  		   // text in whole megabytes: 209715200 bytes appears as "200", which getMinFileSize later
  		   // turns back into 209715200.
  		   int index = LongOption.indexOf(minSizeOptions, size);
		   if(index != -1)
		   {
		      jMinSizeComboBox.setSelectedIndex(index);	
		      return;
		   }	
	   }

	   // convert the size into mega byte and display it
	   long mega = size / 1024l / 1024l;
	   jMinSizeComboBox.setSelectedItem(Long.toString(mega));
	}

	protected void saveBlockSize()
	{	
       if(backupSet == null) return;
		
	   // The block-size combo box is never made editable, so its selection is an entry of
	   // blockSizeOptions, whose values are bytes with -1 meaning Auto.
	   Object obj = jBlockSizeComboBox.getSelectedItem();	
	   
	   if(obj instanceof IntOption)
	   {
	      backupSet.setInFileDeltaBlockSize(((IntOption)obj).getValue());
	   }
	}
    	
	protected void loadBlockSize()
	{
	   // set the default block size to auto first
	   int blockSize = -1;
			
	   if(backupSet != null)
	   {
		   blockSize = backupSet.getInFileDeltaBlockSize();
	   }
				
	   if(blockSizeOptions != null)
	   {
	  	   int index = IntOption.indexOf(blockSizeOptions, blockSize);
	 	   // A stored size that is not in the list, such as 3000, falls back to the Auto entry
	 	   // with value -1.
	 	   index = (index == -1) ? IntOption.indexOf(blockSizeOptions, -1) : index;
		   jBlockSizeComboBox.setSelectedIndex(index);	
	   }
	}

	protected void saveDeltaType()
	{	
	   // Expects a backup set; save() returns before reaching this when backupSet is null.
	   Object obj = jTypeComboBox.getSelectedItem();	
				
	   if(obj instanceof BackupSetVersion)
	   {
		  backupSet.setInFileDeltaType(((BackupSetVersion)obj).getValue());
	   }
	}

	protected void loadDeltaType()
	{
	   String type = "I";
		
	   if(backupSet != null)
	   {
		   type = backupSet.getInFileDeltaType();
	   }
		
	   if(deltaTypeOptions != null)
	   {
		   int index = BackupSetVersion.indexOf(deltaTypeOptions, type);
		   // deltaTypeOptions holds the codes "D" and "I". Any other stored code selects the
		   // incremental entry, as does the "I" default used when there is no backup set.
		   index = (index == -1) ? BackupSetVersion.indexOf(deltaTypeOptions, "I") : index;
		   jTypeComboBox.setSelectedIndex(index);
	   }

	   // Reads the delta merge checkbox as it stands at this point; load() has set it to false
	   // before calling this.
	   updateTypeVisibility();
	}

	protected void saveFullOverride(int no)
	{	
	   // The count arrives already validated by save(), while the ratio is read straight from its
	   // combo box.
	   saveFullDeltaNum(no);
	   saveFullDeltaRatio();
	}
		
	protected void loadFullOverride()
	{
	   loadFullDeltaNum();
	   loadFullDeltaRatio();	
	}
	
	protected int getFullDeltaNum() throws Exception
	{
       // Uses the editor when the box is editable, which layoutComponents makes it, so typed text
       // is seen before it is committed.
       Object obj = (jFullDeltaNumComboBox.isEditable()) ? jFullDeltaNumComboBox.getEditor().getItem() : jFullDeltaNumComboBox.getSelectedItem();
				
	   if(obj instanceof IntOption)
	   {	
		  return ((IntOption)obj).getValue();
	   }
		
	   // Typed text must parse as an int. 0 and positive values pass, and -1 passes as unlimited.
	   // Any other negative such as -3, or a non-number such as "ten", throws the localized
	   // invalid-number message.
	   String input = obj.toString().trim();
	   Exception ex = null;
	   int no=0;
	   try
	   {
		  no = Integer.parseInt(input);
	   }
	   catch(Exception e)
	   {
		  ex = e;
	   }
		
	   // -1 stands for unlimited
	   if(ex != null || (no < 0 && no != -1))
	   {
		  throw new Exception(com.ixdaria.obc.ui.Messages.messages.getMessage("INVALID_DELTA_NUMBER", com.ixdaria.obc.ui.Messages.messages.getMessage("UPLOAD_FULL_FILE_WHEN"), input));
	   }
		  
	   return no;
	}
	
	protected void saveFullDeltaNum(int no)
	{
	   if(backupSet != null)
	   {
		  backupSet.setMaxDeltaCount(no);
	   }	
	}
	
	protected void loadFullDeltaNum()
	{
	   int no = 100;
				
	   if(backupSet != null)
	   {
		  no = backupSet.getMaxDeltaCount();
	   }
			
	   if(fullDeltaNumOptions != null)
	   {
		   int index = IntOption.indexOf(fullDeltaNumOptions, no);
		   if(index != -1)
		   {
			   jFullDeltaNumComboBox.setSelectedIndex(index);		
			   return;
		   }
	   }

	   // A stored count outside the presets, such as 75, is shown as the typed text "75", which
	   // getFullDeltaNum parses back to 75.
	   jFullDeltaNumComboBox.setSelectedItem(Integer.toString(no));
	}
			
	protected void saveFullDeltaRatio()
	{
       if(backupSet == null) return;
		
	   // The ratio combo box is not editable, so its selection is one of the 5-to-100 entries.
	   Object obj = jFullDeltaRatioComboBox.getSelectedItem();	
	   
	   if(obj instanceof IntOption)
	   {
	      backupSet.setDeltaRatio(((IntOption)obj).getValue());
	   }
	}
	
	protected void loadFullDeltaRatio()
	{
	   int ratio = 50;

	   if(backupSet != null)
	   {
		  ratio =	backupSet.getDeltaRatio();
	   }
	   
	   // snap the ratio to the 5% steps of the combo box
	   if(ratio < 5)
	   {
		  ratio = 5;
	   }
	   else if(ratio > 100)
	   {
		  ratio = 100;
	   }
	   else
	   {
	      // Rounds down within range: 37 becomes 35, while 5 and 100 stay as they are. Below 5
	      // becomes 5 and above 100 becomes 100, so once initModels has run the lookup below
	      // always finds a match.
	      ratio = ratio - (ratio % 5);
	   }
	   
	   if(fullDeltaRatioOptions != null)
	   {
	       int index = IntOption.indexOf(fullDeltaRatioOptions, ratio);
		   if(index != -1)
		   {
		       jFullDeltaRatioComboBox.setSelectedIndex(index);
		   }
	   }	
	}
	
	public static JOBMSettingPanel createPanel()
	{
	   // Returns a new panel typed as the base JOBMSettingPanel.
	   return new JOBMInFileDeltaSettingPanel();
	}

	/**
	 * Both typed values are parsed before any setter runs, so a failed parse throws while the
	 * backup set is still unchanged.
	 */
	public void save() throws Exception
	{	   
	   if(backupSet == null) return;

	   // read the minimum file size
	   long minfilesize = 26214400;
	   try
	   {
	      minfilesize = getMinFileSize();
	   }
	   catch(Exception ex)
	   {
		  // A bad minimum size stops the save only while in-file delta is selected; otherwise the
		  // 25 MB default of 26214400 bytes is stored.
		  if(jEnableDeltaCheckBox.isSelected())
	      {
		     throw ex;
	      }
	   }
   
	   // set the default number of full delta to 100
	   int fulldeltanum = 100;
	   try
	   {
	      // A bad delta count stops the save whether or not in-file delta is selected.
	      fulldeltanum = getFullDeltaNum();
	   }
	   catch(Exception ex)
	   {
		  throw ex;
	   }
			
	   backupSet.setInFileDeltaEnabled(jEnableDeltaCheckBox.isSelected());
	   saveBlockSize();	
	   setMinFileSize(minfilesize);
	   saveDeltaType();
	   backupSet.setDeltaMergeEnabled(jDeltaMergeCheckBox.isSelected());
	   saveFullOverride(fulldeltanum);
	}

	/**
	 * Controls are set to defaults and reset first, then filled from the backup set. Without one,
	 * in-file delta shows as off and the other fields show their defaults.
	 */
	protected void load()
	{
	   // set default as true
	   jEnableDeltaCheckBox.setSelected(true);
	   
	   jDeltaMergeCheckBox.setSelected(false);
	   
	   resetSettings();

	   // in-file delta stays off unless the backup set enables it
	   boolean replicateflag = false;
	   
	   if(backupSet != null)
	   {
	      replicateflag = backupSet.isInFileDeltaEnabled();
	   }	
	   
	   // replicateflag is true only when backupSet is non-null, so the merge line below calls
	   // isDeltaMergeEnabled only on a present set. Merge shows as selected only while in-file
	   // delta is enabled.
	   jEnableDeltaCheckBox.setSelected(replicateflag);
	   
	   loadBlockSize();
	   loadMinFileSize();
	   loadDeltaType();
	   
	   // delta merge flag
	   jDeltaMergeCheckBox.setSelected(replicateflag && backupSet.isDeltaMergeEnabled());
	   
	   loadFullOverride();
	}
    
    public void actionPerformed(ActionEvent ae)
    {
    	
    }

	// entry points for the listener classes of this package
	static void applyDeltaSettingsEnabled(JOBMInFileDeltaSettingPanel panel, boolean enabled)
	{
	   panel.setDeltaSettingsEnabled(enabled);
	}

	static void applyTypeVisibility(JOBMInFileDeltaSettingPanel panel)
	{
	   panel.updateTypeVisibility();
	}

	static void applyFullOverrideEnabled(JOBMInFileDeltaSettingPanel panel, boolean enabled)
	{
	   panel.setFullOverrideEnabled(enabled);
	}
}
