/*
 * Draws each explorer tree row with one reused panel holding an optional four-state check box, an
 * icon and a text label. getTreeCellRendererComponent picks a font and passes the value to
 * renderNode, which copies the node's text, icon, status flags and accessibility into those
 * components. Swing paints every row with this same instance, so renderNode must reset each
 * property on every call.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

import com.ixdaria.afc.ui.DisabledIcon;
import com.ixdaria.afc.ui.IconFactory;
import com.ixdaria.afc.ui.JIxdaria4StatesCheckBox;
import com.ixdaria.afc.ui.JIxdariaLabel;
import com.ixdaria.afc.util.ColorUtil;
import com.ixdaria.vmhost.AppFlags;
import com.ixdaria.obc.ui.UiContext;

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

public class ExplorerTreeCellRenderer extends JPanel implements TreeCellRenderer
{
	protected static final Icon defaultFileIcon = IconFactory.FILE_ICON;

	protected Color focusedBorderColor = ColorUtil.parseColor("9CDFFF");

	/**
	 * Selection state of the row rendered most recently; each renderNode call overwrites it.
	 */
	protected boolean selected = false;
	// === [GUI Components] ===

	BorderLayout thisBorderLayout = new BorderLayout(2, 0);
	JPanel jComponentPanel = new JPanel();
	BorderLayout componentBorderLayout = new BorderLayout(0, 0);
	/**
	 * Kept hidden in the west slot; BorderLayout skips invisible components, so it takes no room.
	 */
	Component dummyCheck = Box.createHorizontalStrut(14);
	protected JIxdaria4StatesCheckBox jItemCheckBox = new		
		JIxdaria4StatesCheckBox();

	JIxdariaLabel jIconLabel = new JIxdariaLabel();
	JIxdariaLabel jTextLabel = new JIxdariaLabel("[Filename]");
	EmptyBorder jTextLabelBorder = new TextLabelBorder(this, 1, 2, 1, 2);

	public ExplorerTreeCellRenderer()
	{
		super();
		// A layout failure is printed rather than thrown, so construction still returns a
		// renderer.
		try
		{
			layoutComponents();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private void layoutComponents()
	{
		setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
		setOpaque(false);
		setLayout(thisBorderLayout);

		// === [Content Panel] ===
		// [Item Icon]
		jIconLabel.setIcon(defaultFileIcon);

		// [Item Text]
		jTextLabel.setBorder(jTextLabelBorder);

		jTextLabel.setHorizontalAlignment(SwingConstants.LEFT);

		// [Item Check Box]
		jItemCheckBox.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 4));

		// The check box and icon share a sub-panel placed west, so the text label in the center
		// gets the remaining width.
		jComponentPanel.setLayout(componentBorderLayout);
		jComponentPanel.setOpaque(false);
		dummyCheck.setVisible(false);
		jComponentPanel.add(dummyCheck, BorderLayout.WEST);
		jComponentPanel.add(jItemCheckBox, BorderLayout.CENTER);
		jComponentPanel.add(jIconLabel, BorderLayout.EAST);
		// === [This Panel] ===
		this.add(jComponentPanel, BorderLayout.WEST);
		this.add(jTextLabel, BorderLayout.CENTER);
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value,
												  boolean selected, boolean expanded,
												  boolean leaf, int row, boolean hasFocus)
	{
		Font font = (tree == null) ? UiContext.defaultFont : tree.getFont();

		// A value that is not an ExplorerNode2 renders as the "[Filename]" placeholder with no
		// check box, and its selection is forced off.
		if(!(value instanceof ExplorerNode2))
			renderNode(null, font, false);
		else
			renderNode((ExplorerNode2)value, font, selected);

		// The tree's tooltip is taken from the row rendered last.
		tree.setToolTipText(getToolTipText());

		return this;
	}

	protected ExplorerTreeCellRenderer renderNode(ExplorerNode2 node,
		Font font, boolean selected)
	{
		font = (font == null) ? UiContext.defaultFont : font;
		String text = node == null ? "[Filename]" : node.toString();
		Icon icon = node == null ? defaultFileIcon : node.getIcon();
		boolean accessible = node == null ? false : node.isAccessible();
		boolean enabled = node == null ? false : node.isEnabled();
		boolean visible = node == null ? false : node.isVisibleNode();
		int flag = node == null ? 0 : node.getStatusFlags();
		String tooltipText = getTooltipText(node);

		// The check box appears only for enabled nodes and shows their status flags. It can be
		// clicked only when the node is visible and not accessible.
		if(enabled) {
			jItemCheckBox.setVisible(true);
			jItemCheckBox.setState(flag);
			jItemCheckBox.setEnabled((!accessible && visible));

		} else {
			jItemCheckBox.setVisible(false);
		}

		jIconLabel.setIcon(icon);
		// A node marked accessible greys out both icon and text; a DisabledIcon built from the
		// node icon is installed only when AppFlags.useDisabledIcon is set.
		jIconLabel.setEnabled(!accessible);
		if(AppFlags.useDisabledIcon && accessible)
			jIconLabel.setDisabledIcon(new DisabledIcon(icon));

		jTextLabel.setFont(font);
		jTextLabel.setText(text);
		this.setToolTipText(tooltipText);
		jTextLabel.setEnabled(!accessible);
		this.selected = selected;

		// The black branch undoes the red used for LibraryAwareFile rows, because the next row
		// reuses this panel.
		if (node != null && node.getUserObject() instanceof LibraryAwareFile) {
			jTextLabel.setForeground(Color.RED);
		} else {
			jTextLabel.setForeground(Color.BLACK);
		}

		return this;
	}

	/**
	 * Override hook; by default the tooltip is the node text, or the placeholder for null.
	 */
	protected String getTooltipText(ExplorerNode2 node)
	{
		return node == null ? "[Filename]" : node.toString();
	}
}
