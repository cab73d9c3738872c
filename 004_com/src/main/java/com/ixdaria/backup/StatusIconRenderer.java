/*
 * Renders a table whose values are NamedValue objects. Column 0 shows a status icon chosen from
 * the description tag, column 1 shows the alias indented by 10, and column 2 shows the text, each
 * repeated as the tooltip; further columns are blanked. Other values, or a base component that is
 * not a StyledCellLabel, are returned as the base renderer left them.
 */
package com.ixdaria.backup;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JTable;

public class StatusIconRenderer extends BaseCellRenderer {
	/**
	 * Icons are loaded once from the class path and shared by all instances.
	 */
	protected static final Icon infoIcon = new ImageIcon(StatusIconRenderer.class.getResource("/images/msgtype16_info.png"));
	protected static final Icon warnIcon = new ImageIcon(StatusIconRenderer.class.getResource("/images/msgtype16_warn.png"));
	protected static final Icon errorIcon = new ImageIcon(StatusIconRenderer.class.getResource("/images/msgtype16_erro.png"));
	protected String infoText;
	protected String warnText;
	protected String errorText;

	/**
	 * Tooltip texts are localized once, when the renderer is built.
	 */
	public StatusIconRenderer() {
		infoText = Messages.UI.getMessage("INFORMATION");
		warnText = Messages.UI.getMessage("WARNING");
		errorText = Messages.UI.getMessage("ERROR");
	}

	public final Component getTableCellRendererComponent(
		JTable table,
		Object value,
		boolean isSelected,
		boolean hasFocus,
		int row, int column) {

		Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		
		// The component is then cast to BaseCellRenderer, so a StyledCellLabel must also be one.
		if ((c instanceof StyledCellLabel) && (value instanceof NamedValue)) {
			if (column == 0) {
				renderStatus((BaseCellRenderer)c, (NamedValue)value);
			} else if (column == 1) {
				renderMessage((BaseCellRenderer)c, (NamedValue)value);
			} else if (column == 2) {
				renderDetail((BaseCellRenderer)c, (NamedValue)value);
			} else {
				((BaseCellRenderer)c).setStatusIcon(null);
				((BaseCellRenderer)c).setDisplayText(null);
				((BaseCellRenderer)c).setToolTipText(null);
			}
		}

		return c;
	}

	public final void renderStatus(BaseCellRenderer c, NamedValue named) {
		if (c==null || named==null) return;
		c.setIndent(0);
		c.setDisplayText(null);
		String id = named.description;
		// Only the exact tags "[erro]" and "[warn]" pick those icons; any other description,
		// including null, shows the information icon.
		if ("[erro]".equals(id)) {
			c.setStatusIcon(errorIcon);
			c.setToolTipText(errorText);
		} else if ("[warn]".equals(id)) {
			c.setStatusIcon(warnIcon);
			c.setToolTipText(warnText);
		} else {
			c.setStatusIcon(infoIcon);
			c.setToolTipText(infoText);
		}
	}
	
	public final void renderMessage(BaseCellRenderer c, NamedValue named) {
		if (c==null || named==null) return;
		c.setIndent(10);
		c.setStatusIcon(null);
		c.setDisplayText(named.alias);
		c.setToolTipText(named.alias);
	}
	
	public final void renderDetail(BaseCellRenderer c, NamedValue named) {
		if (c==null || named==null) return;
		c.setIndent(0);
		c.setStatusIcon(null);
		c.setDisplayText(named.text);
		c.setToolTipText(named.text);
	}

}
