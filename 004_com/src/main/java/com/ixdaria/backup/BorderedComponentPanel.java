/*
 * A transparent panel that holds one content component and draws it inside an
 * EmbeddedComponentBorder built around a light grey ColoredLineBorder; subclasses install the
 * content through setContentComponent.
 */
package com.ixdaria.backup;

import java.awt.Color;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class BorderedComponentPanel
	extends JPanel
{
	protected JComponent content = null;
	protected ColoredLineBorder border = new ColoredLineBorder(ColorUtil.fromHex("CECECE"));
	protected Color borderColor = ColorUtil.fromHex("CECECE");
	protected Color backgroundColor = ColorUtil.fromHex("CECECE");
	
	public BorderedComponentPanel() {
		super();
		setOpaque(false);
	}

	/**
	 * A null component is ignored. The previous content is removed first so only the latest stays
	 * added, and the border is rebuilt around the new component with the given spacing.
	 */
	protected final void setContentComponent(JComponent component, int spacing) {
		if (component == null) return;
		if (content != null) {
			this.remove(content);
		}
		component.setOpaque(true);
		component.setBackground(Color.white);
		component.setFont(new Font("Dialog", Font.PLAIN, 12));
		content = component;
		this.add(component);
		this.setBorder(new EmbeddedComponentBorder(component, this, border, spacing));
	}
}
