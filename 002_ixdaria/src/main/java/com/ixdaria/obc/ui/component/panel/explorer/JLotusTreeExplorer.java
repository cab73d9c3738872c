package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.encryptedio.LotusBackupHandler;
import com.ixdaria.encryptedio.NotesHandler;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.Dialogs;
import com.ixdaria.obc.ui.Messages;

import java.awt.Dialog;
import java.io.File;
import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import java.awt.Color;
import java.awt.Font;

/**
 * Explorer tree for Lotus Domino and Lotus Notes backup sets. The root node shows the backup set
 * type, and at most one data directory node sits below it.
 */
public class JLotusTreeExplorer extends JTreeExplorer
{
    protected static final Icon DominoIcon = new ImageIcon(JLotusTreeExplorer.class.getResource("/images/Lotus-Domino.gif"));
    protected static final Icon NotesIcon = new ImageIcon(JLotusTreeExplorer.class.getResource("/images/Lotus-Notes.gif"));
    protected static final Icon boxIcon = IconFactory.getIcon("f.box");
    protected static final Icon nsfIcon = IconFactory.getIcon("f.nsf");
    protected static final Icon ntfIcon = IconFactory.getIcon("f.ntf");
    protected static final Icon dirClosedIcon = new ImageIcon(JLotusTreeExplorer.class.getResource("/images/fs16_dir.gif"));
    Dialog owner = null;
    LotusBackupManager backupManager = null;
    String dataDirName = "";
    String dataRootPath = "";
    Icon topIcon = null;

