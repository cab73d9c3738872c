/*
 * Edits the working directory and command of a Command handler in a two-column form, with labels
 * on the left and fields in the centre. setHandler enables the panel only for a non-null handler
 * and copies its target and action into the fields. validateInput checks the fields and writes
 * them back. Nothing ties the fields to the handler between those calls, so edits reach it only
 * through validateInput.
 */
package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class CommandWorkDirPanel extends JPanel
{
	private static final Icon bgIcon = new ImageIcon(CommandWorkDirPanel.class.getResource("/images/subtitle_prebk.png"));

	private static final String commandBlankMessage = UIRes.res.getMessage("COMMAND_CANNOT_BE_LEFT_BLANK");
	private static final String workingDirBlankMessage = UIRes.res.getMessage("WORKING_DIR_CANNOT_BE_LEFT_BLANK");
	private static final String workingDirMissingMessage = UIRes.res.getMessage("WORKING_DIR_DOES_NOT_EXIST");

	protected Command handler = null;

	BorderLayout borderLayout = new BorderLayout(8, 0);

	JPanel labelPanel = new JPanel();
	GridLayout labelLayout = new GridLayout(0, 1, 0, 2);
	JLabel commandLabel = new JLabel(UIRes.res.getMessage("COMMAND") + " :");
	JLabel workingDirLabel = new JLabel(UIRes.res.getMessage("WORKING_DIRECTORY") + " :");

	JPanel fieldPanel = new JPanel();
	GridLayout fieldLayout = new GridLayout(0, 1, 0, 2);
	TextField commandField = new TextField();
	DirectoryChooserPanel workingDirField = new DirectoryChooserPanel(UIRes.res.getMessage("CHANGE_WORKING_DIRECTORY"));

	/**
	 * Layout errors are printed rather than thrown, so construction always completes.
	 */
	public CommandWorkDirPanel()
	{
		try
		{
			buildLayout();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	private final void buildLayout() 
	{
		setLayout(borderLayout);

		setOpaque(false);
		labelPanel.setLayout(labelLayout);
		fieldPanel.setLayout(fieldLayout);

		labelPanel.setOpaque(false);
		fieldPanel.setOpaque(false);

		// Labels and fields are added in the same order so each GridLayout row pairs a label with
		// its field; changing only one of the two orders misaligns them.
		labelPanel.add(workingDirLabel);
		labelPanel.add(commandLabel);

		fieldPanel.add(workingDirField);
		fieldPanel.add(commandField);

		add(labelPanel, BorderLayout.WEST);
		add(fieldPanel, BorderLayout.CENTER);
	}

	protected final String getCommand()
	{
		return commandField.getText();
	}

	protected final void setCommand(String command)
	{
		if (handler != null)
		{
			handler.setAction(command);
		}
	}

	/**
	 * A null handler clears the field to an empty string.
	 */
	protected final void loadCommand()
	{
		String command = "";
		if (this.handler != null)
		{
			command = handler.getAction();
		}
		this.commandField.setText(command);
	}

	protected final String getWorkingDir()
	{
		return workingDirField.getPath();
	}

	protected final void setWorkingDir(String workingDir) 
	{
		if (handler != null)
		{
			handler.setTarget(workingDir);
		}
	}

	protected final void loadWorkingDir()
	{
		String workingDir = "";
		if (handler != null)
		{
			workingDir = handler.getTarget();
		}
		workingDirField.setPath(workingDir);
	}

	/**
	 * Does nothing without a handler. The checks run in order: a blank directory after trimming, a
	 * directory missing on disk (the message gets " - " and the path appended), then a blank
	 * command. The first failure throws. The handler is written only after all checks pass, and it
	 * gets the untrimmed values.
	 */
	public final void validateInput() throws Exception 
	{
		if (handler == null)
			return;
		String value = getWorkingDir();
		if ("".equals(value.trim()))
		{
			throw new Exception(workingDirBlankMessage);
		}
		File dir = new File(value);
		if (!dir.exists())
		{
			throw new Exception(workingDirMissingMessage + " - " + value);
		}
		String command = getCommand();
		if ("".equals(command.trim()))
		{
			throw new Exception(commandBlankMessage);
		}
		setWorkingDir(value);
		setCommand(command);
	}

	public final Command getHandler()
	{
		return this.handler;
	}

	/**
	 * The enabled state is set before the handler is assigned. Loading then fills the fields from
	 * the new handler, or with empty strings when it is null.
	 */
	public final void setHandler(Command contentHandler)
	{
		setPanelEnabled(contentHandler != null);
		this.handler = contentHandler;

		loadCommand();
		loadWorkingDir();
	}

	public final void setPanelEnabled(boolean status)
	{
		super.setEnabled(status);
		commandLabel.setEnabled(status);
		commandField.setEnabled(status);
		workingDirLabel.setEnabled(status);
		workingDirField.setEnabled(status);
	}
}
