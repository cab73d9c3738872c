package com.ixdaria.obc;

import javax.swing.table.DefaultTableCellRenderer;

/**
 * The renderer a styled table draws its cells with until it is given another.
 */
public class BasePanel2 extends DefaultTableCellRenderer
{
}
