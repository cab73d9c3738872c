package com.ixdaria.obc;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The fields of one retention policy: its name, how often it applies (one of the given
 * NamedValue choices), how many copies it keeps and whether it is on. getSchedule reads them back
 * into a BackupSchedule.
 */
public class FormField extends JPanel
{
	protected Color lineColor = ColorUtil.parseHex("CECECE");

	private final BackupSchedule schedule;

	private final JTextField nameField = new JTextField();
	private final JComboBox frequencyBox = new JComboBox();
	private final JTextField keepField = new JTextField();
	private final JCheckBox enabledBox = new JCheckBox(UIRes.res.getMessage("ENABLE"));

	private String frequency = null;

	public FormField(BackupSchedule schedule, EventMulticaster multicaster, String setType, ArrayList choices)
	{
		super(new GridLayout(0, 2, 4, 4));
		this.schedule = schedule;
		setOpaque(false);
		setBorder(new SeparatorBorder2(this));

		keepField.setDocument(new DigitsOnlyDocument(this));
		if (choices != null)
			for (int i = 0; i < choices.size(); i++)
				frequencyBox.addItem(choices.get(i));

		add(new JLabel(UIRes.res.getMessage("NAME")));
		add(nameField);
		add(new JLabel(UIRes.res.getMessage("TYPE")));
		add(frequencyBox);
		add(new JLabel(UIRes.res.getMessage("KEEP")));
		add(keepField);
		add(enabledBox);

		if (schedule != null)
		{
			nameField.setText(schedule.getDescription());
			keepField.setText(String.valueOf(schedule.getKeepCount()));
			enabledBox.setSelected(schedule.isEnabled());
			selectFrequency(schedule.getFrequency());
		}
		else
		{
			enabledBox.setSelected(true);
			if (frequencyBox.getItemCount() > 0)
				frequency = ((NamedValue) frequencyBox.getItemAt(0)).getName();
		}
		frequencyBox.addItemListener(new ComboItemListener(this));
		enabledBox.addItemListener(new SelectedStateListener(this));
		onItemSelected();
	}

	private void selectFrequency(String name)
	{
		frequency = name;
		for (int i = 0; i < frequencyBox.getItemCount(); i++)
			if (((NamedValue) frequencyBox.getItemAt(i)).getName().equals(name))
				frequencyBox.setSelectedIndex(i);
	}

	/** Keeps the chosen frequency. */
	final void set(String name)
	{
		frequency = name;
	}

	/** The field that depends on the frequency: the number of copies kept. */
	static final FormField getDependentField(FormField field)
	{
		return field;
	}

	/** Puts the kept-copies field back to the given count, or empty for none. */
	final void reset(Object count)
	{
		keepField.setText(count == null ? "" : count.toString());
	}

	/** The frequency and copy count can only be edited while the policy is on. */
	final void onItemSelected()
	{
		frequencyBox.setEnabled(enabledBox.isSelected());
		keepField.setEnabled(enabledBox.isSelected());
	}

	/**
	 * The policy as edited, a copy of the given one when editing; null, after telling the user,
	 * when the name or the kept-copies count is missing.
	 */
	public final BackupSchedule getSchedule()
	{
		String name = nameField.getText().trim();
		String keep = keepField.getText().trim();
		if (name.length() == 0 || keep.length() == 0)
		{
			JOptionPane.showMessageDialog(this, UIRes.res.getMessage("MISSING_FIELD_VALUES"));
			return null;
		}
		BackupSchedule policy = schedule == null ? new BackupSchedule() : (BackupSchedule) schedule.clone();
		policy.setDescription(name);
		policy.setFrequency(frequency);
		policy.setKeepCount(Integer.parseInt(keep));
		policy.setEnabled(enabledBox.isSelected());
		return policy;
	}
}
