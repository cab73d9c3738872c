/*
 * A blue HTML label that underlines itself on hover and opens its URL in the desktop browser when
 * clicked. A static factory builds numbered labels by consuming name and link pairs from a shared
 * string.
 */
package com.ixdaria.obc.ui;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URI;

import javax.swing.JLabel;

class LinkLabel extends JLabel{
	private String text;
	private String url;
	private boolean isSupported;
	/**
	 * Entries alternate name, link, name, link, separated by the four-character text "/r/n".
	 * `getIns` shortens this string on each call.
	 */
	public static String urlsString = null;
	/**
	 * Counts the labels created so far; the count is used as each label's number prefix.
	 */
	public static int urlInt = 0;
	private static int getUrlIndex(){
		
		
		int index = urlsString.indexOf("/r/n");
		
		// With no separator left, the whole remaining string is treated as one entry.
		return ((index == -1)?urlsString.length():index);
		
		
	}
	/**
	 * Returns null when nothing is left. For example, "N1/r/nL1/r/nN2/r/nL2" gives "1.N1" linked
	 * to L1 and leaves "N2/r/nL2". Names longer than 15 characters are cut to 15 and followed by
	 * "...".
	 */
	public static LinkLabel getIns(){
		if(urlsString == null || urlsString.length() == 0)return null;
		
		String name = urlsString.substring(0,getUrlIndex());
		urlsString = urlsString.substring(getUrlIndex()+4);
		String link = urlsString.substring(0,getUrlIndex());
		// The link is skipped only when `urlInt` is not 3, so on the fourth call the link stays at
		// the front of the remaining string.
		if(urlInt != 3)urlsString = urlsString.substring(getUrlIndex()+4);
		urlInt++;
		if(name.length() > 15){
			name = name.substring(0,15) + "...";
		}
		
		return new LinkLabel(urlInt + "." + name,link ); 
	}
    public LinkLabel(String text, String url)
   {
       this.text = text;
       this.url = url;

       try {
           // Hover styling and the hand cursor are used only when the platform can browse.
           isSupported = Desktop.isDesktopSupported()
                         && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE);
       } catch (Exception e) {
           isSupported = false;
       }

       setText(false);

       addMouseListener(new MouseAdapter(){
               @Override
               public void mouseEntered(MouseEvent e){
                   setText(isSupported);
                   if (isSupported)
                       setCursor(new Cursor(Cursor.HAND_CURSOR));
               }
               
               @Override
               public void mouseExited(MouseEvent e){
                   setText(false);
               }

               @Override
               public void mouseClicked(MouseEvent e){
                   try {
                       Desktop.getDesktop().browse(new URI(url));
                   } catch (Exception ex) {
                       
                   }
               }
       });
   }
   
   public String getUrlText(){
       return text;
   }

   /**
    * Opening tags are emitted with no closing tags; the hover state only adds `<u>`.
    */
   private void setText(boolean underlined)
   {
       if (!underlined)
           setText("<html><font color=blue>" + text);
       else
           setText("<html><font color=blue><u>" + text);
   }
}
