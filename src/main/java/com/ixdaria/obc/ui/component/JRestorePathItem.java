package com.ixdaria.obc.ui.component;

import javax.swing.JPanel;

/**
 * A restore destination item. ComponentAccessHelper leaves it out when it enables or disables
 * the children of a container, as it does with the other path items.
 */
public class JRestorePathItem extends JPanel
{
}
