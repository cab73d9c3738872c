package com.ixdaria.obc;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A log viewer: the upper combo picks a backup set (or plan), the second one of its log files,
 * the third which kind of entry to show; the entries read appear below. Subclasses say where the
 * logs are through listLogFiles/openLog/readLogPage (or the seed-load names of the same hooks).
 * Built with a log file name, the dialog just shows that file after a message.
 */
public class OverviewDialog extends JDialog
{
	/** Entries read per page. */
	protected static final int PAGE_SIZE = 500;

	JComboBox hostComboBox = new JComboBox();
	JComboBox logSelector = hostComboBox;
	JComboBox logFileComboBox = new JComboBox();
	JComboBox typeComboBox = new JComboBox(new String[] { "", "Info", "Warning", "Error" });
	JTextArea logArea = new JTextArea(25, 80);

	/** Set once the combos are filled; item events before that are ignored. */
	boolean initialized = false;
	boolean ready = false;
	boolean active = false;
	boolean dirty = false;

	public OverviewDialog(int selectedIndex)
	{
		init(selectedIndex);
	}

	public OverviewDialog(Dialog owner, int selectedIndex)
	{
		super(owner);
		init(selectedIndex);
	}

	public OverviewDialog(Frame owner, int selectedIndex)
	{
		super(owner);
		init(selectedIndex);
	}

	public OverviewDialog(Dialog owner)
	{
		this(owner, 0);
	}

	public OverviewDialog(Frame owner)
	{
		this(owner, 0);
	}

	/** Shows the message, then the given log file. */
	public OverviewDialog(Dialog owner, Object fileTree, String logFileName, String message)
	{
		super(owner);
		logArea.setEditable(false);
		getContentPane().add(new JScrollPane(logArea), BorderLayout.CENTER);
		StringBuffer text = new StringBuffer(message == null ? "" : message);
		try
		{
			if (logFileName != null)
				text.append('\n').append(new String(Files.readAllBytes(new File(logFileName).toPath()), StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			text.append('\n').append(e.getMessage());
		}
		logArea.setText(text.toString());
		pack();
	}

	private void init(int selectedIndex)
	{
		logArea.setEditable(false);
		JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
		top.add(hostComboBox);
		top.add(logFileComboBox);
		top.add(typeComboBox);
		getContentPane().add(top, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(logArea), BorderLayout.CENTER);

		BackupContext context = ServerMode.getContext();
		File[] sets = context == null ? null : context.getUserDir().listFiles();
		hostComboBox.addItem("");
		for (int i = 0; sets != null && i < sets.length; i++)
			if (sets[i].isDirectory())
				hostComboBox.addItem(sets[i].getName());

		hostComboBox.addItemListener(new CheckStateListener2(this));
		logFileComboBox.addItemListener(new ToggleItemListener2(this));
		typeComboBox.addItemListener(new SelectionChangeListener2(this));
		initialized = true;
		ready = true;
		if (selectedIndex < hostComboBox.getItemCount())
			hostComboBox.setSelectedIndex(selectedIndex);
		pack();
	}

	/** Lists the logs of the selected set into the log combo. */
	final void applySelection()
	{
		String host = (String) hostComboBox.getSelectedItem();
		logFileComboBox.removeAllItems();
		List logs = listSeedEntries(host);
		for (int i = 0; logs != null && i < logs.size(); i++)
			logFileComboBox.addItem(logs.get(i));
		dirty = true;
	}

	/** Opens the selected log and shows it. */
	final void refresh()
	{
		Object log = logFileComboBox.getSelectedItem();
		initLoader((String) hostComboBox.getSelectedItem(), log == null ? null : log.toString());
		refreshView();
	}

	/** Shows the open log again with the entry kind now chosen. */
	final void refresh(Object unused)
	{
		refreshView();
	}

	final void handleSelection()
	{
		refresh();
	}

	/** Reads the first page of entries of the open log into the text area. */
	final void refreshView()
	{
		Vector entries = new Vector();
		try
		{
			readSeedPage(entries, 0, PAGE_SIZE, (String) typeComboBox.getSelectedItem());
		}
		catch (Exception e)
		{
			entries.add(e.getMessage());
		}
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < entries.size(); i++)
			text.append(entries.get(i)).append('\n');
		logArea.setText(text.toString());
		logArea.setCaretPosition(0);
		dirty = false;
	}

	/** Selects the given set and job log. */
	protected final void selectLog(String set, String host, String destination)
	{
		hostComboBox.setSelectedItem(set);
		applySelection();
		initLoader(set, destination);
		refreshView();
	}

	/** Selects the given plan and shows its log. */
	protected final void loadLog(String planId, String backupSetId, String excludedSetIds)
	{
		hostComboBox.setSelectedItem(planId);
		applySelection();
		initLoader(planId, backupSetId);
		refreshView();
	}

	protected List listLogFiles(String hostDir)
	{
		return null;
	}

	protected void openLog(String hostDir, String destination)
	{
	}

	protected int readLogPage(Vector entries, int index, int count, String type) throws IOException
	{
		return 0;
	}

	protected List listSeedEntries(String planId)
	{
		return listLogFiles(planId);
	}

	protected void initLoader(String planId, String fileName)
	{
		openLog(planId, fileName);
	}

	protected int readSeedPage(Vector entries, int index, int count, String type) throws IOException
	{
		return readLogPage(entries, index, count, type);
	}
}
