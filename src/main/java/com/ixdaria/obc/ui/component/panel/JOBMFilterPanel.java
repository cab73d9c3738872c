/*
 * Lays out a filter editor as a grid of labelled rows and holds one FileFilter to edit. setFilter
 * copies the filter's fields into the controls and turns every nested control on or off. The Add
 * button or Enter adds typed patterns, and Remove drops the selected ones. saveFilter checks the
 * input through getInputError, then copies the controls back into that same filter object. The
 * include and exclude modes share one matchSubtree value, shown on the check box of whichever mode
 * is selected. The match combo's index links each shown label to its stored mode name.
 */
package com.ixdaria.obc.ui.component.panel;

import com.ixdaria.afc.ui.JIxdariaCheckBox;
import com.ixdaria.afc.ui.JIxdariaComboBox;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.ui.JIxdariaRadioButtonPanel;
import com.ixdaria.afc.ui.JIxdariaTextField;
import com.ixdaria.encryptedio.FileFilter;
import com.ixdaria.obc.ui.UIResources;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The editor of one backup filter: the top folder it applies to; whether it includes or excludes
 * what its patterns match, the others (in brackets) then excluded or included (the filter's match
 * subtree); whether it matches files, folders or both; how its patterns match (starts with, ends
 * with, contains, regular expression) and the patterns. setFilter shows a filter, saveFilter
 * writes the editor into it once validateInput passes.
 */
public class JOBMFilterPanel extends JPanel
{
	/** The filter's match modes, in the order of the match combo. */
	protected static final String[] MATCH_MODES = { "START_WITH", "END_WITH", "CONTAIN", "CUSTOM" };

	/**
	 * Message keys for the combo's labels, parallel to MATCH_MODES by index; saveFilter turns the
	 * combo index into a MATCH_MODES entry, so both arrays must keep the same length and order.
	 */
	private static final String[] MATCH_MODE_KEYS = { "STARTS_WITH", "ENDS_WITH", "CONTAINS", "REGULAR_EXPRESSION" };

	/**
	 * Set by setFilter and written into by saveFilter, so setFilter must run before saveFilter.
	 */
	protected FileFilter filter = null;

	protected JIxdariaLabel jTopDirLabel = new JIxdariaLabel(getMessage("TOP_DIRECTORY") + " :");
	protected JIxdariaTextField jTopDirTextField = new JIxdariaTextField();

	/**
	 * Each mode radio button is paired with the check box in its brackets, and both check boxes
	 * stand for the filter's matchSubtree.
	 */
	protected JIxdariaRadioButtonPanel jIncludeModeRadioButton = new JIxdariaRadioButtonPanel(getMessage("INCLUDE_MATCHED"));
	protected JIxdariaLabel jIncludeOBracketLabel = new JIxdariaLabel("(");
	protected JIxdariaCheckBox jExcludeOthersCheckBox = new JIxdariaCheckBox(getMessage("EXCLUDE_ALL_OTHERS"));
	protected JIxdariaLabel jIncludeCBracketLabel = new JIxdariaLabel(")");

	protected JIxdariaRadioButtonPanel jExcludeModeRadioButton = new JIxdariaRadioButtonPanel(getMessage("EXCLUDE_MATCHED"));
	protected JIxdariaLabel jExcludeOBracketLabel = new JIxdariaLabel("(");
	protected JIxdariaCheckBox jIncludeOthersCheckBox = new JIxdariaCheckBox(getMessage("INCLUDE_ALL_OTHERS"));
	protected JIxdariaLabel jExcludeCBracketLabel = new JIxdariaLabel(")");

	protected JIxdariaCheckBox jFilesCheckBox = new JIxdariaCheckBox(getMessage("FILES"));
	protected JIxdariaCheckBox jFoldersCheckBox = new JIxdariaCheckBox(getMessage("FOLDERS"));

	protected JIxdariaLabel jMatchModeLabel = new JIxdariaLabel(getMessage("PATTERN_MATCHING") + " :");
	protected JIxdariaComboBox jMatchModeComboBox = new JIxdariaComboBox();

