/*
 * Builds the restore filter bar, which has a pattern field, a match-type combo, a match-case
 * checkbox and an icon-only apply button, all inside a titled "FILTER" border. getFilter reads
 * these widgets on demand and packs them into a DecryptOptions, so the panel keeps no filter state
 * of its own. Listeners added through addFilterListener are held in one FilterEvent and told when
 * the filter changes, either through fireFilterChanged or when hiding the panel clears a non-empty
 * pattern. The widget listeners are each given this panel.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.afc.ui.JIxdariaCheckBox;
import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaTextField;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;
import com.ixdaria.encryptedio.BackupEvent;
import com.ixdaria.encryptedio.DecryptOptions;
import com.ixdaria.obc.ui.Messages;
import com.ixdaria.obc.ui.component.JTextIconButton;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

public class JRestoreFilterPanel extends JPanel
{
	private final static Icon applyBtIcon = new ImageIcon(JRestoreFilterPanel.class.getResource("/images/ico-b_apply.png"));
	
	/**
	 * The order of this array is the combo order, and DefaultComboBoxModel selects the first
	 * entry, so "contains" is the starting choice. getMatchType turns the keys into the match-type
	 * strings; the labels come from the message bundle.
	 */
	protected BackupEvent[] matchTypes = 
	{
			new BackupEvent("contains", Messages.bundle.getMessage("CONTAINS")),
			new BackupEvent("exact", Messages.bundle.getMessage("EXACT")),
			new BackupEvent("startWith", Messages.bundle.getMessage("STARTS_WITH")),
			new BackupEvent("endWith", Messages.bundle.getMessage("ENDS_WITH"))
	}; 
    /**
     * The single registry of FilterListeners. addFilterListener adds to it, and fireFilterChanged
     * notifies through it.
     */
    private FilterEvent filterEvent = new FilterEvent();
    JIxdariaLabel jPatternLabel = new JIxdariaLabel(Messages.bundle.getMessage("PATTERN") + " :");
    JIxdariaCheckBox jMatchCaseCheckBox = new JIxdariaCheckBox(Messages.bundle.getMessage("MATCH_CASE"));
    JIxdariaTextField jPatternTextField = new JIxdariaTextField();
    JIxdariaComboBox jMatchTypeComboBox = new JIxdariaComboBox();
    JIxdariaLabel jMatchTypeLabel = new JIxdariaLabel(Messages.bundle.getMessage("TYPE") + " :");
    JPanel jPatternPanel = new JPanel();
    BorderLayout jthisBorderLayout = new BorderLayout();
    JPanel jSettingTypePanel = new JPanel();
    JPanel jSettingPanel = new JPanel();
    JDefaultTitledLineBorderPanel jFilterPanel = new JDefaultTitledLineBorderPanel(Messages.bundle.getMessage("FILTER"));
    BorderLayout jFilterBorderLayout = new BorderLayout();
    BorderLayout jPatternBorderLayout = new BorderLayout();
    BorderLayout jSettingBorderLayout = new BorderLayout();
    FlowLayout jSettingTypeFlowLayout = new FlowLayout();
    JPanel jMatchTypePanel = new JPanel();
    FlowLayout jMatchTypeFlowLayout = new FlowLayout();
    /**
     * initComponent runs the base setup first, then turns text painting off so only the icon
     * draws, then revalidates and refreshes the look.
     */
    protected JTextIconButton jApplyButton = new JTextIconButton(Messages.bundle.getMessage("APPLY"), applyBtIcon)
	{
		private static final long serialVersionUID = 2159866251551053864L;

		protected void initComponent()
		{
			super.initComponent();

			setPaintTextEnabled(false);
			
			validate();
			updateUI();
		}
	};
    JPanel jApplyButtonPanel = new JPanel();
    FlowLayout jApplyButtonFlowLayout = new FlowLayout();

    public JRestoreFilterPanel()
    {
    	initialize();
    }

    /**
     * The steps run in order: layout, then the combo model, then the listeners. Any exception is
     * only printed, so a failure can leave the panel half built without the caller knowing.
     */
    private void initialize()
    {
        try
        {
            layoutComponents();
            
            initModel();
            addListeners();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void layoutComponents()
    {
        setOpaque(false);
        setLayout(jthisBorderLayout);
        jSettingTypeFlowLayout.setAlignment(FlowLayout.LEFT);
        jSettingTypeFlowLayout.setHgap(16);
        jSettingTypeFlowLayout.setVgap(0);
        jSettingBorderLayout.setHgap(0);
        jPatternBorderLayout.setHgap(8);
        jSettingPanel.setOpaque(false);
        jSettingPanel.setLayout(jSettingBorderLayout);
        jPatternPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 0));
        jPatternPanel.setOpaque(false);
        jPatternPanel.setLayout(jPatternBorderLayout);
        jSettingTypePanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 10, 4));
        jSettingTypePanel.setOpaque(false);
        jSettingTypePanel.setLayout(jSettingTypeFlowLayout);
        jFilterPanel.setOpaque(false);
        jFilterPanel.setLayout(jFilterBorderLayout);
        // FlowLayout also puts its 8-pixel hgap before the first child and after the last one. The
        // -8 left and right insets cancel those outer gaps, so only the gap between the label and
        // the combo remains.
        jMatchTypePanel.setBorder(BorderFactory.createEmptyBorder(0, -8, 0, -8));
        jMatchTypePanel.setOpaque(false);
        jMatchTypePanel.setLayout(jMatchTypeFlowLayout);
        jMatchTypeFlowLayout.setHgap(8);
        jMatchTypeFlowLayout.setVgap(0);
        jApplyButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
        jApplyButtonPanel.setOpaque(false);
        jApplyButtonPanel.setLayout(jApplyButtonFlowLayout);
        jApplyButtonFlowLayout.setHgap(0);
        jApplyButtonFlowLayout.setVgap(0);
        jApplyButtonPanel.add(jApplyButton);
        jSettingTypePanel.add(jMatchTypePanel);
        jMatchTypePanel.add(jMatchTypeLabel);
        jMatchTypePanel.add(jMatchTypeComboBox);
        jSettingTypePanel.add(jMatchCaseCheckBox);
        jSettingTypePanel.add(jApplyButtonPanel);
        jPatternPanel.add(jPatternLabel, BorderLayout.WEST);
        jPatternPanel.add(jPatternTextField, BorderLayout.CENTER);
        // The settings group sits at EAST at its preferred width, and the pattern panel at CENTER
        // takes all remaining width.
        jSettingPanel.add(jSettingTypePanel, BorderLayout.EAST);
        jSettingPanel.add(jPatternPanel, BorderLayout.CENTER);
        this.add(jFilterPanel, BorderLayout.NORTH);
        jFilterPanel.add(jSettingPanel, BorderLayout.NORTH);
    }

    private void initModel()
    {
        jMatchTypeComboBox.setModel(new DefaultComboBoxModel(matchTypes));
        // The apply button starts disabled. setApplyEnabled is the public way to change this.
        jApplyButton.setEnabled(false);
    }

    private void addListeners()
    {
        jMatchCaseCheckBox.addItemListener(new ApplyEnableItemListener(this));
        jMatchTypeComboBox.addItemListener(new ApplyEnableItemListener(this));
        jPatternTextField.addKeyListener(new ApplyEnableKeyAdapter(this));
    }

    protected void fireFilterChanged()
    {
        filterEvent.fireFilterChanged();
    }

    /**
     * 
     * @param aFilterListener FilterListener
     */
    public void addFilterListener(FilterListener aFilterListener)
    {
        filterEvent.addFilterListener(aFilterListener);
    }

    protected void notifyFilterChanged()
    {
        fireFilterChanged();
    }

    /**
     * 
     * @return String
     */
    protected String getMatchType()
    {
        // "contains" is the fallback when the selection is not a BackupEvent, for example when
        // nothing is selected.
        String matchType = "contains";
        Object selectedItem = jMatchTypeComboBox.getSelectedItem();
        if (selectedItem instanceof BackupEvent)
            matchType = ((BackupEvent)selectedItem).getKey();
        // When match case is ticked, the key gets a "MatchCase" suffix. Any key other than exact,
        // startWith or endWith becomes "containsMatchCase". For example, "endWith" ticked gives
        // "endWithMatchCase", and unticked it stays "endWith".
        if (jMatchCaseCheckBox.isSelected())
            if (matchType.equals("exact"))
        		return "exactMatchCase";
            else if (matchType.equals("startWith"))
                return "startWithMatchCase";
            else if (matchType.equals("endWith"))
            	return "endWithMatchCase";
            else
            	return "containsMatchCase";
        else
        	return matchType;
    }

    /**
     * 
     * @return DecryptOptions
     */
    public DecryptOptions getFilter()
    {
        // The text is passed as typed, without trimming. The third argument is always "toFile".
        return new DecryptOptions(jPatternTextField.getText(), getMatchType(), "toFile");
    }

    /**
     * 
     * @param isEnabled boolean
     */
    public void setApplyEnabled(boolean isEnabled)
    {
        jApplyButton.setEnabled(isEnabled);
    }

    /**
     * 
     * @param aFlag boolean
     */
    public void setVisible(boolean aFlag)
    {
    	super.setVisible(aFlag);
    	// Hiding the panel with a pattern entered clears the text and notifies listeners, so they
    	// drop the filter. Showing the panel, or hiding it with an empty field, fires nothing.
    	if (!aFlag && !"".equals(jPatternTextField.getText())) // clear the filter when close
    	{
    		jPatternTextField.setText("");
    		this.fireFilterChanged();
    	}
    }

}
