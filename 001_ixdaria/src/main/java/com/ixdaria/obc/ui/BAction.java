/*
 * Mouse listener for a JImgButton that swaps the button's icon on hover, exit, press and release.
 * Each swap happens only when the matching MouseActionFlags bit is set in the button's type, and
 * the release also calls the button's JClinck action.
 */
package com.ixdaria.obc.ui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class BAction extends MouseAdapter {
	private JImgButton button = null;

	private boolean hasType(int type)
	{
		// A flag counts as set when its bits overlap the button's type, so a mask with several
		// bits passes if any one of them is present.
		if((button.type & type) > 0)
			return true;
		else
			return false;
	}
	
	public BAction(JImgButton button)
	{
		this.button = button;
	}

    /**
     * Clicks are ignored; the action runs from mouseReleased instead.
     */
    public void mouseClicked(MouseEvent evt){
    }

    public void mouseEntered(MouseEvent e) {
    	if(hasType(MouseActionFlags.HOV))
    		button.setHov();
    }

    public void mouseExited(MouseEvent e) {
    	if(hasType(MouseActionFlags.NOR))
    		button.setNor();
    }

    public void mousePressed(MouseEvent e) {
    	if(hasType(MouseActionFlags.SEL))
    		button.setSel();
    }

    public void mouseReleased(MouseEvent e) {
    	if(hasType(MouseActionFlags.REL))
    		button.setRel();
    	
    	if(hasType(MouseActionFlags.CLK))
    	{
    		int x = e.getX();
            int y = e.getY();
            // The action fires only when the release point, relative to the button, lies strictly
            // inside a 35 by 35 area. A release at (20, 20) triggers it; one at (0, 10) or (35,
            // 10) does not.
            if(!(x <= 0 || x >= 35 || y <= 0 || y >= 35))
            	button.JClinck();
    	}
    }
}
