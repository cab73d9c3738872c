/*
 * Lets the user pick a path from a file system tree in an OK/Cancel dialog. initDialog sets the
 * title, disables OK and replaces the center panel's content with a new FileSystemTree that has an
 * EnableStateListener for this dialog. It then passes any non-empty path to the tree's selectPath.
 * On OK the tree's selected path is saved for getSelectedPath; otherwise that stays null.
 */
package com.ixdaria.obc;

import java.awt.Dialog;
import java.awt.Frame;

import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class FileSelectDialog extends OkCancelDialog
{
    protected String title = null;
    protected String selectedPath = null;

	FileSystemTree treePanel = null;

    public FileSelectDialog(Dialog parent, String title, String path)
    {
        super(parent);
        initDialog(title, path);
    }

    public FileSelectDialog(Frame parent, String title, String path)
    {
        super(parent);
        initDialog(title, path);
    }

    private final void initDialog(String title, String path)
    {
        this.title = title;
		try
		{
            jbInit();
            setupUi();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

        // once tree is created, we perform path selection if specified
        if (treePanel != null && path != null && path.length() > 0) {
            // Reached only after setup; if setup threw before the tree was made, treePanel is null
            // and this call is skipped.
            treePanel.selectPath(path);
        }
    }

    /* Component initialization */
    private final void jbInit() {
        //set the title of the dialog
        this.setTitle(title);
        //disable OK at start
        okButton.setEnabled(false);
    }

    private final void setupUi()
    {
        layoutTree();
    }


    protected final void createTree()
    {
        treePanel = new FileSystemTree();
        treePanel.addNodeListener(new EnableStateListener(this));
	}

    /**
     * Accepts a drive path whose second character is ':' and third is a backslash, e.g. "C:\"
     * (length 3). Also accepts a UNC path with a separator after the host: in "\\host\share" the
     * last backslash is at index 6, so true, while in "\\host" it is at index 1, so false.
     */
    protected final boolean isValidPath(String path)
    {
        if (path.length() > 2 && path.charAt(1) == ':' && path.charAt(2) == '\\') {
            return true;
        }
        else if (path.startsWith("\\\\")) {
            // UNC path, valid only if a separator follows the host name
            return (path.lastIndexOf('\\') > 2);
        }
        return false;
    }




	// add the jtree to the dialog
    protected final void layoutTree()
    {
        createTree();

        JPanel contentPanel = getCenterPanel();
        if (contentPanel == null) {
            return;
        }

        // The panel's existing border is kept, with a 4-pixel empty margin added inside it.
        Border defBorder = contentPanel.getBorder();
        contentPanel.setBorder(
            new CompoundBorder(defBorder, new EmptyBorder(4, 4, 4, 4)));

        // Removing all components first leaves the tree as the only content of the center panel.
        contentPanel.removeAll();
        contentPanel.add(treePanel, "Center");
    }

    protected final void doOK()
    {
        // The selection is read before the dialog closes; a selected node that is not a file node
        // yields "".
        selectedPath = treePanel.getSelectedName();
        super.doOK();
    }

    public final String getSelectedPath()
    {
        return selectedPath;
    }

}
