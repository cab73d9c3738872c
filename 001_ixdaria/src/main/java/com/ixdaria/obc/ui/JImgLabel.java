/*
 * Label counterpart of JImgButton with the same four icon states and type flags, but its mouse
 * handling comes from MAction. Subclasses such as JBakBut and JGuiBut supply JClinck and use obj
 * as their owning frame.
 */
package com.ixdaria.obc.ui;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;

abstract class JImgLabel extends JLabel {
	private static final long serialVersionUID = 1L;
	public Icon normalPic = null;
	public Icon hoverPic = null;
	public Icon selectedPic = null;
	public Icon releasePic = null;
	public int type = 0;
	/**
	 * Stored unchanged from the constructor; subclasses cast it to the frame type they need.
	 */
	public Object obj = null;

	public JImgLabel(String in_pic1, String in_pic2, String in_pic3, Object in_obj, int in_type)
	{
		type = in_type;
		obj = in_obj;

		if(in_pic1 != null)normalPic = new ImageIcon(JLoginFrame.class.getResource(in_pic1));
		if(in_pic2 != null)hoverPic = new ImageIcon(JLoginFrame.class.getResource(in_pic2));
		if(in_pic3 != null)selectedPic = new ImageIcon(JLoginFrame.class.getResource(in_pic3));

		setNor();
		setBorder(null);
		setDoubleBuffered(true);
		setOpaque(false);
		setFocusable(false);
		addMouseListener(new MAction(this));
	}

	public abstract void JClinck();

	public void setNor()
	{
		if(normalPic != null)setIcon(normalPic);
	}

	public void setHov()
	{
		if(hoverPic != null)setIcon(hoverPic);
	}

	public void setSel()
	{
		if(selectedPic != null)setIcon(selectedPic);
	}
	
	public void setRel()
	{
		// The constructor does not load releasePic, so this has no effect until a caller assigns
		// it.
		if(releasePic != null)setIcon(releasePic);
	}
}
