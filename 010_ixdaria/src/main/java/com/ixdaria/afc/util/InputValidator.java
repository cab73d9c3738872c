/*
 * Filters characters and strings for text input: each char test accepts a fixed set and beeps
 * through the AWT toolkit on a rejection. The key variants consume a rejected event so the
 * component ignores it.
 */
package com.ixdaria.afc.util;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

public class InputValidator {
	
	/**
     * Check the character is a valid one for email address or not
     */
    public static boolean isEmailChar(char ch) {
        // Backspace, escape and delete are accepted so that editing keys still work while typing.
        if (ch==KeyEvent.VK_BACK_SPACE  ||
		    ch==KeyEvent.VK_ESCAPE 	    ||
		    ch==KeyEvent.VK_DELETE)
        {
			return true;
		}
		else if (Character.isLetterOrDigit(ch)  ||
			     ch==KeyEvent.VK_PERIOD 	    ||
			     ch=='@'	        	||
			     ch=='_' 	||
			     ch==KeyEvent.VK_MINUS)
		{
			return true;
		}
		Toolkit.getDefaultToolkit().beep();
		return false;
    }

    /**
     * Check the key is a valid one for email address or not
     */
    public static boolean isEmailKey(KeyEvent e) {
        boolean ret=isEmailChar(e.getKeyChar());
        if (!ret) {
            e.consume();
        }
        return ret;
    }
    
    /**
     * Check the input string is a valid email address or not
     */
    public static boolean isEmailAddress(String str) {
    	// Beyond the character set, only the presence of '@' is checked. Control characters are
    	// rejected before isEmailChar runs, so backspace, escape and delete, which isEmailChar
    	// accepts, fail here; a rejected character also beeps.
    	if ((str == null) || ("".equals(str)))
			return false;
			
		if (str.indexOf("@") == -1)
			return false;

		for (int i = 0; i < str.length(); i++) {
	    	if (Character.isISOControl(str.charAt(i)) || !isEmailChar(str.charAt(i))) {
	    		return false;
	    	}
		}
		
	    return true;
    }
	
	public static boolean isDigitChar(char ch) {
		if (ch==KeyEvent.VK_BACK_SPACE  	||
		    ch==KeyEvent.VK_DELETE	    	||
		    ch==KeyEvent.VK_TAB)
		{
			return true;
		}
		else if (ch>='0' && '9'>=ch) {
			return true;
		}
		Toolkit.getDefaultToolkit().beep();
		return false;
	}
	
	public static boolean isDigitKey(KeyEvent e) {
		boolean ret=isDigitChar(e.getKeyChar());
		if (!ret) {
            e.consume();
        }
        return ret;
    }

	public static boolean isPrintableChar(char ch) {
		if (ch!=KeyEvent.VK_BACK_SPACE) {
            if (ch==KeyEvent.VK_ESCAPE) {
        		return true;
         	}
			if (ch==KeyEvent.VK_DELETE) {
				return true;
			}
			// '!' to '~' is the printable ASCII range without the space, so a space beeps and is
			// rejected.
			if (ch>='!' && '~'>=ch) {
				return true;
			}	
			Toolkit.getDefaultToolkit().beep();
			return false;
		}	
		return true;
	}
	
	public static boolean isPrintableString(String s){
		// An empty string passes; the scan stops at the first rejected character.
		if(s==null) return false;
		char[] cs=s.toCharArray();
		for(int i=0; i<cs.length; i++){
			if(!isPrintableChar(cs[i])){
				return false;
			}
		}
		return true;		
	}

}