	protected JIxdariaLabel jPatternLabel = new JIxdariaLabel(getMessage("PATTERN") + " :");
	protected JIxdariaTextField jPatternTextField = new JIxdariaTextField();
	protected JButton jAddPatternButton = new JButton(getMessage("ADD"));
	protected JButton jRemovePatternButton = new JButton(getMessage("REMOVE"));
	protected DefaultListModel patternListModel = new DefaultListModel();
	protected JList jPatternList = new JList(patternListModel);

	/**
	 * Joins the two mode radio buttons so that selecting one clears the other.
	 */
	ButtonGroup modeGroup = new ButtonGroup();

	public JOBMFilterPanel()
	{
		super(new GridBagLayout());
		// A failure while building the layout is only printed, and the panel is still created.
		try
		{
			initLayout();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private static String getMessage(String key)
	{
		return UIResources.resources.getMessage(key);
	}

	private void initLayout()
	{
		setOpaque(false);
		// Items are added in key order, so combo index i shows the label for MATCH_MODES[i].
		for (int i = 0; i < MATCH_MODE_KEYS.length; i++)
		{
			jMatchModeComboBox.addItem(getMessage(MATCH_MODE_KEYS[i]));
		}
		modeGroup.add(jIncludeModeRadioButton.getRadioButton());
		modeGroup.add(jExcludeModeRadioButton.getRadioButton());
		jExcludeOthersCheckBox.setOpaque(false);
		jIncludeOthersCheckBox.setOpaque(false);
		jFilesCheckBox.setOpaque(false);
		jFoldersCheckBox.setOpaque(false);

		// Rows 0 to 5 each put a label in column 0 and its field or row panel in column 1.
		addRow(0, jTopDirLabel, jTopDirTextField);
		addRow(1, jIncludeModeRadioButton, row(new JComponent[] { jIncludeOBracketLabel, jExcludeOthersCheckBox, jIncludeCBracketLabel }));
		addRow(2, jExcludeModeRadioButton, row(new JComponent[] { jExcludeOBracketLabel, jIncludeOthersCheckBox, jExcludeCBracketLabel }));
		addRow(3, new JIxdariaLabel(getMessage("APPLY_TO") + " :"), row(new JComponent[] { jFilesCheckBox, jFoldersCheckBox }));
		addRow(4, jMatchModeLabel, row(new JComponent[] { jMatchModeComboBox }));

		JPanel patternPanel = new JPanel(new BorderLayout(4, 2));
		patternPanel.setOpaque(false);
		patternPanel.add(jPatternTextField, BorderLayout.NORTH);
		patternPanel.add(new JScrollPane(jPatternList), BorderLayout.CENTER);
		patternPanel.add(row(new JComponent[] { jAddPatternButton, jRemovePatternButton }), BorderLayout.SOUTH);
		addRow(5, jPatternLabel, patternPanel);

		jAddPatternButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addPattern();
			}
		});
		// Pressing Enter in the pattern field adds the pattern just as the Add button does.
		jPatternTextField.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				addPattern();
			}
		});
		jRemovePatternButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Removes each selected pattern by value; removeElement drops the first entry
				// equal to it.
				Object[] chosen = jPatternList.getSelectedValues();
				for (int i = 0; i < chosen.length; i++)
				{
					patternListModel.removeElement(chosen[i]);
				}
			}
		});
	}

	/**
	 * Puts the components left-aligned in one line with 4 pixels between them.
	 */
	private static JPanel row(JComponent[] components)
	{
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		panel.setOpaque(false);
		for (int i = 0; i < components.length; i++)
		{
			panel.add(components[i]);
		}
		return panel;
	}

	private void addRow(int row, JComponent label, JComponent field)
	{
		// The label column has weight 0 and an 8-pixel right gap, while the field column has
		// weightx 1, so it takes the panel's extra width and stretches horizontally.
		add(label, new GridBagConstraints(0, row, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
			new Insets(2, 0, 2, 8), 0, 0));
		add(field, new GridBagConstraints(1, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
			new Insets(2, 0, 2, 0), 0, 0));
	}

	/**
	 * Adds the typed pattern to the list; a blank one or one already listed is left out.
	 */
	protected void addPattern()
	{
		// Input is trimmed, so "  *.tmp " is stored as "*.tmp".
		String pattern = jPatternTextField.getText().trim();
		if (!"".equals(pattern) && !patternListModel.contains(pattern))
		{
			patternListModel.addElement(pattern);
		}
		// The field is cleared even when the pattern was rejected.
		jPatternTextField.setText("");
	}

	/**
	 * Shows the filter; a filter that can't be edited is shown with its controls off.
	 */
	public void setFilter(FileFilter filter, boolean editable)
	{
		this.filter = filter;
		jTopDirTextField.setText(filter.getPath());
		boolean exclude = filter.getExclude();
		jExcludeModeRadioButton.setSelected(exclude);
		jIncludeModeRadioButton.setSelected(!exclude);
		// The stored matchSubtree is shown only on the selected mode's check box. For example,
		// exclude true with matchSubtree true checks "include all others" and clears "exclude all
		// others".
		jIncludeOthersCheckBox.setSelected(exclude && filter.getMatchSubtree());
		jExcludeOthersCheckBox.setSelected(!exclude && filter.getMatchSubtree());
		jFilesCheckBox.setSelected(filter.getMatchFiles());
		jFoldersCheckBox.setSelected(filter.getMatchDirectories());
		// A match mode not in MATCH_MODES gives -1 and is shown as the first mode, which
		// saveFilter would then write as START_WITH.
		int mode = java.util.Arrays.asList(MATCH_MODES).indexOf(filter.getMatchMode());
		jMatchModeComboBox.setSelectedIndex(Math.max(mode, 0));
		patternListModel.clear();
		// A filter with a null pattern list shows an empty list.
		for (int i = 0; filter.getPatterns() != null && i < filter.getPatterns().size(); i++)
		{
			patternListModel.addElement(filter.getPatterns().get(i));
		}
		// Each direct child is a JComponent because addRow only adds JComponents, so the cast
		// holds. Recursion also reaches the controls inside row panels and the scroll pane.
		for (int i = 0; i < getComponentCount(); i++)
		{
			setEnabled((JComponent) getComponent(i), editable);
		}
	}

	private static void setEnabled(JComponent component, boolean enabled)
	{
		component.setEnabled(enabled);
		for (int i = 0; i < component.getComponentCount(); i++)
		{
			if (component.getComponent(i) instanceof JComponent)
				setEnabled((JComponent) component.getComponent(i), enabled);
		}
	}

	/**
	 * The first thing the editor can't take, or null: a blank top folder, no pattern.
	 */
	private String getInputError()
	{
		// The checks run in this order, so a blank top folder is reported before a missing
		// pattern.
		if ("".equals(jTopDirTextField.getText().trim()))
		{
			return getMessage("TOP_DIR_CANNOT_BE_LEFT_BLANK");
		}
		if (patternListModel.isEmpty())
		{
			return getMessage("NO_PATTERN_DEFINED");
		}
		return null;
	}

	protected boolean validateInput()
	{
		return getInputError() == null;
	}

	/**
	 * Writes the editor into the filter.
	 *
	 * @throws Exception with the message of what the editor can't take
	 */
	public void saveFilter() throws Exception
	{
		if (!validateInput())
		{
			// getInputError is called again here only to get the message for the exception.
			throw new Exception(getInputError());
		}
		boolean exclude = jExcludeModeRadioButton.isSelected();
		filter.setPath(jTopDirTextField.getText().trim());
		filter.setExclude(exclude);
		// Only the selected mode's check box counts; the other one's state is ignored.
		filter.setMatchSubtree(exclude ? jIncludeOthersCheckBox.isSelected() : jExcludeOthersCheckBox.isSelected());
		filter.setMatchFiles(jFilesCheckBox.isSelected());
		filter.setMatchDirectories(jFoldersCheckBox.isSelected());
		filter.setMatchMode(MATCH_MODES[jMatchModeComboBox.getSelectedIndex()]);
		// The patterns are copied in list order into a new list, so later edits to the list model
		// don't reach the filter.
		filter.setPatterns(new ArrayList(java.util.Arrays.asList(patternListModel.toArray())));
	}
}
