/*
 * Renders every cell of a file tree with one reused JPanel, with the icon label in a side panel on
 * the west and the name label filling the centre. getTreeCellRendererComponent picks the tree's
 * font, or a default when the tree is null. It hands the value to configure, which sets the icon,
 * name, tooltip and selected flag and returns this same panel.
 */
package com.ixdaria.obc;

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
import com.ixdaria.afc.ui.JIxdariaLabel;

/** A Cell Renderer for File Tree */
public class FileTreeCellRenderer extends JPanel implements TreeCellRenderer
{
	protected static final Icon fileIcon = FileIcons.fileIcon;

	protected Color highlightColor = ColorUtil.fromHex("9CDFFF");
	
	/** Whether the CellRender is selected or not */
	protected boolean selected = false;
	
	// components
	BorderLayout mainLayout = new BorderLayout(2, 0);
	JPanel iconPanel = new JPanel();
	BorderLayout iconLayout = new BorderLayout(0, 0);
	JIxdariaLabel iconLabel = new JIxdariaLabel();
	JIxdariaLabel nameLabel = new JIxdariaLabel("[Filename]");
	EmptyBorder labelBorder = new LabelBorder(this, 1, 2, 1, 2);
	
	public FileTreeCellRenderer()
	{
		try
		{
			// Exceptions from layout are printed rather than thrown.
			layoutComponents();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	private final void layoutComponents()
	{
		setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		setOpaque(false);
		setLayout(mainLayout);
		
		iconLabel.setIcon(fileIcon);
		
		nameLabel.setBorder(labelBorder);
		nameLabel.setHorizontalAlignment(SwingConstants.LEFT);
		
		iconPanel.setLayout(iconLayout);
		iconPanel.setOpaque(false);
		// Placing the icon east inside the west panel keeps it right next to the name.
		iconPanel.add(iconLabel, BorderLayout.EAST);
		
		add(iconPanel, BorderLayout.WEST);
		add(nameLabel, BorderLayout.CENTER);
	}
	
	public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		Font font = null;
		if (tree == null) font = DialogResources.defaultFont;
		else font = tree.getFont();
		
		// A value that is not a FileTreeNode draws the placeholder name and file icon and is never
		// shown as selected.
		if (!(value instanceof FileTreeNode)) return configure(null, font, false);
		else return configure((FileTreeNode) value, font, isSelected);
	}
	
	/**
	 * Configures the JLabel inside the cell
	 * 
	 * @param node the FileTreeNode to be drawn
	 * @param font the Font to use
	 * @param isSelected whether a Node is selected
	 * @return the FileTreeCellRenderer(a JPanel)
	 */
	protected final FileTreeCellRenderer configure (FileTreeNode node, Font font, boolean isSelected)
	{
		// Every property is set on each call because the same panel serves all cells; a skipped
		// setter would leave the previous cell's value showing.
		Font tmpFont = font;
		String name = "[Filename]";
		Icon icon = fileIcon;
		
		// Checking
		if (tmpFont == null) { tmpFont = DialogResources.defaultFont; }
		if (node != null)
		{
			name = node.toString();
			icon = node.getIcon();
		}
		
		// Setting the value
		iconLabel.setIcon(icon);
		
		nameLabel.setFont(tmpFont);
		nameLabel.setText(name);
		
		setToolTipText(name);
		
		selected = isSelected;

		return this;
	}
}
