package com.ixdaria.afc.ui;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * A radio button with its text, as a panel that can carry a border and be laid out like one. Put
 * getRadioButton() in the ButtonGroup.
 */
public class JIxdariaRadioButtonPanel extends JPanel
{
	protected JRadioButton radioButton;

	private boolean editable = true;

	public JIxdariaRadioButtonPanel()
	{
		this("");
	}

	public JIxdariaRadioButtonPanel(String text)
	{
		super(new BorderLayout());
		setOpaque(false);
		radioButton = new JRadioButton(text);
		radioButton.setOpaque(false);
		add(radioButton, BorderLayout.CENTER);
	}

	public JRadioButton getRadioButton()
	{
		return radioButton;
	}

	public void setCaption(String text)
	{
		radioButton.setText(text);
	}

	public void addItemListener(java.awt.event.ItemListener listener)
	{
		radioButton.addItemListener(listener);
	}

	public boolean isSelected()
	{
		return radioButton.isSelected();
	}

	public boolean isChecked()
	{
		return radioButton.isSelected();
	}

	public void setSelected(boolean selected)
	{
		radioButton.setSelected(selected);
	}

	public void setChecked(boolean checked)
	{
		radioButton.setSelected(checked);
	}

	/** A button that is not toggleable keeps its state: the user can't change it. */
	public void setToggleable(boolean toggleable)
	{
		setEditable(toggleable);
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		if (radioButton != null)
			radioButton.setEnabled(enabled && editable);
	}

	/** Enables the button alone, the panel keeping its state. */
	public void setButtonEnabled(boolean enabled)
	{
		radioButton.setEnabled(enabled && editable);
	}

	public void setPanelEnabled(boolean enabled)
	{
		setEnabled(enabled);
	}

	/** A panel that is not editable shows its state but the user can't change it. */
	public void setEditable(boolean editable)
	{
		this.editable = editable;
		radioButton.setEnabled(isEnabled() && editable);
	}

	/** Shows or hides the button, the panel keeping its place. */
	public void setRadioVisible(boolean visible)
	{
		radioButton.setVisible(visible);
	}
}
