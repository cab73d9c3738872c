/*
 * Draws each node of a file tree as one reusable panel holding an optional check box label, an
 * icon and a name label. The constructor builds the parts and initLayout places them once.
 * getTreeCellRendererComponent passes the node, font and selection to configureRenderer, which
 * resets every part for that node and returns the same panel. Since one panel serves every row,
 * each call must set every shown property, or values from the previous row would carry over.
 */
package com.ixdaria.obc;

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
import com.ixdaria.obc.ui.Fonts;
import com.ixdaria.afc.ui.JIxdariaLabel;

/**
 * Contains the objects for rendering tree node.
 */
public class FileTreeCellRenderer2 extends JPanel implements TreeCellRenderer
{
	// --Static variables------------------------------------
	protected static final Icon placeholderIcon = FileIcons.fileIcon;

	// --Components------------------------------------------
	protected CheckBoxLabel expandButton;

	JIxdariaLabel iconLabel;

	JIxdariaLabel nameLabel;

	// --Variables-------------------------------------------
	protected Color highlightColor;

	protected boolean highlighted;

	EmptyBorder labelBorder;

	// --Controls--------------------------------------------
	BorderLayout outerLayout = new BorderLayout(2, 0);

	JPanel rightPanel = new JPanel();

	BorderLayout rightLayout = new BorderLayout(0, 0);

	Component indentStrut = Box.createHorizontalStrut(14);

	// --Constructor-----------------------------------------
	public FileTreeCellRenderer2()
	{
		this.expandButton = new CheckBoxLabel();
		this.iconLabel = new JIxdariaLabel();
		this.nameLabel = new JIxdariaLabel("[Filename]");

		this.highlightColor = ColorUtil.fromHex("9CDFFF");
		this.highlighted = false;
		// The name label's border is built with a reference to this renderer.
		this.labelBorder = new HighlightBorder2(this, 1, 2, 1, 2);

		// initialize components layout.
		try
		{
			// A layout failure is printed, not thrown, so the renderer is still constructed,
			// though its layout may be incomplete.
			initLayout();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Initialize the components in renderer.
	 */
	private final void initLayout()
	{
		this.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		this.setOpaque(false);
		this.setLayout(outerLayout);

		iconLabel.setIcon(placeholderIcon);
		nameLabel.setBorder(labelBorder);
		nameLabel.setHorizontalAlignment(SwingConstants.LEFT);

		expandButton.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 4));

		rightPanel.setLayout(rightLayout);
		rightPanel.setOpaque(false);

		// The 14-pixel strut keeps its place in the layout but is hidden, so no indent shows to
		// the left of the check box label.
		indentStrut.setVisible(false);
		rightPanel.add(indentStrut, BorderLayout.WEST);
		rightPanel.add(expandButton, BorderLayout.CENTER);
		rightPanel.add(iconLabel, BorderLayout.EAST);
		// The left part holds the strut, check box label and icon in order, and the name label
		// fills the rest.
		this.add(rightPanel, BorderLayout.WEST);
		this.add(nameLabel, BorderLayout.CENTER);
	}

	// --Abstract/Interface methods--------------------------
	public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		// With no tree the default font is used. Any value that is not a FileTreeNode is drawn as
		// the placeholder and as unselected.
		Font font = (tree == null ? Fonts.DEFAULT : tree.getFont());

		if (!(value instanceof FileTreeNode)) { return configureRenderer(null, font, false); }

		FileTreeNode node = (FileTreeNode) value;
		return configureRenderer(node, font, isSelected);
	}

	// --Other methods---------------------------------------
	/**
	 * Configure the renderer and return it.
	 */
	protected FileTreeCellRenderer2 configureRenderer(FileTreeNode node, Font font, boolean selected)
	{
		// A null font falls back to the default, so nameLabel always gets a usable font.
		font = (font == null ? Fonts.DEFAULT : font);
		boolean hidden;
		boolean selectable;
		String text;
		Icon icon;
		int flags;

		// setup the node to paint.
		text = (node == null ? "[Filename]" : node.toString());
		icon = (node == null ? placeholderIcon : node.getIcon());
		hidden = (node == null ? false : node.isHidden());
		selectable = (node == null ? false : node.isSelectable());
		flags = (node == null ? 0 : node.getStateFlags());

		// Only selectable nodes show the check box label, whose state comes from the node's flags.
		// A hidden node keeps the label visible but disabled. For a null node the flags are 0 and
		// the label is hidden.
		if (selectable)
		{
			expandButton.setVisible(true);
			expandButton.setState(flags);
			expandButton.setEnabled(!hidden);
		}
		else
		{
			expandButton.setVisible(false);
		}

		// configure icon button.
		iconLabel.setIcon(icon);
		iconLabel.setEnabled(!hidden);

		// configure label.
		nameLabel.setFont(font);
		nameLabel.setText(text);
		this.setToolTipText(text);
		// Hidden nodes draw their icon and name disabled, which greys them out.
		nameLabel.setEnabled(!hidden);

		// The selection is stored in highlighted rather than applied to any component here, and
		// the panel stays transparent.
		this.highlighted = selected;

		return this;
	}
}
