package com.ixdaria.obc;

import javax.swing.JPanel;

/**
 * The plain panel the client's simple panels start from.
 */
public class BasePanel3 extends JPanel
{
}