    /**
     * Constructor
     * @param owner Dialog
     * @param nodeOnly boolean
     */
    public JLotusTreeExplorer(Dialog owner, boolean nodeOnly)
    {
        super(nodeOnly);
        this.owner = owner;
        // Failures during tree setup are only printed, so the explorer is still built without the
        // custom renderer.
        try
        {
            initTree();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * initialize the Lotus explorer tree
     */
    private void initTree()
    {
        jExplorerTree.setRootVisible(true);
        jExplorerTree.setCellRenderer(new LotusExplorerTreeCellRenderer());
        setBorder(null);
    }

    /**
     * try to obtain the LotusBackupManager based on the user selected type and
     * the configured notes.ini pathname
     */
    private void initBackupManager()
    {
        try
        {
            backupManager = null;
            File file = AppContext.getInstance().getWorkingDir();

            // The backup set type string picks the manager, the data root prefix and the top icon.
            // Any other type leaves no manager, keeps the other fields as they were and empties the panel.
            if ("Lotus Domino".equals(backupSet.getType()))
            {
                backupManager = LotusBackupManager.getDominoManager(backupSet.getNotesIniPath(), file.getCanonicalPath());
                dataDirName = "Data";
                dataRootPath = LotusBackupHandler.DATA_ROOT_PATH;
                topIcon = DominoIcon;
            }
            else if ("Lotus Notes".equals(backupSet.getType()))
            {
                backupManager = LotusBackupManager.getNotesManager(backupSet.getNotesIniPath(), file.getCanonicalPath());
                dataDirName = "Data";
                dataRootPath = NotesHandler.DATA_ROOT_PATH;
                topIcon = NotesIcon;
            }
            else
            {
                removeAll();
                setOpaque(false);
            }
        }
        catch (LotusExpt.ResetEnv e)
        {
            // Each failure is shown to the user and the panel is emptied instead of the exception
            // being passed on.
            Dialogs.showMessage(owner, Messages.bundle.getMessage("LOTUS_SETTINGS_UPDATED"));
            removeAll();
            setOpaque(false);
        }
        catch (LotusExpt.InvalidNotesIni e)
        {
            Dialogs.showMessage(owner, Messages.bundle.getMessage("INVALID_NOTES_INI_PATH", backupSet.getNotesIniPath()));
            removeAll();
            setOpaque(false);
        }
        catch (Exception e)
        {
            Dialogs.showError(owner, e.getMessage());
            removeAll();
            setOpaque(false);
        }
    }

    /**
     * collect the paths under the data root from both source lists,
     * with the data root prefix stripped off
     * @return ArrayList
     */
    private ArrayList collectDataPaths()
    {
        ArrayList dataPaths = new ArrayList();
        // The extra 1 skips the backslash after the data root. For a data root of length 4, a
        // matching path loses its first 5 characters.
        int rootPathLen = dataRootPath.length();
        // Selected and deselected sources go into one list with no marker of which list each came
        // from, and duplicates are kept. Only paths that start with the data root plus a backslash
        // count, so the data root itself is skipped.
        ArrayList paths = backupSet.getSelectedSources();

        for (int i = 0; i < paths.size(); i++)
        {
            String path = (String) paths.get(i);

            if (path.startsWith(new StringBuffer().append(dataRootPath).append("\\").toString()))
            {
                dataPaths.add(path.substring(rootPathLen + 1));
            }
        }

        paths = backupSet.getDeselectedSources();

        for (int i = 0; i < paths.size(); i++)
        {
            String path = (String) paths.get(i);

            if (path.startsWith(new StringBuffer().append(dataRootPath).append("\\").toString()))
            {
                dataPaths.add(path.substring(rootPathLen + 1));
            }
        }

        return dataPaths;
    }

    /**
     * create the root node of the tree, with the data directory node below it
     * when a backup manager is available.
     * @return ExplorerNode2
     */
    protected ExplorerNode2 createRootNode()
    {
        // This must run first because it sets topIcon, dataDirName and dataRootPath, which are
        // used below.
        initBackupManager();

        LotusFile rootFile = new LotusFile(backupSet.getType(), "$DIR", "", 0L, "");

        LotusTreeNode rootNode = new LotusTreeNode(this, rootFile,
                backupSet,
                topIcon,
                backupSet.getType(),
                true,
                false,
                isNodeOnly(),
                false,
                null);

        // Without a backup manager the tree holds only the root node.
        if (backupManager == null)
        {
            return rootNode;
        }

        LotusFile dataRootFile = new LotusFile("", "$DIR", "", 0L, backupManager.getDataDir());

        LotusTreeNode dataRoot = new LotusTreeNode(this, dataRootFile,
                backupSet,
                dirClosedIcon,
                dataDirName,
                true,
                true,
                isNodeOnly(),
                true,
                collectDataPaths());

        // Children are loaded before the node is attached, so the data directory is already filled
        // when it joins the tree.
        dataRoot.loadChildren();

        rootNode.add(dataRoot);

        return rootNode;
    }

    /**
     * determine if the array list of files contains the specified path
     * name that a node represents, either as the same path or as a
     * sub path of one of the files
     * @param selectedPaths ArrayList
     * @param childPath String
     * @return boolean
     */
    public static boolean containsPath(ArrayList selectedPaths, String childPath)
    {
        for (int i = 0; i < selectedPaths.size(); i++)
        {
            // Every entry must be a LotusFile, or the cast throws. Equal paths match regardless of
            // case.
            String path = ((LotusFile) selectedPaths.get(i)).getRelativeFilePath();

            if (path.compareToIgnoreCase(childPath) == 0)
            {
                return true;
            }

            if (JTreeExplorer.isSubPath(path, childPath))
            {
                return true;
            }
        }

        return false;
    }

    public static class LotusExplorerTreeCellRenderer extends ExplorerTreeCellRenderer
    {
        protected LotusExplorerTreeCellRenderer()
        {
        }

        /**
         * cell renderer changes
         * @param node ExplorerNode2
         * @param rowFont Font
         * @param filterDisabled boolean
         * @return ExplorerTreeCellRenderer
         */
        protected ExplorerTreeCellRenderer updateCell(ExplorerNode2 node, Font rowFont, boolean filterDisabled)
        {
            super.updateCell(node, rowFont, filterDisabled);

            // Nodes holding a LotusPathFile are drawn in red and all others in black. The colour is
            // set on every call because the same label is reused for each row.
            if (node != null && (node.getUserObject() instanceof LotusPathFile))
            {
                jTextLabel.setForeground(Color.RED);
            }
            else
            {
                jTextLabel.setForeground(Color.BLACK);
            }

            return this;
        }

    }
}
