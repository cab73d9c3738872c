/*
 * File restore tree chooser subclass with no members of its own.
 */
package com.ixdaria.obc.ui.component.panel.explorer;

public class JWinServer2008RestoreTreeChooser extends JFileRestoreTreeChooser {}
