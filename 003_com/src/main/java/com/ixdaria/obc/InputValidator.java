package com.ixdaria.obc;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

/**
 * Stores the callback methods for data validation in different components.
 */
public class InputValidator
{
    /**
     * Only allow letters, digits and . @ _ - in User Name field.
     */
    public static final boolean isValidNameChar(char c)
    {
        // Backspace, escape and delete are compared as char values and always accepted, so that
        // editing keys pass the filter.
        if (c == KeyEvent.VK_BACK_SPACE || c == KeyEvent.VK_ESCAPE || c == KeyEvent.VK_DELETE)
        {
            return true;
        }

        // Letters and digits are tested in the Unicode sense, not only ASCII. A rejected char
        // beeps here.
        if (!Character.isLetterOrDigit(c) && (c != '.') && (c != '@') && (c != '_' && c != '-'))
        {
            Toolkit.getDefaultToolkit().beep();
            return false;
        }
        return true;
    }

    /**
     * Only allow letters, digits and . @ _ - in User Name field.
     *
     * @param e The input key event.
     * @return True if the input character is allowed,
     *         false if the input character is not allowed and this event is consumed.
     */
    public static final boolean filterNameKey(KeyEvent e)
    {
        boolean result = isValidNameChar(e.getKeyChar());

        if (!result)
        {
            // No beep here, because isValidNameChar has already beeped on rejection.
            e.consume();
        }

        return result;
    }

    /**
     * Check if the string is valid email address.
     *
     * @param address The string to be check.
     * @return <code>true</code> if this argument represents an valid email address.
    **/
    public static final boolean isValidEmail(String address)
    {
        // Null, empty or '@'-less input fails. The position and number of '@' signs are not
        // checked.
        if ((address == null) || "".equals(address) || (address.indexOf("@") == -1))
        {
            return false;
        }
        else
        {
            for (int i = 0; i < address.length(); i++)
            {
                // Stops at the first character that isValidNameChar rejects, and that call beeps
                // once.
                if (Character.isISOControl(address.charAt(i)) || !InputValidator.isValidNameChar(address.charAt(i)))
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Only allows digits.
     * Non-digits should be ignored. (reject user input)
     */
     public static final boolean isDigitChar(char c)
     {
         // Tab is accepted here, but escape is not, unlike the name filter.
         if ( c == KeyEvent.VK_BACK_SPACE ||
              c == KeyEvent.VK_DELETE || c == KeyEvent.VK_TAB )
         {
             return true;
         }

         // The whole char value is compared with the range
         // '0' (0x30) to '9' (0x39).
         if ( ! (c >= 0x30 && 0x39 >= c ) )
         {
             Toolkit.getDefaultToolkit().beep();
             return false;
         }

         return true;
     }

    /**
     * Only allows digits.
     * Non-digits should be ignored and the event is consumed.
     */
    public static final boolean filterDigitKey(KeyEvent e)
    {
        boolean result = isDigitChar(e.getKeyChar());

        if (!result)
        {
           // No beep here, because isDigitChar has already beeped on rejection.
           e.consume();
        }

        return result;
    }

    public static final boolean isPrintableAsciiChar(char c)
    {
        if ( c == KeyEvent.VK_BACK_SPACE || c == KeyEvent.VK_ESCAPE ||
             c == KeyEvent.VK_DELETE )
        {
            return true;
        }

        // The accepted range is 0x21 to 0x7E, so a space fails. Chars above 0x7E, including
        // non-ASCII ones, also fail.
        if ( ! (c >= 0x21 && 0x7e >= c) )
        {
            Toolkit.getDefaultToolkit().beep();
            return false;
        }

        return true;
    }

    public static final boolean isPrintableAscii(String s)
    {
        // Null is rejected, but an empty string has no character to reject and returns true.
        if( s == null )
        {
            return false;
        }

        char[] c = s.toCharArray();

        for(int n=0; n < c.length; n++)
        {
            if( !isPrintableAsciiChar(c[n]) )
            {
                return false;
            }
        }

        return true;
    }
}
