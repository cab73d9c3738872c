/*
 * Builds a file-tree panel for Lotus backup sets. createRootNode first calls initBackupManager,
 * which picks a Domino or Notes manager from the backup set type and sets dataType, folderName and
 * icon. It then builds a root node holding one data-directory node whose children load right away.
 * An unknown type or a failure empties the panel and makes it non-opaque. The static block loads
 * the icons once.
 */
package com.ixdaria.obc;

import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.lotus.LotusFile;

import java.awt.Dialog;
import java.io.File;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class LotusFolderPanel 
	extends BasePanel 
{
	protected static final Icon dominoIcon;
	protected static final Icon notesIcon;
	protected static final Icon boxIcon;
	protected static final Icon nsfIcon;
	protected static final Icon ntfIcon;
	protected static final Icon dirIcon;
	Dialog dialog;
	LotusBackupManager backupManager;
	String dataType;
	String folderName;
	Icon icon;

	public LotusFolderPanel(Dialog ownwer)
	{
		// These defaults stay in place when the backup set type matches neither Lotus type.
		dialog			= null;
		backupManager	= null;
		dataType		= "";
		folderName		= "";
		icon			= null;
		dialog			= ownwer;
		// Failures in initView are only printed, so the panel is still constructed.
		try
		{
			initView();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}//-- public LotusFolderPanel(Dialog ownwer) --//

	private final void initView()
	{
		// Showing the root keeps the node labelled with the backup set type visible above the data
		// directory node.
		tree.setRootVisible(true);
		setBorder(null);
	}//-- private final void initView() --//

	private final void initBackupManager()
	{
		try
		{
			File f = ContextHolder.getInstance().getWorkingDir();
			// Type strings are matched exactly and case-sensitively.
			if("Lotus Domino".equals(backupSet.getType()))
			{
				// getCanonicalPath may throw IOException, which the general catch below reports in
				// an info dialog.
				backupManager = LotusBackupManager.getDominoManager(backupSet.getNotesIniPath(), f.getCanonicalPath());
				dataType = "Data";
				folderName = DominoBackup.DATA_DIR_PATH;
				icon = dominoIcon;
			} else
				if("Lotus Notes".equals(backupSet.getType()))
				{
					backupManager = LotusBackupManager.getNotesManager(backupSet.getNotesIniPath(), f.getCanonicalPath());
					dataType = "Data";
					folderName = LotusNotesBackup.notesDataPath;
					icon = notesIcon;
				} else
				{
					removeAll();
					setOpaque(false);
				}
		}
		catch(LotusExpt.ResetEnv e)
		{
			ActionHandler4.showWarningDialog(dialog, UIRes.res.getMessage("LOTUS_SETTINGS_UPDATED"));
			removeAll();
			setOpaque(false);
		}
		catch(LotusExpt.InvalidNotesIni je)
		{
			ActionHandler4.showWarningDialog(dialog, UIRes.res.getMessage("INVALID_NOTES_INI_PATH", backupSet.getNotesIniPath()));
			removeAll();
			setOpaque(false);
		}
		catch(Exception e)
		{
			ActionHandler4.showInfoDialog(dialog, e.getMessage());
			removeAll();
			setOpaque(false);
		}
	}//-- private final void initBackupManager() --//

	protected final FileTreeNode createRootNode()
	{
		initBackupManager();
		LotusFile currentLotusFile = new LotusFile(backupSet.getType(), "$DIR", "", 0L, "");
		LotusTreeNode rootNode = new LotusTreeNode(this, currentLotusFile, backupSet, icon, backupSet.getType(), true, false, false);
		// Its path is the manager's data directory and its label is dataType; a RuntimeException
		// from loadChildren is shown in a dialog rather than thrown, so the root is still
		// returned.
		LotusFile currentLotusFile2 = new LotusFile("", "$DIR", "", 0L, backupManager.getDataDir());
		LotusTreeNode lotusNode = new LotusTreeNode(this, currentLotusFile2, backupSet, dirIcon, dataType, true, true, true);
		try
		{
			lotusNode.loadChildren();
		}
		catch(RuntimeException e)
		{
			ActionHandler4.showInfoDialog(this, e.getMessage());
		}
		rootNode.add(lotusNode);
		return rootNode;
	}//-- protected final FileTreeNode createRootNode() --//

	/**
	 * Wraps ClassNotFoundException in an unchecked error, which the static initializer is allowed
	 * to throw.
	 */
	static final Class loadClass(String s)
	{
		try
		{
			return Class.forName(s);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}//-- static final Class loadClass(String s) --//
	
	/**
	 * Filled on first use, so the three image lookups resolve the class only once; resources are
	 * found by absolute path.
	 */
	static Class panelClass;
	static
	{
		dominoIcon	= new ImageIcon((panelClass == null ? (panelClass = loadClass("com.ixdaria.obc.ibd")) : panelClass).getResource("/images/Lotus-Domino.gif"));
		notesIcon	= new ImageIcon((panelClass == null ? (panelClass = loadClass("com.ixdaria.obc.ibd")) : panelClass).getResource("/images/Lotus-Notes.gif"));
		// These icons are looked up by the extension of a sample file name.
		boxIcon		= FileIcons.getIconForFileName("f.box");
		nsfIcon		= FileIcons.getIconForFileName("f.nsf");
		ntfIcon		= FileIcons.getIconForFileName("f.ntf");
		dirIcon		= new ImageIcon((panelClass == null ? (panelClass = loadClass("com.ixdaria.obc.ibd")) : panelClass).getResource("/images/fs16_dir.gif"));
	}
}
