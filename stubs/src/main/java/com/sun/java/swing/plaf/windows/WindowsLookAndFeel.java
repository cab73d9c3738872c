package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

/**
 * Stand-in for the Windows look and feel, which only the JDK for Windows holds: the desktop
 * program sets it on Windows; here it draws as the cross-platform look and feel.
 */
public class WindowsLookAndFeel extends MetalLookAndFeel {

	public String getName() {
		return "Windows";
	}
}
