/*
 * Image label with normal, hover and selected icons that doubles as a menu entry. A label built
 * with a non-zero count joins the shared jhl list, and within that list setSel keeps one label
 * selected at a time by tracking isHit and masking the mouse flags in type. JClinck picks a dialog
 * by count and shows it, then resetSel moves the selection back to the first listed label.
 */
package com.ixdaria.obc.ui;

import com.ixdaria.obc.ui.window.JOBMSettingDialog;
import com.ixdaria.obc.ui.window.JUserProfileDialog;
import com.ixdaria.obc.ui.window.wizard.JDecryptFilesWizardDialog;
import com.ixdaria.obc.ui.window.wizard.JDecryptLocalCopyWizardDialog;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

class JHoverLabel extends JLabel
{
	/**
	 * Registered labels in construction order. resetSel treats index 0 as the default entry and
	 * needs at least one entry.
	 */
	public static List<JHoverLabel> jhl = new ArrayList<JHoverLabel>();
	
    public Icon normalPic = null;
    public Icon hoverPic = null;
    public Icon selectedPic = null;
    public boolean isHit = false;
    public String cname = null;
    public int type = 0;
    
    /**
     * Selects the dialog in JClinck; 0 means the label is not registered.
     */
    private int count = 0;

    public JHoverLabel(String in_pic1, String in_pic2, String in_pic3, int in_type, int in_count)
    {
    	type = in_type;
    	
        // getResource resolves each path relative to JLoginFrame's class. A null path leaves that
        // icon unset, so the matching set method keeps the current icon.
        if(in_pic1 != null)normalPic = new ImageIcon(JLoginFrame.class.getResource(in_pic1));
        if(in_pic2 != null)hoverPic = new ImageIcon(JLoginFrame.class.getResource(in_pic2));
        if(in_pic3 != null)selectedPic = new ImageIcon(JLoginFrame.class.getResource(in_pic3));
        
        setNor();
        setBorder(null);
        setDoubleBuffered(true);
        setOpaque(false);
        setFocusable(false);
        addMouseListener(new MouseAct(this));

        if(in_count != 0)
        {
        	count = in_count;
        	jhl.add(this);
        }
    }

    public void JClinck()
    {
    	// Counts 2 to 5 each open one dialog over the main frame; any other count does nothing.
    	switch(count)
    	{
    	case 2:
    		JUserProfileDialog dialog = new JUserProfileDialog(JMainFrame.localJMainFrame);
    		dialog.setVisible(true);
    		resetSel();
    		break;
    	case 3:
    		JDecryptLocalCopyWizardDialog decryptWizard = new JDecryptLocalCopyWizardDialog(JMainFrame.localJMainFrame);
    		decryptWizard.setVisible(true);
    		resetSel();
    		break;
    	case 4:
    		JDecryptFilesWizardDialog decryptWizard2 = new JDecryptFilesWizardDialog(JMainFrame.localJMainFrame);
    		decryptWizard2.setVisible(true);
    		resetSel();
    		break;
    	case 5:
    		JOBMSettingDialog obsDialog = new JOBMSettingDialog(JMainFrame.localJMainFrame);
    		obsDialog.setVisible(true);
    		resetSel();
    		break;
    	}
    }

    public void setNor()
    {
        if(normalPic != null)setIcon(normalPic);
    }

    public void setHov()
    {
        if(hoverPic != null)setIcon(hoverPic);
    }

    public void setSelected()
    {
        if(selectedPic != null)setIcon(selectedPic);
    }
    
    public static void resetSel()
    {
    	jhl.get(0).setSel();
    }

    public void setSel()
    {
        // Only the first label marked hit is cleared: it gets its normal icon back and regains the
        // NOR, HOV and SEL bits.
        for(JHoverLabel item : jhl)
        {
        	if(item.isHit)
        	{
        		item.setNor();
        		item.type = (item.type | MouseActionFlags.NOR | MouseActionFlags.HOV | MouseActionFlags.SEL);
        		item.isHit = false;
        		break;
        	}
        }
        
        setSelected();
        // Clearing these bits means mouse handling that tests them stops changing this label's
        // icon until another label takes the selection.
        type = (type & ~MouseActionFlags.NOR & ~MouseActionFlags.HOV & ~MouseActionFlags.SEL);
        isHit = true;
    }
}
