/*
 * A Swing filter bar with a pattern field, a match-type combo, a match-case checkbox and an apply
 * button. createFilter turns the current inputs into a BackupSetDescriptorEntry whose mode
 * combines the chosen type with the case option. Listeners registered through setSource are
 * notified by reset. refresh calls reset, and so does setVisible after it clears a non-empty
 * pattern on hide. The apply button starts disabled, and setApplyEnabled switches it.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.afc.ui.JDefaultTitledLineBorderPanel;

public class SearchFilterPanel extends JPanel
{
	private static final Icon applyIcon = new ImageIcon(
			SearchFilterPanel.class.getResource("/images/ico-b_apply.png"));
	
	/**
	 * The names are the mode codes that getMatchMode starts from; the labels are only for display.
	 */
	protected NamedValue[] filterTypes = { new NamedValue("contains", UIRes.res.getMessage("CONTAINS")),
			new NamedValue("exact", UIRes.res
					.getMessage("EXACT")),
			new NamedValue("startWith",
							UIRes.res.getMessage("STARTS_WITH")),
			new NamedValue("endWith",
							UIRes.res.getMessage("ENDS_WITH")) };
	/**
	 * Holds the listeners added through setSource; reset notifies them.
	 */
	private ListenerRegistry  filterState        = new ListenerRegistry();
	JIxdariaLabel                 patternLabel       = new JIxdariaLabel(
			UIRes.res.getMessage("PATTERN") + " :");
	LnfCheckBox               matchCaseBox       = new LnfCheckBox(
			UIRes.res.getMessage("MATCH_CASE"));
	TextField                 patternField       = new TextField();
	JIxdariaComboBox                  typeCombo          = new JIxdariaComboBox();
	JIxdariaLabel                 typeLabel          = new JIxdariaLabel(
			UIRes.res.getMessage("TYPE") + " :");
	JPanel                    patternPanel       = new JPanel();
	BorderLayout              mainLayout         = new BorderLayout();
	JPanel                    optionsPanel       = new JPanel();
	JPanel                    bodyPanel          = new JPanel();
	JDefaultTitledLineBorderPanel               filterPanel        = new JDefaultTitledLineBorderPanel(
			UIRes.res.getMessage("FILTER"));
	BorderLayout              filterLayout       = new BorderLayout();
	BorderLayout              patternLayout      = new BorderLayout();
	BorderLayout              bodyLayout         = new BorderLayout();
	FlowLayout                optionsLayout      = new FlowLayout();
	JPanel                    typePanel          = new JPanel();
	FlowLayout                typeLayout         = new FlowLayout();
	protected IconButton3  applyButton        = new IconActionButton(this,
			UIRes.res.getMessage("APPLY"), applyIcon);
	JPanel                    buttonPanel        = new JPanel();
	FlowLayout                buttonLayout       = new FlowLayout();

	public SearchFilterPanel()
	{
		initialize();
	}

	private final void initialize()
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

	private final void layoutComponents()
	{
		setOpaque(false);
		setLayout(mainLayout);
		optionsLayout.setAlignment(FlowLayout.LEFT);
		optionsLayout.setHgap(16);
		optionsLayout.setVgap(0);
		bodyLayout.setHgap(0);
		patternLayout.setHgap(8);
		bodyPanel.setOpaque(false);
		bodyPanel.setLayout(bodyLayout);
		patternPanel.setBorder(BorderFactory.createEmptyBorder(2, 20, 10, 0));
		patternPanel.setOpaque(false);
		patternPanel.setLayout(patternLayout);
		optionsPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 10, 4));
		optionsPanel.setOpaque(false);
		optionsPanel.setLayout(optionsLayout);
		filterPanel.setOpaque(false);
		filterPanel.setLayout(filterLayout);
		// The -8 left and right insets cancel the 8-pixel gap that FlowLayout adds before the
		// first and after the last component, keeping the label and combo flush with the
		// neighbouring options.
		typePanel.setBorder(BorderFactory.createEmptyBorder(0, -8, 0, -8));
		typePanel.setOpaque(false);
		typePanel.setLayout(typeLayout);
		typeLayout.setHgap(8);
		typeLayout.setVgap(0);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
		buttonPanel.setOpaque(false);
		buttonPanel.setLayout(buttonLayout);
		buttonLayout.setHgap(0);
		buttonLayout.setVgap(0);
		buttonPanel.add(applyButton);
		optionsPanel.add(typePanel);
		typePanel.add(typeLabel);
		typePanel.add(typeCombo);
		optionsPanel.add(matchCaseBox);
		optionsPanel.add(buttonPanel);
		patternPanel.add(patternLabel, "West");
		patternPanel.add(patternField, "Center");
		bodyPanel.add(optionsPanel, "East");
		bodyPanel.add(patternPanel, "Center");
		add(filterPanel, "North");
		filterPanel.add(bodyPanel, "North");
	}

	private final void initModel()
	{
		typeCombo.setModel(new DefaultComboBoxModel<>(filterTypes));
		// Apply starts disabled; setApplyEnabled is what turns it on.
		applyButton.setEnabled(false);
	}

	private final void addListeners()
	{
		matchCaseBox.addItemListener(new CheckEnableListener(this));
		typeCombo.addItemListener(new EnableOnItemChange(this));
		patternField.addKeyListener(new KeyEnableListener(this));
	}

	protected final void reset()
	{
		filterState.notifyListeners();
	}

	public final void setSource(StatusListener listener)
	{
		filterState.addListener(listener);
	}

	protected final void refresh()
	{
		reset();
	}

	/**
	 * Starts from the selected type name, or "contains" when nothing is selected. With match case
	 * on, the name gains a MatchCase suffix, e.g. "startWith" becomes "startWithMatchCase", and
	 * any unrecognised name maps to "containsMatchCase". With it off, the name is returned
	 * unchanged.
	 */
	protected final String getMatchMode()
	{
		String matchType = "contains";
		Object selectedItem = typeCombo.getSelectedItem();
		if (selectedItem instanceof NamedValue)
		{
			matchType = ((NamedValue) selectedItem).getName();
		}

		if (matchCaseBox.isSelected())
		{
			if ( matchType.equals( "exact" ) )
			{
				return "exactMatchCase";
			}
			else if ( matchType.equals( "startWith" ) )
			{
				return "startWithMatchCase";
			}
			else if ( matchType.equals( "endWith" ) )
			{
				return "endWithMatchCase";
			}
			else
			{
				return "containsMatchCase";
			}
		}
		else
		{
			return matchType;
		}
	}

	/**
	 * The pattern text is used as typed, without trimming, together with the mode from
	 * getMatchMode and the fixed target "toFile".
	 */
	public final BackupSetDescriptorEntry createFilter()
	{
		return new BackupSetDescriptorEntry(
				patternField.getText(), getMatchMode(), "toFile");
	}

	public final void setApplyEnabled(boolean enabled)
	{
		applyButton.setEnabled(enabled);
	}

	/**
	 * Acts only when hiding with a non-empty pattern: the field is cleared and the listeners are
	 * notified that the pattern changed. Showing the panel, or hiding it with an empty field, does
	 * neither.
	 */
	public final void setVisible(boolean visible)
	{
		super.setVisible(visible);
		if (!(visible || "".equals(patternField.getText())))
		{
			patternField.setText("");
			reset();
		}
	}
}
