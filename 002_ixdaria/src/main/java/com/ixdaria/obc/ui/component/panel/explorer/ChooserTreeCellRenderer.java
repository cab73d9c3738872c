package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.util.ColorUtil;
import com.ixdaria.obc.ui.FontDefaults;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreeCellRenderer;

/**
 * Tree cell renderer showing a node's icon and text.
 */
public class ChooserTreeCellRenderer
    extends JPanel
    implements TreeCellRenderer
{
    /**
     * The default icon for files.  Static in order to save on space.
     */
    protected static final Icon defaultFileIcon = IconFactory.FILE_ICON;
    /**
     * The color to use when the renderer is focused.
     */
    protected Color focusedBorderColor = ColorUtil.fromHex("9CDFFF");
    /**
     * If this entry is currently selected.
     */
    protected boolean selected = false;

    /**
     * Two-pixel gap between the icon panel and the text.
     */
    BorderLayout thisBorderLayout = new BorderLayout(2, 0);
    JPanel jComponentPanel = new JPanel();
    BorderLayout componentBorderLayout = new BorderLayout(0, 0);
    JIxdariaLabel jIconLabel = new JIxdariaLabel();
    JIxdariaLabel jTextLabel = new JIxdariaLabel("[Filename]");
    EmptyBorder jTextLabelBorder = new ChooserTreeCellRenderer_jTextLabel_EmptyBorder(this, 1, 2, 1, 2);

    /**
     * A layout failure is only printed; the renderer is still constructed.
     */
    public ChooserTreeCellRenderer()
    {
        try
        {
            initLayout();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void initLayout()
    {
        setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
        setOpaque(false);
        this.setLayout(thisBorderLayout);
        jIconLabel.setIcon(defaultFileIcon);
        jTextLabel.setBorder(jTextLabelBorder);
        jTextLabel.setHorizontalAlignment(SwingConstants.LEFT);
        jComponentPanel.setLayout(componentBorderLayout);
        jComponentPanel.setOpaque(false);
        // The icon sits at the east edge of a panel placed west, so it lies directly left of the
        // text.
        jComponentPanel.add(jIconLabel, BorderLayout.EAST);
        this.add(jComponentPanel, BorderLayout.WEST);
        this.add(jTextLabel, BorderLayout.CENTER);
    }

    /**
     * Set the cell's appearance.
     *
     * @param tree The tree whose font is used; may be null.
     * @param value This should be an ExplorerNode2, or an object of the same class.
     * @param isSelected If the item is selected.
     * @param expanded Not used
     * @param leaf Not used
     * @param row Not used
     * @param hasFocus Not used
     * @return the component to use to render the cell.
     */
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus)
    {
        // Without a tree the default font is used.
        Font font = tree == null ? FontDefaults.defaultFont : tree.getFont();

        // Any other value is drawn as the "[Filename]" placeholder with the default file icon and
        // is never selected.
        if (!(value instanceof ExplorerNode2))
            return updateCell((ExplorerNode2) null, font, false);

        ExplorerNode2 node = (ExplorerNode2) value;
        return updateCell(node, font, isSelected);
    }

    /**
     * Update all the GUI components on this panel to draw the value specified.
     *
     * @param en ExplorerNode2 with the information.
     * @param font Font to use to paint.
     * @param isSelected If the item is selected.
     * @return this component.
     */
    protected ChooserTreeCellRenderer updateCell(ExplorerNode2 en, Font font, boolean isSelected)
    {
        // One renderer instance paints every cell, so each call resets font, text, icon and
        // tooltip rather than keeping the previous cell's values.
        Font f = font == null ? FontDefaults.defaultFont : font;
        String fileName = en == null ? "[Filename]" : en.toString();
        Icon icon = en == null ? defaultFileIcon : en.getIcon();

        jIconLabel.setIcon(icon);
        jTextLabel.setFont(f);
        jTextLabel.setText(fileName);
        // The tooltip repeats the shown text.
        setToolTipText(fileName);
        this.selected = isSelected;

        return this;
    }
}
