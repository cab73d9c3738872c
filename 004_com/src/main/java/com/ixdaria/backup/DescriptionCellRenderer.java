/*
 * Renders the two columns of a file table: column 0 is handed to the inherited configureFileCell,
 * and column 1 shows the user description of a LotusFile held by the row's FileTableNode. Any
 * other column or value gets a blank fallbackLabel. Description cells reuse that same
 * fallbackLabel, so each call resets its font, alignment, text and tooltip before returning it.
 */
package com.ixdaria.backup;

import com.ixdaria.obc.ui.FontDefaults;
import com.ixdaria.afc.lotus.LotusFile;

import java.awt.Component;
import java.awt.Font;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;

/*
 * Render with description for file table
 */

public class DescriptionCellRenderer extends FileTableCellRenderer	{

	protected DescriptionCellRenderer() {
	}
	
	public final Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		JComponent comp = null;
		if (value instanceof FileTableNode){
			FileTableNode node = (FileTableNode) value;
			Font f = table == null ? FontDefaults.defaultFont : table.getFont();
			if(column == 0){
				comp = configureFileCell(node, f, hasFocus);
			}else if(column == 1){
				comp = renderLabel(node, f);
			}
		}
		
		// Text and tooltip are cleared because the label is shared and may still hold the previous
		// cell's description.
		if(comp == null){
			fallbackLabel.setText("");
			fallbackLabel.setToolTipText("");
			comp = fallbackLabel;
		}
		
		return comp;
	}
	
	protected final JLabel renderLabel(FileTableNode node, Font f) {
		if(f == null){
			f = FontDefaults.defaultFont; // fall back to the default font
		}
		final String description = getDescription(node);
		JLabel label = fallbackLabel;
		
		label.setFont(f);
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setText(description);
		if("".equals(description)){
			label.setToolTipText(null);
		}else{
			label.setToolTipText(description);
		}
		
		return label;
	}	
	
	protected final String getDescription(FileTableNode node){

		String s = "";
		
		if(node==null){
			return s;
		}

		Object userObj = node.getUserObject();
		if(userObj instanceof LotusFile){
			
			LotusFile f = (LotusFile) userObj;
			s = f.getUserDescription();
			// The placeholder "DEFAULT" is shown as an empty cell with no tooltip.
			if("DEFAULT".equals(s)){
				s = "";
			}
		}
			
		return s;
		
	}
	
	
}
