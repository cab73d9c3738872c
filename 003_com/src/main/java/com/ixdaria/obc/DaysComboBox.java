/*
 * Combo box that, on construction, attaches a KeyTypedHandler2 to its editor component; any
 * exception during setup is printed and not thrown.
 */
package com.ixdaria.obc;

import java.awt.Component;

public class DaysComboBox extends StyledComboBox {			
	public DaysComboBox () {
		init ();
	}
	
	private final void init () {
		try {  
			this.initEditorListener ();
		} catch (Exception e) {
			e.printStackTrace ();
		}
	}
	
	private final void initEditorListener () {
		final Component comp = this.getEditor().getEditorComponent(); 
		
		if(comp != null) { comp.addKeyListener (new KeyTypedHandler2 (this)); }
	}
}
