package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.DisabledIcon;
import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.util.DateFormatter;
import com.ixdaria.afc.util.FileOps;
import com.ixdaria.ani.util.NativeFileInfo;
import com.ixdaria.vmhost.AppFlags;
import com.ixdaria.obc.ui.FormatUtil;
import com.ixdaria.obc.ui.UiContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.io.File;
import java.util.Date;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/**
 * Implementation of TableCellRenderer.
 * Renders the name, size and date modified columns of the file table.
 */
public class JFileExplorer$FileExplorerTableCellRenderer extends ExplorerTreeCellRenderer implements javax.swing.table.TableCellRenderer
{
    /**
     * Read once at class load. Only a system property equal to "true", ignoring case, enables the
     * console trace.
     */
    public static final boolean debugEnabled =
        "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.ui.component.panel.explorer.JFileExplorer.FileExplorerTableCellRenderer.debug"));

    // ------------------------------------------------------------------------
    // TableCellRenderer
    // ------------------------------------------------------------------------

    // this component is used for the first column
    Component dummyCheck =
        Box.createHorizontalStrut(16);

    // this component is used for all but the first column
    JIxdariaLabel jTextOnlyLabel = new JIxdariaLabel("[Filename]");

    public JFileExplorer$FileExplorerTableCellRenderer()
    {
        super();
        try
        {
            layoutComponents();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void layoutComponents()
    {
        // Placed in the same WEST slot the checkbox uses. renderNode shows exactly one of the two.
        jComponentPanel.add(dummyCheck, BorderLayout.WEST);
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        JComponent renderComp = null;

        if (debugEnabled) System.out.println("[info][JFileExplorer.FileExplorerTableCellRenderer.getTableCellRendererComponent] " + (value == null ? "null" : value.toString()));
        if (value instanceof ExplorerNode2)
        {
            if (debugEnabled) System.out.println("[info][JFileExplorer.FileExplorerTableCellRenderer.getTableCellRendererComponent] instanceof ExplorerTreeNode");

            // A null table falls back to the application default font.
            Font font = (table == null)
                ? UiContext.defaultFont
                : table.getFont();

            if (column == 0)
            {
                renderComp = renderNode((ExplorerNode2)value, font, hasFocus);
            }
            else if (column == 1)
            {
                renderComp = renderSizeCell((ExplorerNode2)value, font);
            }
            else if (column == 2)
            {
                renderComp = renderDateCell((ExplorerNode2)value, font);
            }
        }

        // Non-node values and columns past 2 get a blank cell. Text and tooltip are cleared
        // because the label still holds the previous cell's values.
        if (renderComp == null)
        {
            jTextOnlyLabel.setText("");
            jTextOnlyLabel.setToolTipText("");
            renderComp = jTextOnlyLabel;
        }

        return renderComp;
    }

    // ------------------------------------------------------------------------
    // Protected methods
    // ------------------------------------------------------------------------

    /**
     * Populate the fields of this renderer with the content of the given ExplorerNode2.
     * Fields such as jItemCheckBox, jIconLabel and jTextLabel are being populated.
     * @param explorerNode Node to be rendered in the file explorer table (first column).
     * @param font Font to be used in rendering the table cell.
     * @param hasFocus whether the cell has focus
     * @return This renderer.
     */
    protected ExplorerTreeCellRenderer renderNode(ExplorerNode2 explorerNode, Font font, boolean hasFocus)
    {
        // One renderer instance draws every row. Every property set here is set on every call, in
        // both branches, so no value carries over from the previous row.
        Font localFont = (font == null)
            ? UiContext.defaultFont
            : font;
        String sValue = getItemName(explorerNode);
        String sTooltip = getTooltipText(explorerNode);
        Icon value = (explorerNode == null) ? defaultFileIcon : explorerNode.getIcon();
        boolean isDisabled = isItemDisabled(explorerNode);
        boolean isDimmed = isItemDimmed(explorerNode);
        boolean isEnabled1 = (explorerNode == null) ? false : explorerNode.isEnabled();
        boolean isVisibleNode = (explorerNode == null) ? false : explorerNode.isVisibleNode();
        int statusFlags = (explorerNode == null) ? 0 : explorerNode.getStatusFlags();

        // The checkbox is shown only for enabled nodes. It is clickable only when the node is
        // visible and not dimmed, which means not locked.
        if (isEnabled1) {
            dummyCheck.setVisible(false);
            jItemCheckBox.setVisible(true);
            jItemCheckBox.setStatusFlags(statusFlags);
            jItemCheckBox.setEnabled((!isDimmed) && isVisibleNode);
        }
        else
        {
            dummyCheck.setVisible(true);
            jItemCheckBox.setVisible(false);
        }

        jIconLabel.setIcon(value);
        jIconLabel.setEnabled(!isDisabled);

        // A grayed copy of the icon is used only when the application flag is on.
        if (AppFlags.GRAY_DISABLED_ICONS && isDisabled) {
            jIconLabel.setDisabledIcon(new DisabledIcon(value));
        }

        jTextLabel.setFont(localFont);
        jTextLabel.setText(sValue);
        this.setToolTipText(sTooltip);
        jTextLabel.setEnabled(!isDisabled);
        // Highlighting follows cell focus, not the isSelected argument.
        selected = hasFocus;
        // Names of LibraryAwareFile entries are red. The black in the else branch resets rows
        // drawn after a red one.
        if((explorerNode!=null) && (explorerNode.getUserObject() instanceof LibraryAwareFile))
        {
        	jTextLabel.setForeground(java.awt.Color.RED);
        }
        else
        {
        	jTextLabel.setForeground(java.awt.Color.BLACK);
        }

        return this;
    }

    /**
     * Get the name of the given ExplorerNode2.
     * @param explorerNode Retrieve the name of this explorerNode
     * @return The given explorerNode's name.
     */
    protected String getItemName(ExplorerNode2 explorerNode)
    {
        // A null node is shown as "[Filename]".
        String sValue = "[Filename]";
        if (explorerNode != null)
        {
            sValue = explorerNode.toString();
        }

        return sValue;
    }

    /**
     * Retrieve the tooltip text of the given ExplorerNode2: the item name, followed by the target path for a symbolic link.
     * @param explorerNode Retrieve the tooltip of this explorerNode.
     * @return The given explorerNode's tooltip.
     */
    protected String getTooltipText(ExplorerNode2 explorerNode)
    {
        String tooltip = getItemName(explorerNode);

        // Unlike getItemName, this requires a non-null node.
        Object obj = explorerNode.getUserObject();
        if (obj instanceof File)
        {
            File f =(File) obj;
            if (FileOps.isSymbolicLink(f))
            {
                // append the canonical path of the link
                NativeFileInfo nativeFile = FileOps.getNativeFile(f.getPath(), false);
                tooltip =tooltip + " -> " + nativeFile.getCanonicalPath();
            }
        }

        return tooltip;
    }

    /**
     * Check whether the given ExplorerNode2 is disabled.
     * @param explorerNode
     * @return True if it's disabled or False otherwise.
     */
    protected boolean isItemDisabled(ExplorerNode2 explorerNode)
    {
        // A node is disabled exactly when it is locked, meaning isAccessible() returns true.
        return isItemLocked(explorerNode);
    }

    /**
     * Check whether the given ExplorerNode2 should be dimmed.
     * @param explorerNode
     * @return True if it should be dimmed or False otherwise.
     */
    protected boolean isItemDimmed(ExplorerNode2 explorerNode)
    {
        return isItemLocked(explorerNode);
    }

    /**
     * Check whether the given ExplorerNode2 is locked.
     * @param explorerNode
     * @return True if it's locked or False otherwise.
     */
    protected boolean isItemLocked(ExplorerNode2 explorerNode) {
        // A null node is never locked.
        return (explorerNode == null) ? false : explorerNode.isAccessible();
    }

    protected JLabel renderSizeCell(ExplorerNode2 explorerNode, Font font)
    {
        Font localFont = (font == null)
            ? UiContext.defaultFont
            : font;

        String sText = getSizeText(explorerNode);

        jTextOnlyLabel.setFont(localFont);
        // Alignment is reset on each call because the date cell sets the shared label to CENTER.
        jTextOnlyLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        jTextOnlyLabel.setText(sText);

        // tooltip is not available for files that have no size
        if ("".equals(sText)) sText = null;
        jTextOnlyLabel.setToolTipText(sText);

        return jTextOnlyLabel;

    }

    protected String getSizeText(ExplorerNode2 explorerNode)
    {
        String size = "";
        // Folders, LibraryAwareFile entries and non-File objects show an empty size.
        if (explorerNode != null && !explorerNode.isFolder())
        {
            if(explorerNode.getUserObject() instanceof LibraryAwareFile)
            {
            	size = "";
            }
            else
            {
                Object obj = explorerNode.getUserObject();
                if (obj != null && obj instanceof File)
                {
                    File f = (File) obj;
                    // File.length() returns 0 for a file that does not exist, so a missing file
                    // shows a zero size instead of a blank.
                    long sz = f.length();
                    if (debugEnabled)
                    {
                        System.out.println("[info][JFileExplorer.FileExplorerTableCellRenderer.getSize] File.length(): " + sz);

                        // Debug output only. Any failure here is swallowed so the displayed size
                        // is unaffected.
                        try
                        {
                            NativeFileInfo nativeFile = FileOps.getNativeFile(f.getCanonicalPath(), true);
                            System.out.println("[info][JFileExplorer.FileExplorerTableCellRenderer.getSize] NativeFile.getActualFileSize(): " + nativeFile.getActualFileSize());
                            System.out.println("[info][JFileExplorer.FileExplorerTableCellRenderer.getSize] NativeFile.getSize(): " + nativeFile.getSize());
                        }
                        catch(Throwable t)
                        {
                        }
                    }

                    size = FormatUtil.formatSize(sz);
                    if (debugEnabled) { System.out.println("[info][JFileExplorer.FileExplorerTableCellRenderer.getSize] StringFormatUtil.toSizeString(): " + size); }
                }
            }
        }

        return(size);
    }

    protected JLabel renderDateCell(ExplorerNode2 explorerNode, Font font)
    {
        Font localFont = (font == null)
            ? UiContext.defaultFont
            : font;

        String sText = getDateText(explorerNode);

        jTextOnlyLabel.setFont(localFont);
        jTextOnlyLabel.setHorizontalAlignment(SwingConstants.CENTER);
        jTextOnlyLabel.setText(sText);

        // tooltip is not available for items that have no date
        if ("".equals(sText)) sText = null;
        jTextOnlyLabel.setToolTipText(sText);

        return jTextOnlyLabel;
    }

    protected String getDateText(ExplorerNode2 explorerNode)
    {
        String date = "";
        // Folders and non-File objects show no date, which also removes the tooltip in
        // renderDateCell.
        if (explorerNode != null && !explorerNode.isFolder())
        {
            Object obj = explorerNode.getUserObject();
            if (obj != null && obj instanceof File)
            {
                File f = (File) obj;
                long dt = IconFactory.getLastModified(f);
                if (debugEnabled) System.out.println("[info][JFileExplorer.FileExplorerTableCellRenderer.getDateModified] SystemFile.getLastModified(): " + dt);

                date = DateFormatter.formatDate(new Date(dt), UiContext.getDateFormat());
                if (debugEnabled) { System.out.println("[info][JFileExplorer.FileExplorerTableCellRenderer.getDateModified] DateUtil.DateToString(): " + date); }
            }
        }
        return(date);
    }
}
