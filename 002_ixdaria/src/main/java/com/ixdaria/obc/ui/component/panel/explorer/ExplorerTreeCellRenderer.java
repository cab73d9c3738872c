package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.DisabledIcon;
import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.afc.ui.JIxdaria4StatesCheckBox;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.util.ColorUtil;
import com.ixdaria.encryptedio.AppConfig;
import com.ixdaria.obc.ui.FontDefaults;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.TreeCellRenderer;

/**
 * Tree cell renderer showing a node's check box, icon and text.
 */
public class ExplorerTreeCellRenderer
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

    BorderLayout thisBorderLayout = new BorderLayout(2, 0);
    JPanel jComponentPanel = new JPanel();
    BorderLayout componentBorderLayout = new BorderLayout(0, 0);
    /**
     * A 14-pixel strut that stays invisible. BorderLayout skips invisible components, so it takes
     * no space.
     */
    Component dummyCheck = Box.createHorizontalStrut(14);
    protected JIxdaria4StatesCheckBox jItemCheckBox = new JIxdaria4StatesCheckBox();
    JIxdariaLabel jIconLabel = new JIxdariaLabel();
    JIxdariaLabel jTextLabel = new JIxdariaLabel("[Filename]");
    EmptyBorder jTextLabelBorder = new ExplorerTreeCellRenderer_jTextLabel_EmptyBorder(this, 1, 2, 1, 2);

    public ExplorerTreeCellRenderer()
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
        // Four pixels on the right separate the check box from the icon, with two above and below.
        jItemCheckBox.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 4));
        jComponentPanel.setLayout(componentBorderLayout);
        jComponentPanel.setOpaque(false);
        dummyCheck.setVisible(false);
        jComponentPanel.add(dummyCheck, BorderLayout.WEST);
        jComponentPanel.add(jItemCheckBox, BorderLayout.CENTER);
        jComponentPanel.add(jIconLabel, BorderLayout.EAST);
        this.add(jComponentPanel, BorderLayout.WEST);
        this.add(jTextLabel, BorderLayout.CENTER);
    }

    /**
     * Set the cell's appearance.
     *
     * @param tree     The tree whose font is used and whose tooltip is set.
     * @param value    This should be an ExplorerNode2, or an object of the same class.
     * @param selected If the item is selected.
     * @param expanded Not used
     * @param leaf     Not used
     * @param row      Not used
     * @param hasFocus Not used
     * @return the component to use to render the cell.
     */
    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                  boolean leaf, int row, boolean hasFocus)
    {
        // Without a tree the default font is used.
        Font font = tree == null ? FontDefaults.defaultFont : tree.getFont();

        Component cell = null;
        if (!(value instanceof ExplorerNode2))
        {
            // Any other value is drawn as the "[Filename]" placeholder, unselected and without a
            // check box.
            cell = updateCell(null, font, false);
        }
        else
        {
            cell = updateCell((ExplorerNode2) value, font, selected);
        }
        // The tree's tooltip is replaced with that of the cell just rendered.
        tree.setToolTipText(getToolTipText());

        return cell;
    }

    /**
     * Update all the GUI components on this panel to draw the value specified.
     *
     * @param node     ExplorerNode2 with the information.
     * @param font     Font to use to paint.
     * @param selected If the item is selected.
     * @return this component.
     */
    protected ExplorerTreeCellRenderer updateCell(ExplorerNode2 node, Font font, boolean selected)
    {
        Font f = font == null ? FontDefaults.defaultFont : font;
        // A null node yields no check box, state 0, the default icon and "[Filename]" as text and
        // tooltip.
        String fileName = node == null ? "[Filename]" : node.toString();
        Icon icon = node == null ? defaultFileIcon : node.getIcon();
        boolean disabled = node == null ? false : node.isAccessible();
        boolean visible = node == null ? false : node.getVisible();
        boolean leafEnabled = node == null ? false : node.getLeafEnabled();
        int state = node == null ? 0 : node.getState();
        String tooltip = getItemTooltip(node);

        // The check box is shown only for visible nodes. It is enabled only when disabled is false
        // and leaf selection is enabled.
        if (visible)
        {
            jItemCheckBox.setVisible(true);
            jItemCheckBox.setState(state);
            jItemCheckBox.setEnabled(!disabled && leafEnabled);
        }
        else
        {
            jItemCheckBox.setVisible(false);
        }

        jIconLabel.setIcon(icon);
        jIconLabel.setEnabled(!disabled);
        // A disabled icon matching the current icon is built for each disabled cell, only when
        // AppConfig.useDisabledIcon is set.
        if (AppConfig.useDisabledIcon && disabled)
        {
            jIconLabel.setDisabledIcon(new DisabledIcon(icon));
        }
        jTextLabel.setFont(f);
        jTextLabel.setText(fileName);
        setToolTipText(tooltip);
        jTextLabel.setEnabled(!disabled);
        this.selected = selected;

        // nodes holding a DirectoryAwareFile are shown in red, others in black
        if (node != null && node.getUserObject() instanceof DirectoryAwareFile)
        {
            jTextLabel.setForeground(Color.RED);
        }
        else
        {
            // Reset on every call because the same label painted the previous cell.
            jTextLabel.setForeground(Color.BLACK);
        }

        return this;
    }

    /**
     * Gets the tooltip to display for this node.
     *
     * @param node The node for which to generate a tooltip.  This can be null.
     * @return the tooltip to display for this node.
     */
    protected String getItemTooltip(ExplorerNode2 node)
    {
        // The tooltip matches the display text; subclasses may return other text.
        return node == null ? "[Filename]" : node.toString();
    }

}
