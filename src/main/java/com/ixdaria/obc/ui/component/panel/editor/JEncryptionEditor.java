package com.ixdaria.obc.ui.component.panel.editor;

import com.ixdaria.backup.EncryptionConfig;
import com.ixdaria.backup.EncryptionSetting;
import com.ixdaria.backup.EncryptionSettings;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The encryption page of the new backup set wizard: shows a set's encryption and gives back the
 * one chosen. Listeners hear the "inputValid" property change when the input becomes complete or
 * incomplete.
 */
public abstract class JEncryptionEditor extends JPanel
{
	protected static final Icon encryptionTIcon = new ImageIcon(JEncryptionEditor.class.getResource("/images/subtitle_encryption.png"));

	/** Item changes update the key length choice only while this is set. */
	protected boolean initialized = true;

	/** The last isInputValid result. */
	private boolean inputValid = true;

	/** Each edit of a key field re-checks the input. */
	protected DocumentListener documentListener = new DocumentListener()
	{
		public void insertUpdate(DocumentEvent e)
		{
			fireInputChanged();
		}

		public void removeUpdate(DocumentEvent e)
		{
			fireInputChanged();
		}

		public void changedUpdate(DocumentEvent e)
		{
			fireInputChanged();
		}
	};

	public JEncryptionEditor()
	{
		setOpaque(false);
	}

	protected abstract boolean isInputValid();

	public abstract void setEncryption(EncryptionSettings encryption);

	public abstract EncryptionConfig getEncryption();

	public EncryptionSetting getEncryptionSetting()
	{
		return getEncryption();
	}

	/**
	 * Null leaves the editor as it is.
	 */
	public void setEncryptionSetting(EncryptionSetting setting)
	{
		if (setting != null)
		{
			setEncryption(setting.toEncryptionSettings());
		}
	}

	protected void fireInputChanged()
	{
		boolean old = inputValid;
		inputValid = isInputValid();
		firePropertyChange("inputValid", old, inputValid);
	}

	protected void refreshLayout()
	{
		revalidate();
		repaint();
	}
}
