package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.encryptedio.BackupFile;
import com.ixdaria.vmhost.BackupPathCollector;
import com.ixdaria.encryptedio.BackupSet;
import com.ixdaria.vmhost.MailDateResolver;
import com.ixdaria.obc.core.BackupContext;
import com.ixdaria.obc.ui.AppContext;
import com.ixdaria.obc.ui.FormatUtil;
import com.ixdaria.obc.ui.UiContext;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.swing.Icon;

/**
 * <p>
 * Name: FileObjectNode, extends AbstractFileNode. Tree node for BackupFile objects.
 * </p>
 *
 */
public class FileObjectNode extends AbstractFileNode
{
    /**
     * <p>
     * Member: Modified text that will be displayed on the detail panel
     * </p>
     */
    protected String modifiedText = "";

    /**
     * <p>
     * Member: Size text that will be displayed on the detail panel
     * </p>
     */
    protected String sizeText = "";

    /**
     * <p>
     * Constructor: FileObjectNode, creates an empty node
     * </p>
     */
    public FileObjectNode()
    {
        super();
    }

    /**
     * <p>
     * Constructor: FileObjectNode, creates a FileObjectNode from a BackupFile object
     * </p>
     *
     * @param pBf
     *            - BackupFile to create a FileObjectNode object from
     */
    public FileObjectNode(BackupFile pBf)
    {
        super(pBf);

        // Get the modified text if this file has a modification date
        if(pBf != null)
        {
            // Only files and file system objects get a date; everything else keeps "".
            if(pBf.isFile() || pBf.isFileSystemObject())
            {
                Date modDate = MailDateResolver.getModifiedDate(pBf);

                if(modDate != null)
                {
                    modifiedText = DateFormatter.format(modDate, UiContext.getDateFormat());
                }
            }

            if(pBf.isFile())
            {
                try
                {
                    // The size arrives as a string. A value that cannot be parsed, including null,
                    // shows as "-". Folders keep "".
                    sizeText = FormatUtil.formatSize(Long.parseLong(pBf.getActualOrgFileSize()));
                }
                catch(Exception e)
                {
                    sizeText = "-";
                }
            }
        }
    }

    /**
     * <p>
     * Constructor: FileObjectNode, creates a node for a BackupFile under the given path
     * </p>
     *
     * @param pBf
     *            - BackupFile to create a FileObjectNode object from
     * @param pSession
     *            - session this backup file is stored under
     * @param pPath
     *            - current path of the node
     */
    public FileObjectNode(BackupFile pBf, BackupPathCollector pSession, String pPath)
    {
        // Unlike the single-argument constructor, this one dereferences pBf, so pBf must not be
        // null.
        this(pBf);
        this.session = pSession;

        // Check if the BackupFile is a directory or a file
        // And set the boolean accordingly
        folder = !pBf.isFile();
        if(folder && pBf.isFileSystemObject())
        {
            // This is reached only for file system objects that look like folders, and then needs
            // pSession.
            BackupSet bs = AppContext.getContext().getUserProfile().getBackupSet(pSession.getBackupSetId());

            if(bs != null && !bs.isFolderSupported())
            {
                // Backup sets without folder support show file system objects as leaves.
                folder = false;
            }
        }

        // A leaf with a non-zero target type gets its file icon. Otherwise the icon depends on
        // whether a parent path is given: an empty path gives the root icon.
        if(!folder && pBf.getFileSystemObjectTargetType() != 0)
        {
            icon = IconFactory.getFileIcon(pBf.getFullPath());
        }
        else
        {
            if(pPath != null && !pPath.equals(""))
            {
                icon = IconFactory.getPathIcon(pBf.getFullPath());
            }
            else
            {
                icon = IconFactory.getRootPathIcon(pBf.getFullPath());
            }
        }

        // Set the text of the node from the relativePath
        // difference of fullPath and pPath
        text = relativePath(pBf.getFullPath(), pPath);

        // When the relative part is empty, the full path is shown instead.
        if("".equals(text))
        {
            text = pBf.getFullPath();
        }

        BackupContext bContext = AppContext.getContext();

        // Set enabled if selection is allowed
        enabled = !folder ||
                  (bContext != null && BackupItemNode.compareVersions(bContext.getVersion(), "5.5.4.0") >= 0) ||
                  (pSession != null && !"".equals(pSession.getSessionName()));

        // Only folders which are not file system objects are expandable
        expandable = !pBf.isFileSystemObject() && folder;
    }

