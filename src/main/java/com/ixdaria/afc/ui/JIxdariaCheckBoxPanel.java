package com.ixdaria.afc.ui;

import java.awt.BorderLayout;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A check box with its text, as a panel that can carry a border and be laid out like one.
 */
public class JIxdariaCheckBoxPanel extends JPanel
{
	protected JCheckBox checkBox;

	private boolean editable = true;

	public JIxdariaCheckBoxPanel(String text)
	{
		super(new BorderLayout());
		setOpaque(false);
		checkBox = new JCheckBox(text);
		checkBox.setOpaque(false);
		add(checkBox, BorderLayout.CENTER);
	}

	public boolean isSelected()
	{
		return checkBox.isSelected();
	}

	public void setSelected(boolean selected)
	{
		checkBox.setSelected(selected);
	}

	public void setChecked(boolean checked)
	{
		checkBox.setSelected(checked);
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		if (checkBox != null)
			checkBox.setEnabled(enabled && editable);
	}

	public void setPanelEnabled(boolean enabled)
	{
		setEnabled(enabled);
	}

	/** A panel that is not editable shows its state but the user can't change it. */
	public void setEditable(boolean editable)
	{
		this.editable = editable;
		checkBox.setEnabled(isEnabled() && editable);
	}

	public void addItemListener(ItemListener listener)
	{
		checkBox.addItemListener(listener);
	}

	public void addSelectionListener(ItemListener listener)
	{
		checkBox.addItemListener(listener);
	}
}
