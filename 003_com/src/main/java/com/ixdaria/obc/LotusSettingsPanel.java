/*
 * Settings panel with a labelled field for the path to notes.ini, tied to one backup set.
 * loadBackupSet stores the set and shows its path, or an empty path when the set is null.
 * applyNotesIni writes the field back to the stored set, and importNotesIni fills the field with
 * the default path from LotusBackupManager. Calling applyNotesIni before loadBackupSet, or after
 * loading null, changes nothing.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusExpt;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import com.ixdaria.afc.ui.JIxdariaLabel;

public class LotusSettingsPanel extends IconTextButton
{
	/**
	 * The icon is read from the classpath through the class named here, which is loaded on first
	 * use and kept in cachedClass.
	 */
	private static final Icon subtitleIcon = new ImageIcon( (LotusSettingsPanel.cachedClass == null ? (LotusSettingsPanel.cachedClass = classForName("com.ixdaria.obc.px")) : LotusSettingsPanel.cachedClass).getResource("/images/subtitle_app_lotus.gif"));

	protected BackupSet backupSet = null;

	BorderLayout mainLayout = new BorderLayout();

	JPanel pathPanel = new JPanel();
	BorderLayout pathLayout = new BorderLayout(0, 2);

	JIxdariaLabel pathLabel = new JIxdariaLabel(UIRes.res.getMessage("PATH_TO_FILE", "notes.ini") +" :");
	NotesIniPathPanel notesIniPanel = new NotesIniPathPanel();

	public LotusSettingsPanel()
	{
		// A layout failure is printed and swallowed, so construction still completes.
		super(null, subtitleIcon);
		try
		{
			initLayout();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private final void initLayout()
	{
		setLayout(mainLayout);

		pathPanel.setBorder(BorderFactory.createEmptyBorder(2,20,10,20));

		pathPanel.setOpaque(false);
		pathPanel.setLayout(pathLayout);

		add(pathPanel, BorderLayout.NORTH);

		pathPanel.add(pathLabel, BorderLayout.NORTH);
		pathPanel.add(notesIniPanel, BorderLayout.CENTER);
	}

	public final void importNotesIni()
	{
		try
		{
			// On success the field takes the default path. A ResetEnv error shows a fixed settings
			// message, an InvalidVM error shows its own message, and any other exception is
			// ignored.
			notesIniPanel.setPath(LotusBackupManager.getDominoDefaultNotesIniPath());
		}
		catch (LotusExpt.ResetEnv e)
		{
			ActionHandler4.showWarningDialog(getTopLevelAncestor(), UIRes.res.getMessage("LOTUS_SETTINGS_UPDATED"));
		}
		catch (LotusExpt.InvalidVM e)
		{
			ActionHandler4.showWarningDialog(getTopLevelAncestor(), e.getMessage());
		}
		catch (Exception e)
		{

		}
	}

	public final void applyNotesIni()
	{
		if (backupSet == null)
		{
			return;
		}

		backupSet.setNotesIniPath(notesIniPanel.getPath());
	}

	public final void loadBackupSet(BackupSet backupSet)
	{
		String newPath = "";

		this.backupSet = backupSet;

		if (backupSet != null)
		{
			newPath = backupSet.getNotesIniPath();
		}
		notesIniPanel.setPath(newPath);
	}


	/**
	 * Turns a missing class into NoClassDefFoundError, so the static icon initializer can use it
	 * without handling a checked exception.
	 */
	static final Class classForName(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
	static Class cachedClass;
}
