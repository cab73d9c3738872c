package com.ixdaria.backup;

import java.awt.Toolkit;
import java.awt.event.KeyEvent;

/**
 * <b>Description: </b> Handle various checking of user input
 *
 * The input validator class is for input filtering.
 */
public class InputValidator
{
	/**
	 * Function: isValidEmailChar
	 *           Return true if the char is a valid email character
	 * @param c Char to be verified
	 * @return true if character is a valid email character
	 */
	public static final boolean isValidEmailChar(char c)
	{
		// BACKSPACE, DELETE, ESC permit
		if (c == KeyEvent.VK_BACK_SPACE || c == KeyEvent.VK_ESCAPE || c == KeyEvent.VK_DELETE)
		{
			return true;
		}

		if (Character.isLetterOrDigit(c) || c == '.' || c == '@' || c == '_' || c == '-')
		{
			return true;
		}

		Toolkit.getDefaultToolkit().beep();
		return false;
	}

	/**
	 * Function: filterEmailKey
	 *           Consume the current key press if it is not a valid email character
	 * @param event Key event to filter
	 * @return true if to allow current key press
	 */
	public static final boolean filterEmailKey(KeyEvent event)
	{
		char c = event.getKeyChar();
		boolean isconsume = isValidEmailChar(c);

		if (!isconsume)
		{
			event.consume();
		}

		return isconsume;
	}

	/**
	 * Function: isValidEmail
	 *           Return true if the input string is a valid email syntax
	 * @param email Email to be verified
	 * @return true if the input string is a valid email syntax
	 */
	public static final boolean isValidEmail(String email)
	{
		if (email == null || "".equals(email) || email.indexOf("@") == -1)
		{
			return false;
		}

		for (int i = 0; i < email.length(); i++)
		{
			if (Character.isISOControl(email.charAt(i)) || !isValidEmailChar(email.charAt(i)))
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Function: isDigitChar
	 *           Return true if the char is a digit character
	 * @param c Char to be verified
	 * @return true if character is a digit character
	 */
	public static final boolean isDigitChar(char c)
	{
		// BACKSPACE, DELETE, TAB permit
		if (c == KeyEvent.VK_BACK_SPACE || c == KeyEvent.VK_DELETE || c == KeyEvent.VK_TAB)
		{
			return true;
		}

		if (c >= 48 && 57 >= c)
		{
			return true;
		}

		Toolkit.getDefaultToolkit().beep();
		return false;
	}

	/**
	 * Function: filterDigitKey
	 *           Consume the current key press if it is not a digit character
	 * @param event Key event to filter
	 * @return true if to allow current key press
	 */
	public static final boolean filterDigitKey(KeyEvent event)
	{
		char c = event.getKeyChar();
		boolean isconsume = isDigitChar(c);

		if (!isconsume)
		{
			event.consume();
		}

		return isconsume;
	}

	/**
	 * Function: isPrintableChar
	 *           Return true if the char is printable
	 * @param c Char to be verified
	 * @return true if character is printable
	 */
	public static final boolean isPrintableChar(char c)
	{
		// BACKSPACE, DELETE, ESC permit
		if (c == KeyEvent.VK_BACK_SPACE || c == KeyEvent.VK_ESCAPE || c == KeyEvent.VK_DELETE)
		{
			return true;
		}

		if (c >= 33 && 126 >= c)
		{
			return true;
		}

		Toolkit.getDefaultToolkit().beep();
		return false;
	}

	/**
	 * Function: isPrintableString
	 *           Return true if the string is printable
	 * @param str String to be verified
	 * @return true if all the characters in the string are printable
	 */
	public static final boolean isPrintableString(String str)
	{
		if (str == null)
		{
			return false;
		}

		char[] cArr = str.toCharArray();

		for (int i = 0; i < cArr.length; i++)
		{
			if (!isPrintableChar(cArr[i]))
			{
				return false;
			}
		}

		return true;
	}
}
