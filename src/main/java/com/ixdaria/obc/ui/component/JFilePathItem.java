package com.ixdaria.obc.ui.component;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A caption above a text field holding a file or folder path.
 */
public class JFilePathItem extends JPanel
{
	protected JLabel jCaptionLabel = new JLabel();

	protected JTextField jPathField = new JTextField();

	public JFilePathItem(String caption)
	{
		super(new BorderLayout());
		jCaptionLabel.setText(caption);
		add(jCaptionLabel, BorderLayout.NORTH);
		add(jPathField, BorderLayout.CENTER);
	}

	/**
	 * The caption names what the path is chosen for.
	 */
	public void setDialogTitle(String title)
	{
		jCaptionLabel.setText(title);
	}

	public String getPath()
	{
		return jPathField.getText();
	}

	public void setPath(String path)
	{
		jPathField.setText(path);
	}

	public void addDocumentListener(javax.swing.event.DocumentListener listener)
	{
		jPathField.getDocument().addDocumentListener(listener);
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		jPathField.setEnabled(enabled);
	}
}