    /**
     * <p>
     * Constructor: FileObjectNode, constructor used to create a FileObjectNode with the given
     * properties
     * </p>
     *
     * @param pBf
     *            - BackupFile to create a FileObjectNode object from
     * @param pSession
     *            - session this backup file is stored under
     * @param pIcon
     *            - icon of the node
     * @param pText
     *            - text of the node
     * @param pIsFolder
     *            - boolean, true if this node is a folder
     * @param pEnabled
     *            - boolean, true if this node is enabled
     * @param pExpandable
     *            - boolean, true if this node is expandable
     */
    public FileObjectNode(BackupFile pBf, BackupPathCollector pSession, Icon pIcon, String pText, boolean pIsFolder,
                          boolean pEnabled, boolean pExpandable)
    {
        // Dates and sizes are computed from pBf first. The fields set below then replace whatever
        // the delegated constructor derived.
        this(pBf);
        this.session = pSession;

        this.icon = pIcon;
        this.text = pText;
        this.folder = pIsFolder;
        this.enabled = pEnabled;
        this.expandable = pExpandable;
    }

    public FileObjectNode(BackupFile pBf, BackupPathCollector pSession, Icon pIcon, String pText, boolean pIsFolder,
                          boolean pEnabled, boolean pExpandable, boolean isRemote)
    {
        this(pBf, pSession, pIcon, pText, pIsFolder, pEnabled, pExpandable);
        remote = isRemote;
    }

    /**
     * <p>
     * Method: getModifiedText, used to return modified text
     * </p>
     *
     * @return modifiedText - modified text of when the file object node was last modified
     */
    public String getModifiedText()
    {
        return modifiedText;
    }

    public String getSizeText()
    {
        return sizeText;
    }

    /**
     * <p>
     * Method: createChild, returns a FileObjectNode that has been constructed if the object is an
     * instance of BackupFile.
     * </p>
     *
     * @param pObject
     *            - object to create the child node from
     * @param pIsLeaf
     *            - boolean, true if the child node is a leaf
     */
    protected ExplorerNode2 createChild(Object pObject, boolean pIsLeaf)
    {
        if(!(pObject instanceof BackupFile))
        {
            // Objects that are not BackupFile still yield a node, an empty one.
            return new FileObjectNode();
        }

        return createFileNode((BackupFile)pObject);
    }

    /**
     * <p>
     * Method: createFileNode, creates a FileObjectNode from the given BackupFile.
     * </p>
     *
     * @param pBf
     *            - BackupFile to create a FileObjectNode object from
     */
    protected FileObjectNode createFileNode(BackupFile pBf)
    {
        String path = "";

        // The parent's full path becomes the child's pPath. A node without a BackupFile passes "",
        // so its children get the root icon and full-path text.
        if(userObject instanceof BackupFile)
        {
            path = ((BackupFile)userObject).getFullPath();
        }

        return new FileObjectNode(pBf, session, path);
    }

    /**
     * <p>
     * Method: loadChildern, loads the first layer of FileObjectNode objects into the current node
     * object.
     * </p>
     */
    protected void loadChildren()
    {
        if(!(userObject instanceof BackupFile))
        {
            return;
        }

        Collection c = listDirectory((BackupFile)userObject);

        if(c != null && c.size() > 0)
        {
            Iterator iter = c.iterator();
            while(iter.hasNext())
            {
                Object bf = iter.next();

                if(!(bf instanceof BackupFile))
                {
                    continue;
                }

                // Set the parent of the backup file node
                ((BackupFile)bf).setBfParent((BackupFile)userObject);

                add(createFileNode((BackupFile)bf));
            }
        }
    }
}
